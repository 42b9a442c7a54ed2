package com.valrefen.poilib.aio;

/**
 * A driver whose device supports the screens of an all-in-one terminal.
 */
public interface AllInOneDriver {
    void userCancel();

    void manualEntry();

    void languageSelection();
}
