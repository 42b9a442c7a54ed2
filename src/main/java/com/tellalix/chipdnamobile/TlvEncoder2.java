/*
 * Concatenates TLV blocks into one byte array, each written as its tag bytes, then the bytes from
 * HexConverter.encodeLength for the value's size, then the value itself.
 */
package com.tellalix.chipdnamobile;

import java.io.ByteArrayOutputStream;

/**
 * Encodes TLV blocks: the tag's bytes without leading zeros, the BER length, the value.
 */
class TlvEncoder2 {
    static byte[] encode(TlvBlock... blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TlvBlock block : blocks) {
            boolean started = false;
            for (int shift = 24; shift >= 0; shift -= 8) {
                int b = (block.tag >> shift) & 0xFF;
                // Leading zero bytes are skipped but the lowest byte is always written, so tag
                // 0x9F02 gives 9F 02 and tag 0 gives a single 00.
                if (started || b != 0 || shift == 0) {
                    out.write(b);
                    started = true;
                }
            }
            out.write(HexConverter.encodeLength(block.value.length), 0, HexConverter.encodeLength(block.value.length).length);
            out.write(block.value, 0, block.value.length);
        }
        return out.toByteArray();
    }
}
