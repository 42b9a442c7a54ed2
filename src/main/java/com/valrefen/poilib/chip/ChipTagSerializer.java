package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.ByteBuilder;

import java.util.Collection;

public final class ChipTagSerializer {

    private ChipTagSerializer() { }

    /**
     * Encodes the tags whose id is in allowedIds as BER-TLV, each with its length, in the
     * collection's order.
     */
    public static byte[] serializeWithLength(final Collection<ChipTag> tags, final int[] allowedIds) {
        final ByteBuilder builder = new ByteBuilder();
        for (ChipTag tag : tags) {
            if (tag != null && KnownTagIds.contains(allowedIds, tag.getId())) {
                Tlv.write(builder, tag);
            }
        }
        return builder.toArray();
    }
}
