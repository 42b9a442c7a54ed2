package com.valrefen.poilib.chip;

/**
 * An application on a chip card: its AID (hex) and label.
 */
public class Aid {
    private final String aid;
    private final String label;

    public Aid(final String aid) {
        this(aid, null);
    }

    public Aid(final String aid, final String label) {
        this.aid = aid;
        this.label = label;
    }

    public String getAid() {
        return aid;
    }

    public String getLabel() {
        return label;
    }
}
