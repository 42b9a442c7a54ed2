/*
 * Maps each form the driver knows, here only LNDISP, to its file name on the device.
 */
package com.valrefen.upp.forms;

/**
 * Forms the driver looks for on the device.
 */
public enum UppForms {
    LNDISP("LNDISP.K3Z");

    private static final String HOST_PREFIX = "HOST/";

    private final String fileName;

    UppForms(final String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * For LNDISP this gives "HOST/LNDISP.K3Z".
     */
    public String getFullPath() {
        return HOST_PREFIX + fileName;
    }
}
