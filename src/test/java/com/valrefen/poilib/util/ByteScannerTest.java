/*
 * Checks that ByteScanner reads a fixed-width ASCII number and then fields ended by 0x1C, and that
 * it knows when all input is used. It also checks that reads that run past the end throw.
 */
package com.valrefen.poilib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteScannerTest {

    private static final byte FS = 0x1C;

    @Test
    public void readsFieldsSeparatedByFileSeparators() {
        final ByteScanner scanner = new ByteScanner(
                "07path\u001C12\u001Ccrc".getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII);
        // readInt(2) parses the two ASCII characters "07" as 7.
        assertEquals(7, scanner.readInt(2));
        assertEquals("path", scanner.readUntilByte(FS).parseAsString(StandardCharsets.US_ASCII));
        // The second field "12" is parsed as an ASCII number from offset 0 over 2 characters.
        assertEquals(12, scanner.readUntilByte(FS).parseAsciiInt(0, 2));
        // The last field has no trailing separator, so readUntilByteOrRest takes the remaining
        // bytes.
        assertEquals("crc", scanner.readUntilByteOrRest(FS).parseAsString(StandardCharsets.US_ASCII));
        assertTrue(scanner.hasReadAll());
    }

    @Test
    public void missingSeparatorOrShortInputThrows() {
        final ByteScanner scanner = new ByteScanner("abc".getBytes(StandardCharsets.US_ASCII),
                StandardCharsets.US_ASCII);
        // "abc" has no 0x1C, and four bytes are more than the three left, so both reads throw. The
        // readRestAsString call after them still returns all of "abc", so neither failed read
        // moved the position.
        assertThrows(IndexOutOfBoundsException.class, () -> scanner.readUntilByte(FS));
        assertThrows(IndexOutOfBoundsException.class, () -> scanner.readBytes(4));
        assertEquals("abc", scanner.readRestAsString());
    }
}
