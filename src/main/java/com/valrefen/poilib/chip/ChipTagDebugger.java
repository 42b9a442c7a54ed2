/*
 * Formats EMV tags as text for logs, one hex id and value per line, masking the values of chosen
 * tag ids.
 */
package com.valrefen.poilib.chip;

import java.util.Map;

public final class ChipTagDebugger {

    private ChipTagDebugger() { }

    public static String getDebugString(final Map<Integer, ChipTag> tags) {
        // No id is hidden, so every value appears in clear.
        return getDebugString(tags, new int[0]);
    }

    /**
     * One line a tag, "9F02: 000000001234"; the values of the hidden tags show as "****".
     */
    public static String getDebugString(final Map<Integer, ChipTag> tags, final int[] hiddenTags) {
        final StringBuilder builder = new StringBuilder();
        // Lines follow the map's iteration order, and a null tag is skipped rather than printed.
        for (ChipTag tag : tags.values()) {
            if (tag == null) {
                continue;
            }
            builder.append(Integer.toHexString(tag.getId()).toUpperCase()).append(": ")
                    .append(KnownTagIds.contains(hiddenTags, tag.getId()) ? "****" : tag.getTextValue())
                    .append('\n');
        }
        return builder.toString();
    }
}
