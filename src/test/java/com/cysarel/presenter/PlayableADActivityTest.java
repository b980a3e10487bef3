/*
 * Robolectric tests that drive PlayableADActivity end to end. Each test stores an ad for placement
 * "p1" whose URLs point at a loopback HttpServer, starts the activity from the intent that start()
 * queues, then plays the creative by calling the WebViewClient, the "CysaRel" JavaScript bridge
 * through reflection, and the last evaluateJavascript callback. Tracking requests are recorded by
 * the server and awaited by polling. Statuses arrive through the AdStatusNotifier listener set in
 * setUp, and javascript: loads are read from the LoadRecordingWebView shadow. The helpers are
 * meant to run in order: show first, then played, endCard or animatedEndCard, then taps or keys,
 * idling the main looper so that posted delays fire.
 */
package com.cysarel.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysarel.AdStatusNotifier;
import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdInfo;
import com.cysarel.data.AdRecord;
import com.cysarel.data.AdStore;
import com.cysarel.tracking.TrackingReporter;
import com.cysarel.util.LogUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the ad screen, from PlayableADActivity.start, with the creative played through the
 * WebViewClient, the CysaRel bridge and the last evaluated script's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadRecordingWebView.class)
public class PlayableADActivityTest {
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them; anything that iterates must hold the list's lock.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the notifier listener; assertStatuses compares the whole list, in order.
     */
    private final List<String> statuses = new ArrayList<String>();
    private HttpServer server;
    private String base;
    private Application app;
    private ActivityController<PlayableADActivity> controller;
    private PlayableADActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the path with its query plus the User-Agent header, for example
            // "/imp?replay_num=0 UA=...", so one string match checks both.
            requests.add(exchange.getRequestURI() + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent"));
            // A length of -1 means an empty body; the handler adds the entry before it replies, so
            // the recording is already there when the sender gets its status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // The notifier is a singleton, so each test replaces the listener to collect statuses only
        // into its own list.
        AdStatusNotifier.getInstance().setListener((placementId, code) -> statuses.add(placementId + ":" + code));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // isDebug is static, so resetting it keeps debugLoggingOnlyWhenDebug from leaking into
        // later tests.
        LogUtils.isDebug = false;
    }

    /** Stores an ad for "p1", its URLs on the loopback server, with the given keys on top. */
    private void show(String keys) throws Exception {
        JSONObject ad = new JSONObject(("{playable_url:'B/play', end_card_url:'B/end', skip_tracking_url:'B/skip',"
                + " events_tracking_url:'B/events', market_url:'market://details?id=com.game', download_url:'B/apk',"
                + " impression_trackers:['B/imp'], video_end_trackers:['B/vend'], video_error_trackers:['B/verr'],"
                + " video_click_trackers:['B/vclick'], end_card_show_trackers:['B/ecshow'],"
                + " end_card_close_trackers:['B/ecclose'], end_card_click_trackers:['B/ecclick'],"
                + " download_trackers:['B/dl'] " + keys + "}").replace("B/", base + "/"));
        // Overwrites any earlier "p1" record in the shared store, so a second show in the same
        // test starts from the new ad.
        AdStore.getInstance().putRecord(new AdRecord("p1", new AdInfo(ad)));
        assertTrue(PlayableADActivity.start(app, "p1"));
        // Builds the activity from the intent that start queued on the application; setup runs
        // create, start and resume.
        controller = Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        webView = activity.webView;
    }

