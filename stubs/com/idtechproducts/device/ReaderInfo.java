/*
 * Stand-in for the IDTech device SDK (not served by any registry): the reader types.
 */
package com.idtechproducts.device;

public class ReaderInfo {
    public enum DEVICE_TYPE {
        DEVICE_NEO2_USB,
        DEVICE_NEO2_BT
    }
}
