package com.valrefen.poilib.chip;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tags read from a card. Tags listed as internal stay in the holder for the driver but are
 * not handed to the POS.
 */
public class ChipTagHolder {

    private final Map<Integer, ChipTag> tags = new LinkedHashMap<>();
    private final int[] internalTags;

    public ChipTagHolder() {
        this(new int[0]);
    }

    public ChipTagHolder(final int[] internalTags) {
        this.internalTags = internalTags;
    }

    public ChipTag get(final int id) {
        return tags.get(id);
    }

    public void put(final int id, final ChipTag tag) {
        tags.put(id, tag);
    }

    public ChipTag remove(final int id) {
        return tags.remove(id);
    }

    public int size() {
        return tags.size();
    }

    public void clear() {
        tags.clear();
    }

    /**
     * @return the tags for the POS: all but the internal ones, in the order they were put
     */
    public Map<Integer, ChipTag> getPosTags() {
        final Map<Integer, ChipTag> posTags = new LinkedHashMap<>(tags);
        for (int id : internalTags) {
            posTags.remove(id);
        }
        return posTags;
    }
}
