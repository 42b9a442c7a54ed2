/*
 * Carries the setting keys to read; the list is kept as given, not copied.
 */
package com.valrefen.poilib;

import java.util.List;

/**
 * Reads device settings by key.
 */
public class ConfigReadRequest {
    private final List<String> keys;

    public ConfigReadRequest(final List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }
}
