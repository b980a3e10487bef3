package com.cysarel.presenter;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView keeps only the last URL loaded; this shadow keeps them all, in order.
 */
@Implements(WebView.class)
public class LoadRecordingWebView extends ShadowWebView {
    /**
     * Package-private so the test reads it directly; tests clear it so they see only later loads.
     */
    final List<String> loads = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        loads.add(url);
        // Robolectric's own bookkeeping still runs after recording, so getLastLoadedUrl keeps
        // working.
        super.loadUrl(url, additionalHttpHeaders);
    }
}
