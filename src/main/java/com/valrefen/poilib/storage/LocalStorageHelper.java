/*
 * Prefixes every key with the lane id and a dot before reading or writing the wrapped
 * LocalStorage, so one storage holds the settings of many lanes side by side; the batch methods
 * loop over the single-key ones.
 */
package com.valrefen.poilib.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps settings per lane (device serial number) in a LocalStorage, under "serial.key".
 */
public class LocalStorageHelper {

    private final LocalStorage storage;

    public LocalStorageHelper(final LocalStorage storage) {
        this.storage = storage;
    }

    /**
     * Lane "A1" with key "tip" gives the stored key "A1.tip".
     */
    private static String key(final String laneId, final String key) {
        return laneId + "." + key;
    }

    public String getLaneConfigSetting(final String laneId, final String key) {
        return storage.get(key(laneId, key));
    }

    /**
     * @return the stored values of the keys that have one
     */
    public Map<String, String> getLaneConfigSettings(final String laneId, final String[] keys) {
        final Map<String, String> result = new HashMap<>();
        for (String key : keys) {
            final String value = storage.get(key(laneId, key));
            // Keys with no stored value are left out, so the map can hold fewer entries than keys
            // were asked for.
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }

    public void storeLaneConfigSetting(final String laneId, final String key, final String value) {
        storage.put(key(laneId, key), value);
    }

    public void storeLaneConfigSettings(final String laneId, final Map<String, String> settings) {
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Each entry is written through the single-setting method, one put per entry, in the
            // map's iteration order.
            storeLaneConfigSetting(laneId, entry.getKey(), entry.getValue());
        }
    }
}
