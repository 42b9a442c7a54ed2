package com.valrefen.poilib.chip;

/**
 * A configuration tag id and the tag id its value is sent to the device under.
 */
public class Pair {
    private final long configTag;
    private final long outputTag;

    public Pair(final long configTag, final long outputTag) {
        this.configTag = configTag;
        this.outputTag = outputTag;
    }

    public long getConfigTag() {
        return configTag;
    }

    public long getOutputTag() {
        return outputTag;
    }
}
