package com.valrefen.poilib.chip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One block of an EMV configuration file: tag ids with their values (hex text), and for a
 * contactless application its dynamic reader limit sets, each again tags with values.
 */
public class TerminalBaseConfig {
    private final Map<Long, String> map = new LinkedHashMap<>();
    private final List<Map<Long, String>> dynamicReaderLimits = new ArrayList<>();

    public List<Map<Long, String>> getDynamicReaderLimits() {
        return dynamicReaderLimits;
    }

    public Map<Long, String> getMap() {
        return map;
    }

    public String get(final long tagId) {
        return map.get(tagId);
    }

    public void put(final long tagId, final String value) {
        map.put(tagId, value);
    }
}
