package com.valrefen.upp.mss;

/**
 * The form a card brand's multi-sensory chime shows after approval, and how long it stays, in
 * milliseconds.
 */
public class MultiSensoryChimeConfig {
    private final String form;
    private final int displayTime;

    public MultiSensoryChimeConfig(final String form, final int displayTime) {
        this.form = form;
        this.displayTime = displayTime;
    }

    public String getForm() {
        return form;
    }

    public int getDisplayTime() {
        return displayTime;
    }
}
