package com.cybetra.homesdk.networkManager;

/**
 * Network type of a NetworkConfig, as Network writes it to the configuration file.
 */
public enum NetworkType {
    WIFI("wifi"),
    LAN("lan");

    private final String value;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
