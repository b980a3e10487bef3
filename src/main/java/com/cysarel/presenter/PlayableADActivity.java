/*
 * Shows a playable ad in a full-screen WebView and drives its life from start to close. The ad
 * info comes from the store, keyed by the placement id in the launching intent, and the page loads
 * from a local file or a remote URL. Page scripts call back through a JavaScript bridge for
 * clicks, start, end, replay, close and load failure. The activity answers by firing tracking URLs
 * tagged with the replay count, sending status codes, loading an end card or finishing. Two flags,
 * rigidEndShown and animatedEndShown, decide which trackers and landing label each later click or
 * close uses. A native countdown close button, placed by the orientation the page reports, either
 * closes at once or opens an exit dialog that pauses page media until it is dismissed.
 */
package com.cysarel.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.AdStatusNotifier;
import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdInfo;
import com.cysarel.data.AdRecord;
import com.cysarel.data.AdStore;
import com.cysarel.tracking.TrackingReporter;
import com.cysarel.util.AppUtils;
import com.cysarel.util.DeviceInfo;
import com.cysarel.util.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started through start(). When no ad info is stored for the placement, onCreate finishes at once
 * and adInfo stays null, which is why onPause, onResume and onDestroy each return early on a null
 * adInfo.
 */
public class PlayableADActivity extends Activity {

    AdInfo adInfo;
    AdRecord adRecord;

    /**
     * Filled from the page's getOrientation() result. Both keep their previous values when parsing
     * fails, so a first failure leaves orientation null, which applyOrientation treats as
     * portrait.
     */
    private String orientation;
    private int angle;
    /**
     * Overwritten by each resource error reported on API 23 and above. When true, back key events
     * fall through to the default Activity handling instead of being consumed.
     */
    private boolean accessDenied;
    /**
     * Lets the exit dialog's dismiss listener resume media only while the activity is in the
     * foreground.
     */
    private boolean isResumed;
    /**
     * Set by markClosed. onDestroy reads it so the ad-closed status is still sent when no close
     * path sent it first.
     */
    private boolean closeReported;
    /**
     * Raised by each replay() call from the page and sent as replay_num with every tracker report.
     */
    private int replayCount;
    /**
     * True once a URL matching the end card finishes loading. The page's replay() call resets it.
     */
    @SuppressWarnings("WeakerAccess")
    boolean rigidEndShown;
    /**
     * Set when the page reports an animated end card. The page's replay() call resets it.
     */
    @SuppressWarnings("WeakerAccess")
    boolean animatedEndShown;

