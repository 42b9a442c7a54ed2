/*
 * Tests EmvMessageResponseHelper.parsePayload on answers written in a readable form: payload turns
 * each | into the ASCII FS separator and encodes the text as US-ASCII. The first field begins with
 * the subcommand, 10 here, and the variants after its period are the ones that get refused. The
 * tag field gives the tag, the length and the hex value, as the 9F02 check shows with 6 bytes
 * ending 0x12 0x34.
 */
package com.valrefen.upp.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.card.CardSourceByte;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class EmvMessageResponseHelperTest {
    private static ImmutableByteBuffer payload(final String text) {
        return ImmutableByteBuffer.create(text.replace("|", "\u001c"), StandardCharsets.US_ASCII);
    }

    /**
     * A single-packet answer adds its tags to the holder; a failed status or a multi-packet answer
     * is refused.
     */
    @Test
    public void parsesSinglePacketTagsAndRefusesOthers() throws Exception {
        final ChipTagHolder tags = new ChipTagHolder();
        final EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(null,
                payload("10.0000|T9F02:0006:h000000001234"), CardSourceByte.SMART_CARD_OR_EMV, tags);

        assertEquals(10, response.getSubcommand());
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0x12, 0x34}, tags.get(0x9F02).getValue());
        // Each refused parse gets a fresh holder, so tags added by one parse cannot affect
        // another.
        assertThrows(PoiLibFailureException.class, () -> EmvMessageResponseHelper.parsePayload(null,
                payload("10.0100|T9F02:0006:h000000001234"), CardSourceByte.SMART_CARD_OR_EMV, new ChipTagHolder()));
        assertThrows(PoiLibFailureException.class, () -> EmvMessageResponseHelper.parsePayload(null,
                payload("10.0001|T9F02:0006:h000000001234"), CardSourceByte.SMART_CARD_OR_EMV, new ChipTagHolder()));
    }
}