    /** The playable page finishes loading and the creative answers getOrientation(). */
    private void played(String orientation) {
        // Acts as if the playable page finished loading; the activity's script request is then the
        // one whose callback answer reaches.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "/play");
        // Null leaves that script request unanswered, as in the back-key test.
        if (orientation != null) {
            answer(orientation);
        }
        // Half a second of main-looper time runs whatever the activity posted with a short delay.
        idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void answer(String value) {
        // Only the most recent evaluateJavascript callback can be answered, so answer must come
        // directly after the call it replies to.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /** The video ends and the static end card finishes loading. */
    private void endCard() throws Exception {
        bridge("mediationEnd");
        // Lets the main-thread work posted by mediationEnd run before the end card's page-finished
        // event is sent.
        idleMainLooper();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, base + "/end");
    }

    /** The creative shows its animated end card and answers getOrientation(). */
    private void animatedEndCard() throws Exception {
        bridge("animatedEndCard");
        idleMainLooper();
        answer("{}");
    }

    private void bridge(String method) throws Exception {
        // getMethod finds public methods only; setAccessible lets invoke succeed whatever the
        // declaring class's access.
        Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }

    private List<String> loads() {
        // Shadow.extract returns the shadow registered through @Config, which is why the cast
        // succeeds.
        return ((LoadRecordingWebView) Shadow.extract(webView)).loads;
    }

    /** Waits for the request whose line holds all the parts. */
    private String request(String... parts) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds, before failing with the
        // requests seen so far.
        for (int i = 0; i < 100; i++) {
            // Iterating a synchronized list without its lock could throw
            // ConcurrentModificationException while the server thread is adding to it.
            synchronized (requests) {
                for (String r : requests) {
                    // Every part must appear in the same request line, for example "/ecshow?"
                    // together with "landing_page=rigid".
                    if (Arrays.stream(parts).allMatch(r::contains)) {
                        return r;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no request with " + Arrays.toString(parts) + " in " + requests);
        // Never reached, because fail throws; it only satisfies the compiler.
        return null;
    }

    /** Trackers go out one by one, so once a later one arrived, an earlier one would have too. */
    private void assertNoRequest(String part) throws InterruptedException {
        // The fence goes through the same single-thread executor, and each send waits for its
        // reply, so once the fence has been recorded every tracker queued before it has been
        // recorded too.
        TrackingReporter.report(app, Collections.singletonList(base + "/fence"), Collections.<String, String>emptyMap());
        request("/fence");
        // Works on a copy, so the loop does not need to hold the list's lock.
        for (String r : new ArrayList<String>(requests)) {
            assertFalse(r, r.contains(part));
        }
    }

    private void assertStatuses(int... codes) {
        List<String> expected = new ArrayList<String>();
        for (int code : codes) {
            expected.add("p1:" + code);
        }
        assertEquals(expected, statuses);
    }

    /** An ad with a one-second countdown plays, the count runs out and the close button is tapped. */
    private void tapClose(String keys, String orientation) throws Exception {
        // A one-second countdown; the one second idled after played lets it run out, so the tap is
        // accepted, whereas taps during the count are ignored.
        show(", close_countdown:1" + keys);
        played(orientation);
        idleMainLooper(1, TimeUnit.SECONDS);
        activity.closeButton.performClick();
    }

    /** The dialog's card: title, reminder, Continue and Close. */
    private ViewGroup card() {
        // Goes from the content view to the dialog's root and then to the rotated container, whose
        // first child is the card; card().getParent() is the view whose rotation the tests check.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.exitDialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private List<String> cardTexts() {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < card().getChildCount(); i++) {
            // Every child of the card must be a TextView, otherwise the cast throws.
            texts.add(((TextView) card().getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private boolean back() {
        // Calls onKeyDown directly and returns whether the activity handled the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private int closeGravity() {
        // The gravity of the close button's FrameLayout parameters tells which corner it sits in.
        return ((FrameLayout.LayoutParams) activity.closeButton.getLayoutParams()).gravity;
    }

    @Test
    public void showsStoredAdAndSendsImpression() throws Exception {
        show("");
        View main = activity.findViewById(android.R.id.content);
        // The first child of the content view has a black background.
        assertEquals(Color.BLACK, ((ColorDrawable) ((ViewGroup) main).getChildAt(0).getBackground()).getColor());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        // 18 is the showing state set on the stored record.
        assertEquals(18, AdStore.getInstance().getRecord("p1").getState());
        assertEquals(base + "/play", shadowOf(webView).getLastLoadedUrl());
        // The impression must carry the WebView's own user-agent string as its header.
        assertTrue(request("/imp?replay_num=0").endsWith(" UA=" + webView.getSettings().getUserAgentString()));
    }

    @Test
    public void unknownPlacementReportsUnknownAndFinishes() {
        // No record was stored for "nope", so the screen has no ad to show.
        PlayableADActivity.start(app, "nope");
        PlayableADActivity unknown = Robolectric.buildActivity(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Expects exactly one UNKNOWN status for that placement, and the activity finishing.
        assertEquals(Collections.singletonList("nope:" + StatusCode.UNKNOWN), statuses);
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void playablePageStartsAdPlacesCloseButtonAndShowsInstallButton() throws Exception {
        show(", remaining_close_count:3, close_countdown:5, install_button_delay:2");
        played("{orientation:'LANDSCAPE', angle:-90}");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        // containsAll ignores order and any other loads in between.
        assertTrue(loads().containsAll(Arrays.asList("javascript:setAndroidVersion('" + Build.VERSION.RELEASE + "')",
                "javascript:setSdkVersionNumber('2.2.1')", "javascript:startAd()")));
        // LANDSCAPE with angle -90 puts the button top-left, LANDSCAPE without an angle
        // bottom-right, and PORTRAIT top-right, as the later played calls check.
        assertEquals(Gravity.TOP | Gravity.LEFT, closeGravity());
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
        // The label shows remaining_close_count 3 rather than close_countdown 5.
        assertEquals("3", ((TextView) activity.closeButton.getChildAt(1)).getText().toString());
        assertFalse(loads().contains("javascript:showInstallButton()"));
        // install_button_delay is 2 s; played already idled 500 ms, and 1500 ms more reaches 2 s,
        // so only now is showInstallButton loaded.
        idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("javascript:showInstallButton()", shadowOf(webView).getLastLoadedUrl());

        // A new answer moves the button that is already shown.
        played("{orientation:'LANDSCAPE'}");
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, closeGravity());
        played("{orientation:'PORTRAIT'}");
        assertEquals(Gravity.TOP | Gravity.RIGHT, closeGravity());
    }

    @Test
    public void closeButtonCountsDownThenTakesTap() throws Exception {
        show(", close_countdown:2");
        played("{}");
        CountdownCloseView close = activity.closeButton;
        TextView label = (TextView) close.getChildAt(1);
        ImageView image = (ImageView) close.getChildAt(0);
        assertEquals("2", label.getText().toString());
        // The pixel at (45, 8) of the close image has the counting colour here and a different
        // colour once the count ends.
        assertEquals(Color.parseColor("#333333"), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(45, 8));
        // performClick returns false while no click listener is set, meaning taps are not taken
        // yet.
        assertFalse(close.performClick());
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1", label.getText().toString());
        assertFalse(close.hasOnClickListeners());
        idleMainLooper(1, TimeUnit.SECONDS);
        // After the second second the label is hidden, the image is recoloured and a listener is
        // installed.
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(Color.parseColor("#D32F2F"), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(45, 8));
        assertTrue(close.performClick());
        assertTrue(activity.exitDialog.isShowing());
    }

    @Test
    public void missingAssetFallsBackToPlatformIcon() {
        // The system's assets lack the SDK's close image, so the bitmap load comes back null and
        // the view falls back to the platform icon.
        CountdownCloseView close = new CountdownCloseView(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        ImageView image = (ImageView) close.getChildAt(0);
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void installClickOnVideoOpensMarket() throws Exception {
        // No app named com.game is installed in the test environment, so the expected intent is a
        // view of market_url.
        show(", app_package_name:'com.game'");
        bridge("MediapageClick");
        request("/vclick?replay_num=0");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.game", market.getDataString());
        // No toast is shown, and the only status is the install-button click.
        assertNull(ShadowToast.getLatestToast());
        assertStatuses(StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    @Test
    public void directDownloadOnEndCardOpensDownloadAndSendsTrackers() throws Exception {
        show(", direct_download:true");
        endCard();
        bridge("goInstallApp");
        // On the static end card the click tracker carries landing_page=rigid.
        request("/ecclick?", "landing_page=rigid");
        assertEquals(base + "/apk", shadowOf(activity).getNextStartedActivity().getDataString());
        request("/dl?replay_num=0");
    }

    @Test
    public void directDownloadWithNothingToOpenToastsAndSendsNoDownloadTracker() throws Exception {
        // Direct download with an empty download_url leaves nothing to open.
        show(", direct_download:true, download_url:''");
        bridge("MediapageClick");
        assertEquals("Download app failed", ShadowToast.getTextOfLatestToast());
        // The toast appears, and the fence shows that no download tracker was sent.
        assertNoRequest("/dl");
    }

    @Test
    public void videoStartEndAndEndCard() throws Exception {
        show("");
        bridge("mediationStart");
        bridge("mediationEnd");
        request("/vend?replay_num=0");
        idleMainLooper();
        // The end card loads only after the main looper has run.
        assertEquals(base + "/end", shadowOf(webView).getLastLoadedUrl());
        request("/ecshow?", "landing_page=rigid");
        // The answer to the events script: center (10, 20) and videoTime 3 become
        // "x,y,t:10.0,20.0,3.0:", sent with replay_num=0 after it.
        answer("{events:[{center:{x:10,y:20}, videoTime:3}]}");
        request("/events?events=x%2Cy%2Ct%3A10.0%2C20.0%2C3.0%3A&replay_num=0");
        assertStatuses(StatusCode.PRESENT_VIDEO_START, StatusCode.PRESENT_VIDEO_FINISHED);
    }

    @Test
    public void videoEndWithoutEndCardClosesAndFilePathsLoadAsFiles() throws Exception {
        // With no end card, the end of the video sends the skip tracker, reports a close and
        // finishes.
        show(", end_card_url:''");
        bridge("mediationEnd");
        idleMainLooper();
        request("/skip?replay_num=0");
        assertStatuses(StatusCode.PRESENT_AD_CLOSED);
        assertTrue(activity.isFinishing());

        show(", playable_file_path:'/data/play.html', end_card_file_path:'/data/end.html'");
        assertEquals("file:///data/play.html", shadowOf(webView).getLastLoadedUrl());
        bridge("mediationEnd");
        idleMainLooper();
        assertEquals("file:///data/end.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void videoFailureReportsErrorAndFinishes() throws Exception {
        show("");
        // A video failure sends the error tracker, reports UNKNOWN and finishes.
        bridge("videoDidFailLoading");
        request("/verr?replay_num=0");
        assertStatuses(StatusCode.UNKNOWN);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staticEndCardHidesCloseButtonAndKeepsBackKey() throws Exception {
        show(", close_countdown:1");
        played("{}");
        endCard();
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        shadowOf(webView).pushEntryToHistory(base + "/play");
        shadowOf(webView).pushEntryToHistory(base + "/end");
        // Back is consumed while the static end card is shown, yet the WebView history is not
        // walked.
        assertTrue(back());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        idleMainLooper(500, TimeUnit.MILLISECONDS);
        // After the idle, the last load is the version script.
        assertEquals("javascript:setSdkVersionNumber('2.2.1')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void animatedEndCardMakesCloseButtonTappableAtOnce() throws Exception {
        // Even with a five-second countdown, the animated end card makes the close button tappable
        // at once.
        show(", close_countdown:5");
        animatedEndCard();
        assertTrue(activity.closeButton.hasOnClickListeners());
        request("/vend?replay_num=0");
        request("/ecshow?", "landing_page=animated");
        assertStatuses(StatusCode.PRESENT_VIDEO_FINISHED);

        // Closing from the end card sends the close tracker and reports SUCCESSFUL before
        // AD_CLOSED.
        activity.closeButton.performClick();
        request("/ecclose?", "landing_page=animated");
        assertStatuses(StatusCode.PRESENT_VIDEO_FINISHED, StatusCode.PRESENT_SUCCESSFUL, StatusCode.PRESENT_AD_CLOSED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replayCountsUpAndResetsEndCard() throws Exception {
        show("");
        animatedEndCard();
        // Lets the layout frame run, as it would on a device; then the creative calls replay from
        // a thread other than the main one.
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
        // The layout frame runs, as on a device; then the creative calls from the WebView's bridge
        // thread, not the main one.
        idleMainLooper(100, TimeUnit.MILLISECONDS);
        // FutureTask.get waits for the call to finish and rethrows any failure from the other
        // thread.
        FutureTask<Void> replay = new FutureTask<Void>(() -> {
            bridge("replay");
            return null;
        });
        new Thread(replay).start();
        replay.get();
        // Replay raises replay_num to 1 on the next impression.
        request("/imp?replay_num=1");
        idleMainLooper();
        // After replay the close button is hidden again, a click counts as a video click with
        // replay_num=1, and no end card click is sent.
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        bridge("MediapageClick");
        request("/vclick?replay_num=1");
        assertNoRequest("/ecclick");
    }

    @Test
    public void closeFromCreativeOnEndCard() throws Exception {
        show("");
        endCard();
        // The creative closes the static end card itself: rigid close tracker, SUCCESSFUL and
        // AD_CLOSED, then finish.
        bridge("MediapageClose");
        request("/ecclose?", "landing_page=rigid");
        assertStatuses(StatusCode.PRESENT_VIDEO_FINISHED, StatusCode.PRESENT_SUCCESSFUL, StatusCode.PRESENT_AD_CLOSED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeTapDuringVideoSkipsOrAsks() throws Exception {
        // With skip_directly, the tap skips at once, evaluates getEvents() last, reports a close
        // and finishes.
        tapClose(", skip_directly:true", "{}");
        request("/skip?replay_num=0");
        assertEquals("getEvents()", shadowOf(webView).getLastEvaluatedJavascript());
        assertStatuses(StatusCode.PRESENT_AD_CLOSED);
        assertTrue(activity.isFinishing());

        // A second ad without skip_directly: the tap opens the dialog instead, rotated 90 degrees
        // for LANDSCAPE without an angle, and pauses the audio.
        tapClose("", "{orientation:'LANDSCAPE'}");
        assertTrue(activity.exitDialog.isShowing());
        assertEquals(90f, ((View) card().getParent()).getRotation(), 0f);
        assertTrue(loads().contains("javascript:pauseVideoAudio()"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void confirmDialogContinuesOrCloses() throws Exception {
        tapClose("", "{orientation:'LANDSCAPE', angle:-90}");
        // LANDSCAPE with angle -90 rotates the dialog 270 degrees.
        assertEquals(270f, ((View) card().getParent()).getRotation(), 0f);
        assertEquals(Arrays.asList("Closing Ad?", "Closing ad will lose reward, still close?", "Continue", "Close"), cardTexts());
        // A touch outside the dialog does not dismiss it.
        assertFalse(shadowOf(activity.exitDialog).isCancelableOnTouchOutside());

        // Clearing first means only loads after Continue are checked.
        loads().clear();
        // Child 2 is Continue: the dialog closes and the audio resumes.
        card().getChildAt(2).performClick();
        idleMainLooper();
        assertFalse(activity.exitDialog.isShowing());
        assertTrue(loads().contains("javascript:resumeVideoAudio()"));

        activity.closeButton.performClick();
        // A second tap reopens the dialog; child 3 is Close, which skips, reports a close and
        // finishes.
        card().getChildAt(3).performClick();
        request("/skip?replay_num=0");
        assertStatuses(StatusCode.PRESENT_AD_CLOSED);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void confirmDialogSpeaksChineseInZhLocale() throws Exception {
        // In the zh locale the four card texts come in that locale's versions.
        tapClose("", "{}");
        assertEquals(Arrays.asList("\u5173\u95ed\u5e7f\u544a\uFF1F",
                "\u8df3\u8fc7\u5e7f\u544a\u5c06\u5931\u53bb\u5956\u52b1\uFF0C\u662F\u5426\u8df3\u8fc7\uFF1F",
                "\u7ee7\u7eed\u64ad\u653e", "\u8df3\u8fc7\u5e7f\u544a"), cardTexts());
    }

    @Test
    public void backKeyGoesBackInWebAndFinishesWhileLoading() throws Exception {
        show("");
        // Back pressed while the page is still loading finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        show("");
        // The page has loaded but the script request is unanswered; back is consumed without
        // goBack while the history is empty.
        played(null);
        assertTrue(back());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).pushEntryToHistory(base + "/play");
        shadowOf(webView).pushEntryToHistory(base + "/play#2");
        // A key other than back never goes back in history.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        // With two history entries, back calls goBack once and the activity stays open.
        assertTrue(back());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndReportsCloseOnce() throws Exception {
        show("");
        // Pausing and resuming send the pause and resume audio scripts.
        controller.pause();
        assertTrue(loads().contains("javascript:pauseVideoAudio()"));
        loads().clear();
        controller.resume();
        assertTrue(loads().contains("javascript:resumeVideoAudio()"));

        // tapClose starts a second activity, and the controller now drives that one; with the
        // dialog open, resume does not resume the audio.
        tapClose("", "{}");
        controller.pause();
        loads().clear();
        controller.resume();
        assertFalse(loads().contains("javascript:resumeVideoAudio()"));

        // Destroying reports AD_CLOSED exactly once.
        controller.pause().stop().destroy();
        assertStatuses(StatusCode.PRESENT_AD_CLOSED);
        statuses.clear();
        show("");
        // After closeWebView, destroying reports SUCCESSFUL and then AD_CLOSED.
        bridge("closeWebView");
        controller.pause().stop().destroy();
        assertStatuses(StatusCode.PRESENT_SUCCESSFUL, StatusCode.PRESENT_AD_CLOSED);
    }

    @Test
    public void sslErrorAsksAndProceedsOrCancels() throws Exception {
        show("");
        final List<String> answers = new ArrayList<String>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // An expired-certificate error; the dialog's message names it, the positive button
        // proceeds and the negative one cancels.
        SslError error = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, base + "/play");
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The certificate has expired. Do you want to continue anyway?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted dialog work so the cancel is recorded.
        idleMainLooper();
        assertEquals(Arrays.asList("proceed", "cancel"), answers);
    }

    @Test
    public void trackingSkipsEmptyUrlsAndSurvivesFailedRequest() throws Exception {
        // The port is bound and then closed, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/dead";
        closed.close();
        show(", impression_trackers:['', '" + dead + "', 'B/imp']");
        request("/imp?replay_num=0");
        // One request only: the empty URL was skipped, and the dead one failed without reaching
        // the server.
        assertEquals(1, requests.size());
    }

    @Test
    public void debugLoggingOnlyWhenDebug() throws Exception {
        show("");
        // With debug off, nothing is logged under the activity's tag.
        assertTrue(ShadowLog.getLogsForTag("PlayableADActivity").isEmpty());
        LogUtils.isDebug = true;
        show("");
        // With debug on, the second ad's first log line is the web-contents debugging message.
        assertEquals("web contents debugging enable", ShadowLog.getLogsForTag("PlayableADActivity").get(0).msg);
    }
}
