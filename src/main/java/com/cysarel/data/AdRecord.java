package com.cysarel.data;

/**
 * A placement id with its ad and the state of its display (0: none, 18: showing).
 */
public class AdRecord {
    private final String placementId;
    private final AdInfo adInfo;
    private int state;

    public AdRecord(String placementId, AdInfo adInfo) {
        this.placementId = placementId;
        this.adInfo = adInfo;
    }

    /**
     * Static and null-tolerant, so a lookup result that may be null can be passed in without
     * checking it first.
     */
    public static void setState(AdRecord record, int state) {
        if (null != record) {
            record.state = state;
        }
    }

    public int getState() {
        return state;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }
}
