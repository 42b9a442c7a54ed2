package com.valrefen.poilib;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named text shown on a device form, e.g. TILABEL1 = "Total".
 */
public class PoiLabel {
    /**
     * The label/value pairs a device form shows.
     */
    public static final List<String> ALL_LABEL_NAMES = Collections.unmodifiableList(Arrays.asList(
            "TILABEL1", "TIVALUE1", "TILABEL2", "TIVALUE2",
            "TILABEL3", "TIVALUE3", "TILABEL4", "TIVALUE4"));

    /**
     * The names for forms whose labels the host sets on screen: the same pairs.
     */
    public static final List<String> ALL_LABEL_NAMES_DYNAMIC_POI = ALL_LABEL_NAMES;

    private final String name;
    private final String value;

    public PoiLabel(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
