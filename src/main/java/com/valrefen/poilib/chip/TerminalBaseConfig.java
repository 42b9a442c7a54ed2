package com.valrefen.poilib.chip;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One block of an EMV configuration file: tag ids with their values (hex text). In the file it
 * reads &lt;tag id="9F06"&gt;A0000000031010&lt;/tag&gt; for each tag.
 */
public class TerminalBaseConfig {
    private final Map<Long, String> map = new LinkedHashMap<>();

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
