package com.cysarel;

/**
 * Hands the statuses of a shown ad to the listener that the app set.
 */
public class AdStatusNotifier {

    public interface StatusListener {
        void onStatus(String placementId, int code);
    }

    private static final AdStatusNotifier INSTANCE = new AdStatusNotifier();

    private volatile StatusListener listener;

    public static AdStatusNotifier getInstance() {
        return INSTANCE;
    }

    public void setListener(StatusListener l) {
        listener = l;
    }

    public void notifyStatus(String placementId, int code) {
        // The volatile field is read once into a local, so a listener cleared by another thread
        // between the null check and the call can't make the call hit null.
        StatusListener l = listener;
        if (null != l) {
            l.onStatus(placementId, code);
        }
    }
}
