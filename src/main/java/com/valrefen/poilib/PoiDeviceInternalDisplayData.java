package com.valrefen.poilib;

import java.util.HashMap;

/**
 * What a device shows by itself when no request is running: its idle screen or a message,
 * with the texts of the screen by name (e.g. "MESSAGE").
 */
public class PoiDeviceInternalDisplayData extends HashMap<String, String> {
    public enum DisplayType {
        IDLE,
        MESSAGE
    }

    private DisplayType displayType = DisplayType.IDLE;

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(final DisplayType displayType) {
        this.displayType = displayType;
    }
}
