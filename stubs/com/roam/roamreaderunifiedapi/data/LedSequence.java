// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.data;

/** One step of the LED pattern a reader shows while pairing. */
public class LedSequence {
    private final boolean[] leds;

    public LedSequence(boolean... leds) {
        this.leds = leds;
    }

    public boolean[] getLeds() { return leds; }
}
