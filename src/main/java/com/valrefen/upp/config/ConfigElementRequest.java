/*
 * Pairs a config id with the value that createConfigWriteMessage writes after it, separated by GS.
 */
package com.valrefen.upp.config;

/**
 * One configuration value to write.
 */
public class ConfigElementRequest {
    private final ConfigId id;
    private final String value;

    public ConfigElementRequest(final ConfigId id, final String value) {
        this.id = id;
        this.value = value;
    }

    public ConfigId getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
