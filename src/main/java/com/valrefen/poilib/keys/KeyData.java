/*
 * A mutable holder of three working keys and a MAC, all strings; each field stays null until its
 * setter runs.
 */
package com.valrefen.poilib.keys;

/**
 * Working keys and the MAC sent by the host.
 */
public class KeyData {
    /**
     * Separate from the keys: FirstDataCanadaHostSupport and PersistedKeyMacData read only macKey,
     * pinKey and fieldKey.
     */
    private String mac;
    private String macKey;
    private String pinKey;
    private String fieldKey;

    public String getMac() {
        return mac;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public String getMacKey() {
        return macKey;
    }

    public void setMacKey(final String macKey) {
        this.macKey = macKey;
    }

    public String getPinKey() {
        return pinKey;
    }

    public void setPinKey(final String pinKey) {
        this.pinKey = pinKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(final String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
