/*
 * Turns each non-empty tracker URL into an HTTP GET request with the given parameters added to its
 * query. The requests are queued on one shared single-thread executor, so they go out one at a
 * time in the order they were reported. The user agent is read once per report call, on the
 * calling thread. A failed request is only logged, so a dead URL does not stop the ones queued
 * after it.
 */
package com.cysarel.tracking;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cysarel.util.DeviceInfo;
import com.cysarel.util.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracking URLs as HTTP GET requests, off the main thread.
 */
public class TrackingReporter {
    private static final String TAG = "TrackingReporter";
    /**
     * One worker thread keeps the requests in order; the test's fence request depends on this.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * params must not be null whenever a URL is non-empty, because the loop reads its entries; a
     * null urls list does nothing.
     */
    public static void report(Context context, List<String> urls, Map<String, String> params) {
        if (null == urls) {
            return;
        }
        // May be null, and in that case send adds no User-Agent header.
        final String userAgent = DeviceInfo.getInstance(context).getUserAgent();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // Appended after any query the URL already has; for example ".../imp" with
            // replay_num=0 becomes ".../imp?replay_num=0".
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            final String fullUrl = builder.build().toString();
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    send(fullUrl, userAgent);
                }
            });
        }
    }

    private static void send(String url, String userAgent) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws an IOException, and a non-HTTP scheme fails the cast with a
            // RuntimeException; the catch below handles both.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading, so a hung server ties up the single
            // worker for at most about that long per phase.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode is the call that actually sends the request and waits for the
            // status; the response body is never read.
            LogUtils.debug(TAG, "report " + url + ": " + connection.getResponseCode());
        } catch (IOException | RuntimeException e) {
            // The error is swallowed, and it is logged only when LogUtils.isDebug is set.
            LogUtils.debug(TAG, "report failed " + url + ": " + e);
        } finally {
            if (null != connection) {
                // Runs on success and on failure alike, freeing the connection before the worker
                // takes the next URL.
                connection.disconnect();
            }
        }
    }
}
