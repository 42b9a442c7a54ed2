package com.valrefen.poilib.chip;

import com.valrefen.poilib.util.ByteBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * BER-TLV encoding of EMV tags: tag bytes (continued while the low five bits of the first byte
 * are all set and then while bit 8 is set), a length (short form below 128, else 81/82 plus
 * one or two length bytes) and the value.
 */
final class Tlv {

    private Tlv() { }

    static void write(final ByteBuilder builder, final ChipTag tag) {
        final int id = tag.getId();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0 || shift == 0) {
                builder.add((byte) (id >>> shift));
            }
        }
        final int length = tag.getValue().length;
        if (length < 0x80) {
            builder.add((byte) length);
        } else if (length <= 0xFF) {
            builder.add((byte) 0x81).add((byte) length);
        } else {
            builder.add((byte) 0x82).add((byte) (length >> 8)).add((byte) length);
        }
        builder.add(tag.getValue());
    }

    /**
     * @throws IllegalArgumentException when a tag, length or value runs past the end
     */
    static List<ChipTag> read(final byte[] data) {
        final List<ChipTag> tags = new ArrayList<>();
        int index = 0;
        while (index < data.length) {
            int id = data[index] & 0xFF;
            index++;
            if ((id & 0x1F) == 0x1F) {
                do {
                    require(index < data.length);
                    id = (id << 8) | (data[index] & 0xFF);
                    index++;
                } while ((id & 0x80) != 0);
            }
            require(index < data.length);
            int length = data[index] & 0xFF;
            index++;
            if (length > 0x80) {
                final int count = length - 0x80;
                require(count <= 3 && index + count <= data.length);
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[index++] & 0xFF);
                }
            }
            require(index + length <= data.length);
            final byte[] value = new byte[length];
            System.arraycopy(data, index, value, 0, length);
            index += length;
            tags.add(ChipTag.createAsciiFromHex(id,
                    com.valrefen.poilib.util.ImmutableByteBuffer.create(value)));
        }
        return tags;
    }

    private static void require(final boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("Truncated TLV data");
        }
    }
}
