package com.valrefen.poilib.kiosk;

/**
 * A driver whose device supports kiosk mode.
 */
public interface KioskDriver {
    void enterKiosk();

    void exitKiosk();
}
