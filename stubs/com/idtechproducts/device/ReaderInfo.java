/*
 * Stand-in for the IDTech device SDK (not served by any registry): reader kinds and firmware
 * update kinds. Called members only.
 */
package com.idtechproducts.device;

public class ReaderInfo {
    public enum DEVICE_TYPE {
        DEVICE_NEO2_USB,
        DEVICE_NEO2_BT
    }

    public enum FIRMWARE_UPDATE_TYPES {
        FU_PACKAGE_DOWNLOAD
    }
}
