/*
 * Declares a device information record of ten public final String fields, each set to null. Its
 * one constructor is package-private, takes a string and throws RuntimeException whenever called.
 */
package com.android.pinpad;

public class Information {
    public final String firmwareVersion = null;
    public final String capabilities = null;
    public final String firmwareName = null;
    public final String applicationName = null;
    public final String applicationVersion = null;
    public final String loaderKeysVersion = null;
    public final String applicationKeysVersion = null;
    public final String firmwareKeysVersion = null;
    public final String cpuSerialNumber = null;
    public final String serialNumber = null;

    Information(String str) {
        throw new RuntimeException("Stub!");
    }
}
