/*
 * Keeps PoiLabel objects keyed by name, built from either a name-to-text map or an array of
 * labels. The contents are fixed once a factory returns, since the map is private and never handed
 * out; getAll gives a fresh list instead.
 */
package com.valrefen.poilib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Labels by name, in the order they were given.
 */
public class PoiLabelCollection {
    /**
     * Backed by an immutable empty map, so get always returns null and getAll an empty list.
     */
    public static final PoiLabelCollection EMPTY = new PoiLabelCollection(Collections.emptyMap());

    private final Map<String, PoiLabel> labels;

    private PoiLabelCollection(final Map<String, PoiLabel> labels) {
        this.labels = labels;
    }

    /**
     * @param values label names to texts
     */
    public static PoiLabelCollection fromMap(final Map<String, String> values) {
        final Map<String, PoiLabel> labels = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            labels.put(entry.getKey(), new PoiLabel(entry.getKey(), entry.getValue()));
        }
        return new PoiLabelCollection(labels);
    }

    /**
     * Null entries are skipped.
     */
    public static PoiLabelCollection fromValues(final PoiLabel[] values) {
        final Map<String, PoiLabel> labels = new LinkedHashMap<>();
        for (PoiLabel label : values) {
            if (label != null) {
                // A repeated name keeps the later label, at the position where the name first
                // appeared.
                labels.put(label.getName(), label);
            }
        }
        return new PoiLabelCollection(labels);
    }

    public PoiLabel get(final String name) {
        return labels.get(name);
    }

    public Collection<PoiLabel> getAll() {
        return new ArrayList<>(labels.values());
    }
}
