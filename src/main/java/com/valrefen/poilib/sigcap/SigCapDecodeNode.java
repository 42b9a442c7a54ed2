package com.valrefen.poilib.sigcap;

/**
 * One decoded step of a signature stream: the pen state, its position, and whether the data
 * around it looked wrong.
 */
public class SigCapDecodeNode {
    private SigCapPenState penState = SigCapPenState.UP;
    private SigCapPoint position;
    private boolean suspect;

    public SigCapPenState getPenState() {
        return penState;
    }

    public void setPenState(final SigCapPenState penState) {
        this.penState = penState;
    }

    public SigCapPoint getPosition() {
        return position;
    }

    public void setPosition(final SigCapPoint position) {
        this.position = position;
    }

    public boolean isSuspect() {
        return suspect;
    }

    public void setSuspect(final boolean suspect) {
        this.suspect = suspect;
    }

    public SigCapDecodeNode copy() {
        final SigCapDecodeNode copy = new SigCapDecodeNode();
        copy.penState = penState;
        copy.position = position;
        copy.suspect = suspect;
        return copy;
    }
}
