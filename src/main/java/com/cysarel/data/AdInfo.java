/*
 * Wraps one ad's JSON object and reads each field only when a getter is called, through the
 * lenient opt* lookups, so a missing key gives a default instead of an exception: an empty string
 * for text, false for flags, and the stated fallback for numbers. Nothing is cached. Each tracker
 * getter builds a new list from a JSON array, and the events tracking URL comes back with an
 * events query parameter added.
 */
package com.cysarel.data;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad, read from its JSON.
 */
public class AdInfo {
    /**
     * The constructor keeps this reference without copying it, so later changes to the JSONObject
     * show up in every getter.
     */
    private final JSONObject json;

    public AdInfo(JSONObject json) {
        this.json = json;
    }

    public String getPlayableUrl() {
        return json.optString("playable_url");
    }

    public String getPlayableFilePath() {
        return json.optString("playable_file_path");
    }

    public String getEndCardUrl() {
        return json.optString("end_card_url");
    }

    public String getEndCardFilePath() {
        return json.optString("end_card_file_path");
    }

    public int getCloseCountdown() {
        // Gives 0 when the key is missing or does not hold a number.
        return json.optInt("close_countdown", 0);
    }

    public int getRemainingCloseCount() {
        // The fallback is -1, not 0, so a missing key can be told apart from an explicit zero.
        return json.optInt("remaining_close_count", -1);
    }

    /**
     * @return seconds before the creative shows its install button
     */
    public int getInstallButtonDelay() {
        return json.optInt("install_button_delay", 0);
    }

    public boolean canSkipDirectly() {
        // Gives false when the key is missing.
        return json.optBoolean("skip_directly");
    }

    public boolean isDirectDownload() {
        return json.optBoolean("direct_download");
    }

    public String getAppPackageName() {
        return json.optString("app_package_name");
    }

    public String getDownloadUrl() {
        return json.optString("download_url");
    }

    public String getMarketUrl() {
        return json.optString("market_url");
    }

    public String getSkipTrackingUrl() {
        return json.optString("skip_tracking_url");
    }

    /**
     * @return the events tracking URL carrying the events, or null when the ad has none
     */
    public String getEventsTrackingUrl(String events) {
        String url = json.optString("events_tracking_url");
        // optString returns an empty string for a missing key, and isEmpty treats that the same as
        // null, so an ad without this key gets null.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Keeps the URL's own query and appends events in encoded form; the test's events
        // "x,y,t:10.0,20.0,3.0:" goes out as events=x%2Cy%2Ct%3A10.0%2C20.0%2C3.0%3A.
        return Uri.parse(url).buildUpon().appendQueryParameter("events", events).build().toString();
    }

    public List<String> getImpressionTrackers() {
        return trackers("impression_trackers");
    }

    public List<String> getVideoEndTrackers() {
        return trackers("video_end_trackers");
    }

    public List<String> getVideoErrorTrackers() {
        return trackers("video_error_trackers");
    }

    public List<String> getVideoClickTrackers() {
        return trackers("video_click_trackers");
    }

    public List<String> getEndCardShowTrackers() {
        return trackers("end_card_show_trackers");
    }

    public List<String> getEndCardCloseTrackers() {
        return trackers("end_card_close_trackers");
    }

    public List<String> getEndCardClickTrackers() {
        return trackers("end_card_click_trackers");
    }

    public List<String> getDownloadTrackers() {
        return trackers("download_trackers");
    }

    /**
     * Returns a new mutable list on every call. A missing key, or a value that is not an array,
     * makes optJSONArray return null, and the null check in the loop then yields an empty list.
     */
    private List<String> trackers(String key) {
        List<String> list = new ArrayList<String>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; null != array && i < array.length(); i++) {
            // Each element is turned into a string, and empty entries are kept here;
            // TrackingReporter skips them when it sends.
            list.add(array.optString(i));
        }
        return list;
    }
}
