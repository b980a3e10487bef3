package com.cysarel.util;

import android.content.Context;

/**
 * What the SDK knows of the device; the user agent is the WebView's, sent with each tracker.
 */
public class DeviceInfo {
    private static DeviceInfo instance;

    /**
     * Null until setUserAgent runs; volatile, so a value set on one thread is seen on the others.
     */
    private volatile String userAgent;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (null == instance) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
