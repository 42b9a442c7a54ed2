package com.valrefen.poilib.sigcap;

/**
 * A captured signature: its points (strokes split by PEN_UP) in a width x height box.
 */
public class SigCapData {
    private final SigCapPoint[] points;
    private final int width;
    private final int height;
    private final boolean hasErrors;

    public SigCapData(final SigCapPoint[] points, final int width, final int height, final boolean hasErrors) {
        this.points = points;
        this.width = width;
        this.height = height;
        this.hasErrors = hasErrors;
    }

    public SigCapPoint[] getPoints() {
        return points;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasErrors() {
        return hasErrors;
    }
}
