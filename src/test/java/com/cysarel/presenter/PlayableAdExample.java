/*
 * Drives a playable ad screen end to end under Robolectric. It loads an ad description from JSON
 * and stores it under the placement "example". It then starts the activity through its own start
 * helper and plays the creative's side by hand. It fires page-finished callbacks, answers pending
 * JavaScript evaluations with canned JSON, and calls the bridge's methods by reflection in the
 * order a creative would. Statuses, opened screens and loaded URLs are printed so the run can be
 * read from the console.
 */
package com.cysarel.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.cysarel.AdStatusNotifier;
import com.cysarel.constants.StatusCode;
import com.cysarel.data.AdInfo;
import com.cysarel.data.AdRecord;
import com.cysarel.data.AdStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: plays the app and the creative around the ad screen, with Robolectric as
 * the host. Run with the tracking stand-in up: mvn -q test -Dtest=PlayableAdExample [-Dad=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadRecordingWebView.class)
public class PlayableAdExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("ad", "src/test/resources/sample-ad.json");
        AdInfo adInfo = new AdInfo(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
        AdStore.getInstance().putRecord(new AdRecord("example", adInfo));
        final Map<Integer, String> names = new HashMap<Integer, String>();
        // Builds a reverse map from each public constant's value to its name, so statuses print
        // readably; a code with no matching field prints null.
        for (Field field : StatusCode.class.getFields()) {
            names.put(field.getInt(null), field.getName());
        }
        AdStatusNotifier.getInstance().setListener(new AdStatusNotifier.StatusListener() {
            @Override
            public void onStatus(String placementId, int code) {
                System.out.println("status: " + placementId + " " + names.get(code));
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        PlayableADActivity.start(app, "example");
        // Replays the intent that start recorded, so the built activity gets the same extras.
        PlayableADActivity activity = Robolectric.buildActivity(PlayableADActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        WebView webView = activity.webView;
        Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");

        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Answers the last evaluation as if the creative reported a portrait layout.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"orientation\":\"PORTRAIT\"}");
        // Advances the clock past the close countdown, never less than 3 seconds: a countdown of 5
        // idles 5 seconds, one of 0 idles 3.
        ShadowLooper.idleMainLooper(Math.max(adInfo.getCloseCountdown(), 3), TimeUnit.SECONDS);
        call(bridge, "mediationStart");
        call(bridge, "MediapageClick");
        // Prints the intent the click started, or null if it started none.
        System.out.println("opened: " + shadowOf(app).getNextStartedActivity());
        call(bridge, "mediationEnd");
        ShadowLooper.idleMainLooper();
        // Answers the next evaluation with an empty event list.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"events\":[]}");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.closeButton.performClick();

        for (String url : ((LoadRecordingWebView) Shadow.extract(webView)).loads) {
            System.out.println("loaded: " + url);
        }
        System.out.println("finished: " + activity.isFinishing());
        Thread.sleep(1000); // lets the trackers reach the stand-in
    }

    /**
     * getMethod finds only public no-argument methods; setAccessible lets invoke succeed even when
     * the bridge's class itself is not public.
     */
    private static void call(Object bridge, String method) throws Exception {
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
    }
}
