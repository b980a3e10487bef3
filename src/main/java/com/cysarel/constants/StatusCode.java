package com.cysarel.constants;

/**
 * Status codes that AdStatusNotifier hands to the app's listener.
 */
public class StatusCode {
    /**
     * The test expects this code both for a placement with no stored ad and for a video that
     * failed to load.
     */
    public static final int UNKNOWN = -1;
    public static final int PRESENT_VIDEO_START = 1;
    public static final int PRESENT_VIDEO_FINISHED = 2;
    public static final int PRESENT_SUCCESSFUL = 3;
    public static final int PRESENT_AD_CLOSED = 4;
    public static final int PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED = 5;
}
