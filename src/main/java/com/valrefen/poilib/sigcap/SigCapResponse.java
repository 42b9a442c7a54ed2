/*
 * Wraps the SigCapData of a finished capture; the constructor stores it as given and getData
 * returns that same reference.
 */
package com.valrefen.poilib.sigcap;

/**
 * A finished signature capture.
 */
public class SigCapResponse {
    private final SigCapData data;

    public SigCapResponse(final SigCapData data) {
        this.data = data;
    }

    public SigCapData getData() {
        return data;
    }
}
