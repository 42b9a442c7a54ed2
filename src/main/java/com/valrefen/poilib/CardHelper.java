package com.valrefen.poilib;

import com.valrefen.binmap.BinMap;
import com.valrefen.binmap.BinMapping;
import com.valrefen.poilib.giftcard.GiveXUtils;
import com.valrefen.poilib.util.StringUtil;

/**
 * Helper class for working with cards.
 */
public final class CardHelper {

    private static final String EBT_CARD_TYPE = "ebt";
    private static final String GIFT_CARD_TYPE = "gc";
    private static final String INTERAC_SERVICE_CODE_1 = "120";
    private static final String INTERAC_SERVICE_CODE_2 = "220";

    private CardHelper() {
    }

    /**
     * Only the first character is checked, so "201" is true and "101" is false. An empty string
     * throws StringIndexOutOfBoundsException.
     */
    public static boolean hasChipCardServiceCode(String serviceCode) {
        // The Service Code is considered to have chip if
        // the character at position 0 is '2' or '6'
        char c = serviceCode.charAt(0);
        return c == '2' || c == '6';
    }

    public static boolean shouldFallForwardInterac(String serviceCode, boolean fallForwardEnabled) {
        return fallForwardEnabled && isInteracServiceCode(serviceCode);
    }

    /**
     * Exact match only. null and codes with extra characters give false.
     */
    public static boolean isInteracServiceCode(String serviceCode) {
        return INTERAC_SERVICE_CODE_1.equals(serviceCode) ||
                INTERAC_SERVICE_CODE_2.equals(serviceCode);
    }

    /**
     * A missing map or no mapping for the PAN prefix counts as not this type. The type comparison
     * is case-sensitive.
     */
    private static boolean isCardType(BinMap binMap, String cardTypeKey, String pan) {
        if (binMap == null) {
            return false;
        }
        final BinMapping binMapping = binMap.lookupMappingByPrefix(pan);
        if (binMapping == null) {
            return false;
        }
        return binMapping.getCardType().equals(cardTypeKey);
    }

    public static boolean isGiftCard(BinMap binMap, String pan) {
        return isCardType(binMap, GIFT_CARD_TYPE, pan);
    }

    public static boolean isEbtCard(BinMap binMap, String pan) {
        return isCardType(binMap, EBT_CARD_TYPE, pan);
    }

    /**
     * This function creates a masked PAN which retains the first 6 digits such as (411111******1111)
     *
     * @param pan      Primary account number whose clear-text needs to be exposed partially
     * @param maskChar character to mask the PAN
     * @return a masked string with first 6 and last 4 digits retained. Masked PAN will have a length like original PAN.
     */
    public static String createMaskedPan(final String pan, final char maskChar) {
        // The PAN must have at least 10 characters. For "4111111111111111" this gives "411111",
        // six mask characters and "1111".
        final String bin = pan.substring(0, 6);
        final String panSuffix = pan.substring(pan.length() - 4);
        return createMaskedPan(bin, panSuffix, pan.length(), maskChar);
    }

    public static String createMaskedPan(final String panBin,
                                         final String panSuffix,
                                         final int panLength,
                                         final char maskChar) {
        // 10 is the 6 BIN digits plus the 4 suffix digits. A length of 10 gives no mask
        // characters.
        final int maskLength = panLength - 10;
        return String.format("%s%s%s", panBin, StringUtil.repeat(maskChar, maskLength), panSuffix);
    }

    public static String createMaskedPanGiftcard(final String pan) {
        if (GiveXUtils.isGiveXGiftCard(pan)) {
            return GiveXUtils.createMaskedPan(pan);
        } else {
            return createMaskedPan(pan, '*');
        }
    }

    /**
     * Any failure, such as a null map, no mapping, or an issuer name that matches no constant once
     * upper-cased, gives UNKNOWN instead of throwing.
     */
    public static CardBrand getCardBrand(final BinMap binMap, final String pan) {
        try {
            return CardBrand.valueOf(binMap
                    .lookupMappingByPrefix(pan)
                    .getIssuerName()
                    .toUpperCase());
        } catch (Exception anyException) {
            return CardBrand.UNKNOWN;
        }
    }
}
