package com.tellalix.chipdnamobile;

/**
 * One TLV entry to encode: its tag as a number (0xDFEF37) and its value.
 */
class TlvBlock {
    final int tag;
    final byte[] value;

    TlvBlock(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
}
