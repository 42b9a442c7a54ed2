/*
 * Decides whether a chip payment may offer cashback, using the card's EMV tags, the payment's base
 * amount and a CashbackConfig. Forcing skips every check; otherwise the card's AID is
 * prefix-matched against one of the config's four lists, chosen by the purchase and domestic
 * flags.
 */
package com.valrefen.poilib.cashback;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.chip.ChipTag;

import java.math.BigDecimal;
import java.util.Map;

public final class CashbackHelper {

    /**
     * EMV tag ids: 4F is the AID, 84 the DF name, 5F28 the issuer country code and 9F1A the
     * terminal country code.
     */
    private static final int TAG_AID = 0x4F;
    private static final int TAG_DF_NAME = 0x84;
    private static final int TAG_ISSUER_COUNTRY = 0x5F28;
    private static final int TAG_TERMINAL_COUNTRY = 0x9F1A;

    private CashbackHelper() { }

    /**
     * Cashback is offered when forced, or when the device supports it and the card's AID is
     * listed for the case at hand: with or without a purchase amount, and domestic (issuer
     * country equal to the terminal country) or international.
     */
    public static boolean isEligibleForCashback(final PoiDevice device,
                                                final Map<Integer, ChipTag> tags,
                                                final PaymentOptions options,
                                                final boolean forceCashback,
                                                final CashbackConfig config,
                                                final Logger logger) {
        if (forceCashback) {
            return true;
        }
        // options and logger are used only past this point, so a forced or unsupported case never
        // touches them.
        if (device == null || !device.getFeatures().supportsCashback() || tags == null || config == null) {
            return false;
        }
        // 4F is preferred; 84 stands in when the card gave no 4F.
        ChipTag aidTag = tags.get(TAG_AID);
        if (aidTag == null) {
            aidTag = tags.get(TAG_DF_NAME);
        }
        if (aidTag == null) {
            logger.d("No AID on the card, no cashback");
            return false;
        }
        final ChipTag issuerCountry = tags.get(TAG_ISSUER_COUNTRY);
        final ChipTag terminalCountry = tags.get(TAG_TERMINAL_COUNTRY);
        // A missing country tag on either side counts as international.
        final boolean domestic = issuerCountry != null && terminalCountry != null
                && issuerCountry.getTextValue().equals(terminalCountry.getTextValue());
        final BigDecimal base = options.getBaseAmount();
        // A null, zero or negative base amount counts as no purchase, e.g. 0.00 picks a
        // without-purchase list.
        final boolean withPurchase = base != null && base.compareTo(BigDecimal.ZERO) > 0;
        final String[] aids = withPurchase
                ? (domestic ? config.getWithPurchaseDomesticAids() : config.getWithPurchaseInternationalAids())
                : (domestic ? config.getWithoutPurchaseDomesticAids() : config.getWithoutPurchaseInternationalAids());
        final String aid = aidTag.getTextValue();
        if (aids != null) {
            for (String allowed : aids) {
                // Each entry is stripped of spaces and upper-cased, while the card AID is used as
                // getTextValue gives it; e.g. "a0 00 00 00 03" matches A0000000031010. A null list
                // matches nothing.
                if (aid.startsWith(allowed.replace(" ", "").toUpperCase())) {
                    return true;
                }
            }
        }
        logger.d("AID " + aid + " is not eligible for cashback");
        return false;
    }
}
