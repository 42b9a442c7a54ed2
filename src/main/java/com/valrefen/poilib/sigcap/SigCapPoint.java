package com.valrefen.poilib.sigcap;

/**
 * A point of a signature, or the PEN_UP marker between strokes.
 */
public final class SigCapPoint {
    public static final SigCapPoint PEN_UP = new SigCapPoint((short) -1, (short) -1);

    private final short x;
    private final short y;

    public SigCapPoint(final short x, final short y) {
        this.x = x;
        this.y = y;
    }

    public short getX() {
        return x;
    }

    public short getY() {
        return y;
    }

    public boolean isPenUp() {
        return this == PEN_UP;
    }
}
