package com.cybetra.homesdk.networkManager;

/**
 * Kind of certificate CertificateConfig installs; the value goes with the install intent as certType.
 */
public enum CertificateType {
    CA("ca"),
    USER("user");

    private final String value;

    CertificateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
