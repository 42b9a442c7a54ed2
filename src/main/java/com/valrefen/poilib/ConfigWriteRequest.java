/*
 * Pairs one setting key with the value to write to it; both are fixed at construction and kept as
 * given.
 */
package com.valrefen.poilib;

/**
 * Sets one device setting.
 */
public class ConfigWriteRequest {
    private final String key;
    private final String inputValue;

    public ConfigWriteRequest(final String key, final String inputValue) {
        this.key = key;
        this.inputValue = inputValue;
    }

    public String getKey() {
        return key;
    }

    public String getInputValue() {
        return inputValue;
    }
}
