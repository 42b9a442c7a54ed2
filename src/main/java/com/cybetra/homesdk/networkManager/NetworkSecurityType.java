package com.cybetra.homesdk.networkManager;

/**
 * Wi-Fi security of a NetworkConfig, in the spellings the configuration file accepts (WEP, OPEN, WPA..., EAP_TLS).
 */
public enum NetworkSecurityType {
    OPEN("open"),
    WEP("wep"),
    WPA("wpa"),
    EAP_TLS("eap_tls");

    private final String value;

    NetworkSecurityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
