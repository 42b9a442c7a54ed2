/*
 * Parses an inline BIN map of prefix, card type and issuer rows, including a comment line and a
 * blank line. It then checks brand and gift-card lookups and that malformed rows are rejected.
 */
package com.valrefen.binmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.CardHelper;

import org.junit.Test;

public class BinMapTest {

    /**
     * "4111111111111111" matches both "4" and "411111", and the longer prefix's "gc" type makes it
     * a gift card. "4222222222222" matches only "4", and "6011…" matches no row, giving UNKNOWN.
     */
    private static final String MAP = "# prefix,cardType,issuerName\n"
            + "4,cc,Visa\n"
            + "411111,gc,Visa\n"
            + "\n"
            + "51,cc,MasterCard\n";

    @Test
    public void longestPrefixDecidesCardTypeAndBrand() {
        final BinMap map = BinMapParser.parse(MAP);
        assertEquals(CardBrand.VISA, CardHelper.getCardBrand(map, "4111111111111111"));
        assertTrue(CardHelper.isGiftCard(map, "4111111111111111"));
        assertFalse(CardHelper.isGiftCard(map, "4222222222222"));
        assertEquals(CardBrand.MASTERCARD, CardHelper.getCardBrand(map, "5100000000000000"));
        assertEquals(CardBrand.UNKNOWN, CardHelper.getCardBrand(map, "6011000000000000"));
    }

    @Test
    public void malformedLineIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> BinMapParser.parse("4,cc\n"));
        assertThrows(IllegalArgumentException.class, () -> BinMapParser.parse("4x,cc,Visa\n"));
    }
}
