/*
 * Names which of the three working keys loadWorkingKey puts on the device.
 */
package com.valrefen.poilib.keys;

public enum SessionKeyType {
    MAC_KEY,
    PIN_KEY,
    FIELD_KEY
}
