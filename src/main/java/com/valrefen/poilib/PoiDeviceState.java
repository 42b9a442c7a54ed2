/*
 * The three states a driver reports through getState: closed, open, busy.
 */
package com.valrefen.poilib;

public enum PoiDeviceState {
    CLOSED,
    OPEN,
    BUSY
}