    WebView webView;
    /**
     * Computed by applyOrientation and passed to the exit dialog so the dialog matches the close
     * button's corner.
     */
    int orientationMode = 0; // 0:portrait, 1:landscape, 2:reverse landscape
    /**
     * Returning true marks a console message as handled. Outside debug mode the message is
     * therefore suppressed, and in debug mode the WebView's default logging still runs.
     */
    private class AdChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            return !LogUtils.isDebug;
        }
    }

    private class AdWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            if (isPlayableUrl(url)) {
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // Created on the main thread, where onPageFinished runs. setAndroidVersion,
                // setSdkVersionNumber and startAd are called in that order 500 ms after the load
                // finishes.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:setAndroidVersion('" + AppUtils.getAndroidVersion() + "')");
                        webView.loadUrl("javascript:setSdkVersionNumber('2.2.1')");

                        // self start to load video
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500);

                // show close button
                if (adInfo.getRemainingCloseCount() >= 0) {
                    // A remaining close count of zero or more takes priority over closeCountdown.
                    // For example, remaining -1 with countdown 5 shows a count of 5. Remaining -1
                    // with countdown 0 calls neither branch, so the button keeps the GONE state
                    // set at creation.
                    updateCloseCount(adInfo.getRemainingCloseCount());
                } else if (adInfo.getCloseCountdown() > 0) {
                    updateCloseCount(adInfo.getCloseCountdown());
                }

                // show install button
                if (adInfo.getInstallButtonDelay() <= 0) {
                    // The delay is in seconds; zero or below means the page is never asked to show
                    // its install button.
                    return;
                }

                // For example, a delay of 3 calls showInstallButton() 3000 ms after the playable
                // page finishes loading.
                Handler handler2 = new Handler();
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:showInstallButton()");
                    }
                }, adInfo.getInstallButtonDelay() * 1000);
            } else if (isEndCardUrl(url)) {
                // static endcard is shown
                hideCloseButton();
                // Hides the native close button, leaving closing to the page. From here on, clicks
                // and closes choose the rigid end-card trackers and landing label. canGoBackInWeb
                // also returns false on this URL, so back presses are consumed.
                rigidEndShown = true;

                // Only the SDK version is passed to the end card, again after 500 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // set sdk version for end card
                        webView.loadUrl("javascript:setSdkVersionNumber('2.2.1')");
                    }
                }, 500);
            }
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            Log.d("PlayableADActivity", "onReceivedError: ");

            // this callback method can be handled from Android-M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only a description containing ERR_ACCESS_DENIED sets the flag, and any later
                // error with another description clears it.
                if (null != error.getDescription()) {
                    String desc = error.getDescription().toString();
                    accessDenied = desc.contains("ERR_ACCESS_DENIED");
                }
            }
        }

        /**
         * The load waits until the user picks continue, which calls proceed(), or cancel, which
         * calls cancel(). The message names the primary error and falls back to a generic text for
         * other codes.
         */
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            String txt = "";
            final AlertDialog.Builder builder = new AlertDialog.Builder(PlayableADActivity.this);
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    txt = "The certificate is not yet valid.";
                    break;
                case SslError.SSL_EXPIRED:
                    txt = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    txt = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    txt = "The certificate authority is not trusted.";
                    break;
                default:
                    txt = "SSL Certificate error.";
            }

            txt = txt + " Do you want to continue anyway?";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(txt);
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * Registered as "CysaRel". Its methods run on a WebView background thread rather than the main
     * thread, so view and WebView work is posted through webView.post, while tracker reports and
     * status notices are made directly.
     */
    private class JsBridge {

        @JavascriptInterface
        public void MediapageClick() {
            LogUtils.debug("PlayableADActivity", "MediapageClick: ");
            // Behaves the same as goInstallApp.
            onInstallClick();
        }

        @JavascriptInterface
        public void MediapageClose() {
            closeWebView();
        }

        @JavascriptInterface
        public void animatedEndCard() {
            LogUtils.debug("PlayableADActivity", "animatedEndCard: ");
            // The status and tracker reports happen right away, while collecting page events and
            // setting the close count to 0 wait for the main thread. A count of 0 also asks the
            // page for its orientation again and shows the button.
            AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.PRESENT_VIDEO_FINISHED);
            animatedEndShown = true;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    collectEvents();
                    updateCloseCount(0);
                }
            });
            reportTracking(adInfo.getVideoEndTrackers());
            reportTrackingWithLanding(adInfo.getEndCardShowTrackers(), "animated");
        }

        @JavascriptInterface
        public void closeWebView() {
            LogUtils.debug("PlayableADActivity", "closeWebView: ");
            // Sends a successful-present status and then the closed status. The trackers follow
            // the end-card flags, and with no end card shown only the single skip tracking URL is
            // reported.
            reportPresentSuccess();
            if (rigidEndShown) {
                reportTrackingWithLanding(adInfo.getEndCardCloseTrackers(), "rigid");
            } else if (animatedEndShown) {
                reportTrackingWithLanding(adInfo.getEndCardCloseTrackers(), "animated");
            } else {
                reportTracking(Collections.singletonList(adInfo.getSkipTrackingUrl())); // skip
            }
            finish();
        }

        @JavascriptInterface
        public void goInstallApp() {
            LogUtils.debug("PlayableADActivity", "goInstallApp: ");
            onInstallClick();
        }

        @JavascriptInterface
        public void mediationEnd() {
            LogUtils.debug("PlayableADActivity", "mediationEnd: ");
            reportTracking(adInfo.getVideoEndTrackers());
            // With neither an end card URL nor a file path, the ad closes as a skip. Otherwise the
            // end card is loaded, and rigidEndShown is set only later, when onPageFinished sees
            // its URL.
            if (TextUtils.isEmpty(adInfo.getEndCardUrl()) && TextUtils.isEmpty(adInfo.getEndCardFilePath())) {
                // no endcards
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdClosed();
                    }
                });
            } else {
                AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.PRESENT_VIDEO_FINISHED);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        collectEvents();
                        // A local file path takes priority over the remote URL, as it does for the
                        // playable page in loadUrl.
                        if (TextUtils.isEmpty(adInfo.getEndCardFilePath())) {
                            webView.loadUrl(adInfo.getEndCardUrl());
                        } else {
                            webView.loadUrl("file://" + adInfo.getEndCardFilePath());
                        }
                        // The rigid show trackers are reported as soon as the load starts, before
                        // the end card page has finished loading.
                        reportTrackingWithLanding(adInfo.getEndCardShowTrackers(), "rigid");
                    }
                });
            }
        }

        @JavascriptInterface
        public void mediationStart() {
            LogUtils.debug("PlayableADActivity", "mediationStart: ");
            AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.PRESENT_VIDEO_START);
        }

        @JavascriptInterface
        public void replay() {
            LogUtils.debug("PlayableADActivity", "replay: ");
            // Each replay reports the impression trackers again, with the new replay count.
            replayCount++;
            rigidEndShown = false;
            animatedEndShown = false;
            reportTracking(adInfo.getImpressionTrackers());
            // The button is hidden only when neither close counter would show it; otherwise it is
            // left in its current state.
            if (adInfo.getCloseCountdown() <= 0 && adInfo.getRemainingCloseCount() < 0) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.GONE);
                    }
                });
            }
        }

        @JavascriptInterface
        public void videoDidFailLoading() {
            // Reports the video error trackers, sends the UNKNOWN status and ends the activity.
            reportTracking(adInfo.getVideoErrorTrackers());
            AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.UNKNOWN);
            finish();
        }
    }

    /**
     * First read from the intent extra "extra_parc", then replaced in onCreate by the record's own
     * placement id.
     */
    String placementId;
    View loadingView;
    CountdownCloseView closeButton;
    /**
     * Returns null when there is no intent, no record or no ad info. In the last two cases it
     * passes the record, which may be null, to setState with 0 before returning.
     */
    private AdInfo loadAdInfo() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }

        placementId = intent.getStringExtra("extra_parc");
        adRecord = AdStore.getInstance().getRecord(placementId);
        if (adRecord != null && adRecord.getAdInfo() != null) {
            return adRecord.getAdInfo();
        }

        AdRecord.setState(adRecord, 0);
        return null;
    }

    /**
     * Sets the count and then asks the page for its orientation. The callback runs on the main
     * thread. For example, {"orientation":"LANDSCAPE","angle":-90} gives mode 2 with the button at
     * the top left. Below KitKat the result is always portrait.
     */
    private void updateCloseCount(int count) {
        closeButton.setCount(count);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("getOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    LogUtils.debug("PlayableADActivity", "onReceiveValue: " + value);
                    try {
                        JSONObject obj = new JSONObject(value);
                        orientation = obj.optString("orientation", "");
                        angle = obj.optInt("angle", 0);
                    } catch (Exception e) {
                        LogUtils.debug("PlayableADActivity", "getOrientation parse error");
                    }
                    applyOrientation(orientation);
                }
            });
        } else {
            applyOrientation("");
        }
    }

    /**
     * The WebView stays invisible until the playable page finishes loading. Its default user agent
     * string is passed on to DeviceInfo for use elsewhere.
     */
    private void initWebView(ViewGroup viewGroup) {
        webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");

        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new AdChromeClient());
        viewGroup.addView(webView);

        // Update the UA
        DeviceInfo.getInstance(this).setUserAgent(webView.getSettings().getUserAgentString());
    }

    /**
     * Any value other than "LANDSCAPE", including null or "", selects portrait with the button at
     * the top right. The angle matters only for landscape, where -90 gives the top-left corner and
     * any other angle the bottom-right.
     */
    private void applyOrientation(String so) {
        if ("LANDSCAPE".equals(so)) {
            if (angle == -90) {
                orientationMode = 2; // reverse landscape, rotate -90
                closeButton.setTopLeftCorner();
            } else {
                orientationMode = 1; // landscape
                closeButton.setBottomRightCorner();
            }
        } else {
            closeButton.setTopRightCorner();
            orientationMode = 0; // portrait
        }
        closeButton.show();
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, since starting an activity
     * from another context needs a task. It always returns true.
     */
    public static synchronized boolean start(Context context, String placementId) {
        Intent intent = new Intent(context, PlayableADActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_parc", placementId);
        intent.putExtras(bundle);
        context.startActivity(intent);
        return true;
    }

    /**
     * Every report made through this method carries replay_num.
     */
    private void reportTracking(List<String> urlList) {
        HashMap<String, String> map = new HashMap<String, String>(1);
        map.put("replay_num", String.valueOf(replayCount));
        TrackingReporter.report(this, urlList, map);
    }

    private void reportTrackingWithLanding(List<String> urlList, String landing) {
        // A null or empty landing label is sent as an empty landing_page value.
        String land = TextUtils.isEmpty(landing) ? "" : landing;
        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("replay_num", String.valueOf(replayCount));
        map.put("landing_page", land);
        TrackingReporter.report(this, urlList, map);
    }

    /**
     * Converts dp sizes to pixels: a 25 dp spinner, a 30 dp close button, 3 dp padding and 10 dp
     * margins. With a density of 2.0 the spinner becomes 50 px.
     */
    float density;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait. The page's own orientation only moves the close button
        // and the exit dialog.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        density = displayMetrics.density;

        adInfo = loadAdInfo();
        if (adInfo == null) {
            AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.UNKNOWN);
            finish();
            return;
        }

        // State 18 is stored only after ad info is found. From here on adRecord is non-null.
        AdRecord.setState(adRecord, 18);
        placementId = adRecord.getPlacementId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LogUtils.debug("PlayableADActivity", "web contents debugging enable");
            // Remote debugging of web contents follows the LogUtils debug flag.
            WebView.setWebContentsDebuggingEnabled(LogUtils.isDebug);
        }

        // layout holder
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout main = new FrameLayout(this);
        main.setBackgroundColor(Color.BLACK);
        main.setLayoutParams(p);

        // The FrameLayout draws children in the order they are added, so the spinner and then the
        // close button sit above the WebView.
        initWebView(main);
        initLoadingView(main);
        initCloseButton(main);

        // Must be created before onResume, which calls exitDialog.isShowing().
        initExitDialog();

        setContentView(main, p);

        // Impression trackers are reported once here, and again on each replay.
        loadUrl();

        reportTracking(adInfo.getImpressionTrackers());
    }

    /**
     * Posted to the WebView's queue, so the load starts after onCreate returns. The spinner shown
     * here also makes onKeyDown use the default handling until the playable page finishes.
     */
    private void loadUrl() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(adInfo.getPlayableFilePath())) {
                    webView.loadUrl(adInfo.getPlayableUrl());
                } else {
                    webView.loadUrl("file://" + adInfo.getPlayableFilePath());
                }
            }
        });
    }

    private void initLoadingView(ViewGroup viewGroup) {
        loadingView = new ProgressBar(this);
        int ps = (int) (25 * density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ps, ps);
        params.gravity = Gravity.CENTER;
        viewGroup.addView(loadingView, params);
    }

    private boolean isPlayableUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return TextUtils.equals(url, "file://" + adInfo.getPlayableFilePath()) || TextUtils.equals(url, adInfo.getPlayableUrl());
    }

    CloseAdDialog exitDialog;
    /**
     * Skip closes the ad. Continue does nothing itself, because dismissing the dialog resumes
     * media when the activity is in the foreground.
     */
    private void initExitDialog() {
        exitDialog = new CloseAdDialog(this);
        exitDialog.setListener(new CloseAdDialog.CloseAdListener() {
            @Override
            public void onSkip() {
                onAdClosed();
            }
            @Override
            public void onContinue() {
            }
        });
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isResumed) {
                    resumeMedia();
                }
            }
        });
    }

    /**
     * Hidden at creation and shown only through applyOrientation.
     */
    private void initCloseButton(ViewGroup viewGroup) {
        closeButton = new CountdownCloseView(this);
        closeButton.setVisibility(View.GONE);
        int padding = (int) (3 * density);
        closeButton.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (30 * density), (int) (30 * density));
        padding = (int) (10 * density);
        params.setMargins(padding, padding, padding, padding);
        closeButton.setLayoutParams(params);
        closeButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an end card counts as a successful present. During the video it either
                // closes at once as a skip or asks the user first.
                if (rigidEndShown) {
                    reportPresentSuccess();
                    reportTrackingWithLanding(adInfo.getEndCardCloseTrackers(), "rigid");
                    finish();
                } else if (animatedEndShown) {
                    reportPresentSuccess();
                    reportTrackingWithLanding(adInfo.getEndCardCloseTrackers(), "animated");
                    finish();
                } else {
                    // in video
                    if (adInfo.canSkipDirectly()) {
                        onAdClosed();
                    } else {
                        // The media is paused after the dialog appears, and the dismiss listener
                        // resumes it.
                        exitDialog.show();
                        exitDialog.applyOrientation(orientationMode);
                        pauseMedia();
                    }
                }
            }
        });
        viewGroup.addView(closeButton);
    }

    private boolean isEndCardUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return TextUtils.equals(url, "file://" + adInfo.getEndCardFilePath()) || TextUtils.equals(url, adInfo.getEndCardUrl());
    }

    /**
     * Sends the closed status and the skip tracker. Page events are collected only when no end
     * card was shown, since showing one already collected them.
     */
    private void onAdClosed() {
        markClosed();
        reportTracking(Collections.singletonList(adInfo.getSkipTrackingUrl()));
        if (!rigidEndShown && !animatedEndShown) {
            collectEvents();
        }
        finish();
    }

    /**
     * The successful-present status is sent before the closed status.
     */
    private void reportPresentSuccess() {
        AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.PRESENT_SUCCESSFUL);
        markClosed();
    }

    private void markClosed() {
        closeReported = true;
        AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.PRESENT_AD_CLOSED);
    }

    /**
     * Builds "x,y,t:" followed by one "x,y,videoTime:" group per event. For example, one event at
     * center (10,20) with videoTime 1.5 gives "x,y,t:10.0,20.0,1.5:". Any parse failure, including
     * a missing center object, appends "-1,-1,-1:" after whatever was already built.
     */
    private void collectEvents() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        webView.evaluateJavascript("getEvents()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                StringBuilder list = new StringBuilder();
                list.append("x,y,t:");
                try {
                    JSONObject obj = new JSONObject(value);
                    JSONArray events = obj.getJSONArray("events");
                    int len = events.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject o = events.getJSONObject(i);
                        JSONObject center = o.optJSONObject("center");
                        Double x = center.optDouble("x", -1);
                        Double y = center.optDouble("y", -1);
                        Double videoTime = o.optDouble("videoTime", -1);
                        list.append(x).append(",").append(y).append(",").append(videoTime).append(":");
                    }
                } catch (Exception e) {
                    list.append(-1).append(",")
                            .append(-1).append(",")
                            .append(-1)
                            .append(":");
                }
                reportTracking(Collections.singletonList(adInfo.getEventsTrackingUrl(list.toString())));
            }
        });
    }

    /**
     * Picks the click trackers by end-card state, then opens the app or its download or market
     * URL.
     */
    private void onInstallClick() {
        if (rigidEndShown) {
            reportTrackingWithLanding(adInfo.getEndCardClickTrackers(), "rigid");
        } else if (animatedEndShown) {
            reportTrackingWithLanding(adInfo.getEndCardClickTrackers(), "animated");
        } else {
            // on video
            reportTracking(adInfo.getVideoClickTrackers());
        }
        if (adInfo.isDirectDownload()) {
            // The download trackers are reported only when opening succeeds.
            if (AppUtils.openApp(this, adInfo.getAppPackageName(), adInfo.getDownloadUrl())) {
                reportTracking(adInfo.getDownloadTrackers());
            } else {
                Toast.makeText(this, "Download app failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!AppUtils.openApp(this, adInfo.getAppPackageName(), adInfo.getMarketUrl())) {
                Toast.makeText(this, "Open App Market failed", Toast.LENGTH_SHORT).show();
            }
        }
        // The click status is sent whether or not opening the app succeeded.
        AdStatusNotifier.getInstance().notifyStatus(placementId, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    private void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Returns false on the end card, in either URL form, so back never leaves the end card.
     */
    private boolean canGoBackInWeb() {
        String url = webView.getUrl();
        return !TextUtils.equals(url, "file://" + adInfo.getEndCardFilePath()) && !TextUtils.equals(url, adInfo.getEndCardUrl()) && webView.canGoBack();
    }

    /**
     * Hook back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the spinner is visible, or after an access-denied error, keys use the default
        // handling. Otherwise back is always consumed and navigates back only when the WebView has
        // history.
        if (loadingView.getVisibility() == View.VISIBLE || accessDenied) {
            return super.onKeyDown(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBackInWeb()) {
                webView.goBack();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adInfo == null) {
            return;
        }

        isResumed = false;
        // Pauses the page media whenever the activity leaves the foreground.
        pauseMedia();
    }

    private void resumeMedia() {
        // Resumes the page's video and audio, then plays the bgMusicPlayer element.
        webView.loadUrl("javascript:resumeVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    private void pauseMedia() {
        // Pauses the page's video and audio, then the bgMusicPlayer element.
        webView.loadUrl("javascript:pauseVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adInfo == null) {
            return;
        }

        isResumed = true;
        // While the exit dialog is showing, media stays paused; its dismiss listener resumes it
        // later.
        if (!exitDialog.isShowing()) {
            resumeMedia();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adInfo == null) {
            return;
        }

        webView.destroy();
        // Sends the closed status only when no close path has already sent it.
        if (!closeReported) {
            markClosed();
        }
    }
}
