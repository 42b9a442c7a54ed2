/*
 * Builds payment-type request payloads: a leading digit, a one-letter payment type mapped from
 * PoiCardType, and, for createPayload only, a formatted balance.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.PoiCardType;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.AmountFormatter;

import java.math.BigDecimal;

public final class PaymentTypeRequestHelper {
    private PaymentTypeRequestHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * DEBIT maps to "A" and GIFT_CARD to "E"; null, CREDIT and every other type map to "B".
     */
    private static String getPaymentType(final PoiCardType cardType) {
        if (cardType == null) {
            return "B";
        }
        switch (cardType) {
            case DEBIT:
                return "A";
            case GIFT_CARD:
                return "E";
            case CREDIT:
            default:
                return "B";
        }
    }

    public static byte[] createPayload(final PoiCardType requiredPaymentType, final BigDecimal requiredBalance) {
        return new UppPayloadBuilder()
                .add("0").add(getPaymentType(requiredPaymentType))
                .add(requiredBalance != null ? AmountFormatter.formatAmount(requiredBalance) : "000")
                .build();
    }

    public static byte[] createConditionalDebitPayload() {
        // The conditional-debit payload is "1A" and the unconditional-credit payload is "0B";
        // neither has an amount field.
        return new UppPayloadBuilder().add("1").add(getPaymentType(PoiCardType.DEBIT)).build();
    }

    public static byte[] createUnconditionalCreditPayload() {
        return new UppPayloadBuilder().add("0").add(getPaymentType(PoiCardType.CREDIT)).build();
    }
}
