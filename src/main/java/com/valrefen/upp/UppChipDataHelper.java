package com.valrefen.upp;

import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.Hex;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.card.UppAid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes EMV tags in the UPP text form: "T" and the tag id in hex (or "D" and the id in
 * decimal), ':', the value length as 4 digits, ':', the value type ('h' hex, 'a' ASCII) and the
 * value, e.g. "T9F02:0006:h000000001000" or "D1024:0001:aV". Tags are separated by FS; in an AID
 * list, AIDs are separated by GS.
 */
public final class UppChipDataHelper {
    private static final char FS = 0x1C;
    private static final char GS = 0x1D;

    private UppChipDataHelper() { }

    public static byte[] serializeToUppTagBytes(final Iterable<ChipTag> tags) {
        final StringBuilder builder = new StringBuilder();
        for (final ChipTag tag : tags) {
            if (builder.length() > 0) {
                builder.append(FS);
            }
            final boolean ascii = tag.getFormat() == ChipTag.Format.ASCII;
            final String value = ascii ? tag.getTextValue() : Hex.encode(tag.getValue());
            builder.append('T').append(Integer.toHexString(tag.getId()).toUpperCase(UppConstants.UPP_LOCALE))
                    .append(':').append(String.format(UppConstants.UPP_LOCALE, "%04d", tag.getValue().length))
                    .append(':').append(ascii ? 'a' : 'h').append(value);
        }
        return builder.toString().getBytes(UppConstants.UPP_CHARSET);
    }

    /**
     * Adds every well-formed tag of data to the holder; malformed entries are skipped.
     */
    public static void parseTags(final ChipTagHolder tagHolder, final ImmutableByteBuffer data) {
        for (final ChipTag tag : parseTagList(data.parseAsString(UppConstants.UPP_CHARSET))) {
            tagHolder.put(tag.getId(), tag);
        }
    }

    /**
     * Parses an AID list: one group of tags per AID, each group holding the AID in tag 0x4F.
     */
    public static List<UppAid> parseAids(final ImmutableByteBuffer data) {
        final List<UppAid> aids = new ArrayList<>();
        for (final String group : data.parseAsString(UppConstants.UPP_CHARSET).split(String.valueOf(GS))) {
            final Map<Integer, ChipTag> tags = new LinkedHashMap<>();
            for (final ChipTag tag : parseTagList(group)) {
                tags.put(tag.getId(), tag);
            }
            if (tags.containsKey(UppAid.AID_TAG)) {
                aids.add(new UppAid(tags));
            }
        }
        return aids;
    }

    static List<ChipTag> parseTagList(final String text) {
        final List<ChipTag> tags = new ArrayList<>();
        for (final String entry : text.split(String.valueOf(FS))) {
            final ChipTag tag = parseTag(entry);
            if (tag != null) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private static ChipTag parseTag(final String entry) {
        final String[] parts = entry.split(":", 3);
        if (parts.length != 3 || parts[0].length() < 2 || parts[2].isEmpty()) {
            return null;
        }
        try {
            final int id = parts[0].charAt(0) == 'T' ? Integer.parseInt(parts[0].substring(1), 16)
                    : parts[0].charAt(0) == 'D' ? Integer.parseInt(parts[0].substring(1)) : -1;
            if (id < 0) {
                return null;
            }
            final String value = parts[2].substring(1);
            switch (parts[2].charAt(0)) {
                case 'a':
                    return ChipTag.createAscii(id, value);
                case 'h':
                    return ChipTag.createAsciiFromHex(id, value);
                default:
                    return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
