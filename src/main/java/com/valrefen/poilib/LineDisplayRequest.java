package com.valrefen.poilib;

import java.util.List;

/**
 * Lines of text for a device's line display.
 */
public class LineDisplayRequest {
    private final List<String> lines;

    public LineDisplayRequest(final List<String> lines) {
        this.lines = lines;
    }

    public List<String> getLines() {
        return lines;
    }
}
