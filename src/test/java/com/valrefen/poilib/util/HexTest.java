/*
 * Checks that Hex encodes in upper case, encodes a range with a separator, and decodes text of
 * either case. It also checks that odd-length or non-hex text is rejected, and that BCD output is
 * padded with leading zeros.
 */
package com.valrefen.poilib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HexTest {

    @Test
    public void encodeAndDecodeRoundTrip() {
        final byte[] bytes = {0x00, 0x1F, (byte) 0x9F, (byte) 0xFF};
        assertEquals("001F9FFF", Hex.encode(bytes));
        // Starts at offset 1 and takes 2 bytes, joined by a space.
        assertEquals("1F 9F", Hex.encode(bytes, 1, 2, ' '));
        assertArrayEquals(bytes, Hex.decode("001f9fFF"));
    }

    @Test
    public void decodeRejectsMalformedText() {
        assertThrows(IllegalArgumentException.class, () -> Hex.decode("ABC"));
        assertThrows(IllegalArgumentException.class, () -> Hex.decode("0G"));
    }

    @Test
    public void encodeBcdPadsToTheDigitCount() {
        assertEquals("000000001234", Hex.encode(Hex.encodeBCD(1234, 12)));
        // 1234 needs four digits, so a width of 2 is rejected.
        assertThrows(IllegalArgumentException.class, () -> Hex.encodeBCD(1234, 2));
    }
}
