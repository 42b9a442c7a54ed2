/*
 * Checks the chip tag round trip. PaymentData encodes the selected tags as Base64 TLV, and
 * ChipTagDeserializer reads them back and rejects data that ends before a declared length.
 */
package com.valrefen.poilib.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.util.ImmutableByteBuffer;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ChipTagSerializationTest {

    @Test
    public void paymentChipDataIsFilteredTlvThatReadsBack() {
        final Map<Integer, ChipTag> tags = new LinkedHashMap<>();
        // The ASCII digits "1234" are packed as BCD, two digits to a byte, into 0x12 0x34.
        tags.put(0x9F02, ChipTag.createBcd(0x9F02, ImmutableByteBuffer.create("1234", StandardCharsets.US_ASCII)));
        tags.put(0x5A, ChipTag.createAsciiFromHex(0x5A, "4111111111111111"));
        // Stored as the ASCII bytes of "00", which read back as the hex text "3030".
        tags.put(0x8A, ChipTag.createAscii(0x8A, "00"));
        final PaymentData payment = new PaymentData(null, tags, BigDecimal.ONE, BigDecimal.ZERO,
                FallbackMode.NoFallback, PaymentTransactionType.SALE, null);

        // Only two of the three tags come back, in insertion order; tag 0x5A is left out of the
        // chip data.
        final List<ChipTag> sent = ChipTagDeserializer.deserializeTags(payment.getBase64ChipData());

        assertEquals(2, sent.size());
        assertEquals(0x9F02, sent.get(0).getId());
        assertArrayEquals(new byte[]{0x12, 0x34}, sent.get(0).getValue());
        assertEquals(0x8A, sent.get(1).getId());
        assertEquals("3030", sent.get(1).getTextValue());
    }

    @Test
    public void noTagsGiveNoChipData() {
        final PaymentData payment = new PaymentData(null, new LinkedHashMap<>(), BigDecimal.ONE,
                BigDecimal.ZERO, FallbackMode.NoFallback, PaymentTransactionType.SALE, null);
        // An empty tag map gives null, not an empty string.
        assertNull(payment.getBase64ChipData());
    }

    @Test
    public void truncatedTlvIsRejected() {
        // Length 06 promises six value bytes, but only three follow, so parsing fails.
        assertThrows(IllegalArgumentException.class, () -> ChipTagDeserializer.deserializeEmvTlvTags("9F0206000000"));
        // The space does not stop parsing, and the two bytes 12 34 match the length 02.
        assertEquals(0x9F02, ChipTagDeserializer.deserializeEmvTlvTags("9F0202 1234").get(0).getId());
    }
}
