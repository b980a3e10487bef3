package com.cysarel.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ads stored for their placements, filled before an ad is shown.
 */
public class AdStore {
    private static final AdStore INSTANCE = new AdStore();

    /**
     * A concurrent map, so records can be put and read from different threads.
     */
    private final Map<String, AdRecord> records = new ConcurrentHashMap<String, AdRecord>();

    public static AdStore getInstance() {
        return INSTANCE;
    }

    public void putRecord(AdRecord record) {
        // A null placement id makes the map throw; a second record with the same id replaces the
        // first.
        records.put(record.getPlacementId(), record);
    }

    public AdRecord getRecord(String placementId) {
        // ConcurrentHashMap rejects null keys, so a null id is answered with null instead.
        return null == placementId ? null : records.get(placementId);
    }
}
