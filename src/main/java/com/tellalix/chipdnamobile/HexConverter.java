package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hex strings, byte arrays and BER-TLV data as the reader and the gateway exchange them.
 */
public class HexConverter {
    /** One TLV entry: its tag in hex and its value. */
    public static class TlvData {
        private final String tag;
        private final byte[] value;

        TlvData(String tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        TlvData(String tag, List<Integer> value) {
            this(tag, toBytes(value));
        }

        String getTag() { return tag; }

        byte[] getValue() { return value; }

        byte[] getValueBytes() { return value; }

        ArrayList<Integer> getValueList() { return toIntList(value); }
    }

    /** The first length bytes of data in upper-case hex. */
    static String toHexString(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length && i < data.length; i++) {
            hex.append(String.format("%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }

    static String toHexString(byte[] data) {
        return toHexString(data, data.length);
    }

    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String asciiToHexString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return toHexString(bytes, bytes.length);
    }

    static ArrayList<Integer> toIntList(String hex) {
        return toIntList(hexToBytes(hex));
    }

    static ArrayList<Integer> toIntList(byte[] data) {
        ArrayList<Integer> list = new ArrayList<>();
        for (byte b : data) {
            list.add(b & 0xFF);
        }
        return list;
    }

    private static byte[] toBytes(List<Integer> values) {
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (int) values.get(i);
        }
        return bytes;
    }

    /** BER length: one byte below 128, else 0x81 or 0x82 and the length. */
    static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        } else if (length < 0x100) {
            return new byte[]{(byte) 0x81, (byte) length};
        }
        return new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length};
    }

    /** The TLV entries in data[offset, offset + length). */
    static ArrayList<TlvData> parseTlv(byte[] data, int offset, int length) {
        return parseTlvWithLengths(data, offset, length, null);
    }

    /**
     * As parseTlv; a tag named in tagLengths (lower-case hex) has a tag of that many bytes
     * whatever its bits say, as the reader's own tags such as 5AA1 do.
     */
    static ArrayList<TlvData> parseTlvWithLengths(byte[] data, int offset, int length, Map<String, Integer> tagLengths) {
        ArrayList<TlvData> entries = new ArrayList<>();
        int i = offset;
        int end = offset + length;
        while (i < end) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                    // more tag bytes
                }
            }
            if (tagLengths != null) {
                for (Map.Entry<String, Integer> known : tagLengths.entrySet()) {
                    int size = known.getValue();
                    if (start + size <= end && toHexString(java.util.Arrays.copyOfRange(data, start, start + size), size)
                            .toLowerCase(Locale.ROOT).startsWith(known.getKey()) && size > i - start) {
                        i = start + size;
                    }
                }
            }
            String tag = toHexString(java.util.Arrays.copyOfRange(data, start, i), i - start);
            int valueLength = data[i++] & 0xFF;
            if (valueLength > 0x80) {
                int count = valueLength & 0x7F;
                valueLength = 0;
                for (int k = 0; k < count; k++) {
                    valueLength = (valueLength << 8) | (data[i++] & 0xFF);
                }
            }
            entries.add(new TlvData(tag, java.util.Arrays.copyOfRange(data, i, i + valueLength)));
            i += valueLength;
        }
        return entries;
    }

    /** Each tag as an ICCTag "0x<tag>" with its value in hex. */
    static List<ICCTag> toIccTags(Map<String, byte[]> tags) {
        List<ICCTag> iccTags = new ArrayList<>();
        for (Map.Entry<String, byte[]> tag : tags.entrySet()) {
            iccTags.add(new ICCTag("0x" + tag.getKey(), toHexString(tag.getValue(), tag.getValue().length)));
        }
        return iccTags;
    }
}
