/*
 * Encodes a transaction type as the two-character code the device expects, in the UPP charset.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.upp.UppConstants;

/**
 * The TRANS_TYPE payload of a transaction type: "01" sale, "02" refund, "03" account verify.
 */
public final class PaymentTransactionTypeConverter {
    private PaymentTransactionTypeConverter() { }

    public static byte[] toBytes(final PaymentTransactionType type) {
        final String code;
        switch (type) {
            case REFUND:
                code = "02";
                break;
            case ACCOUNT_VERIFY:
                code = "03";
                break;
            // Sale and any other type besides REFUND and ACCOUNT_VERIFY fall back to "01"; a null
            // type throws on the switch.
            default:
                code = "01";
                break;
        }
        return code.getBytes(UppConstants.UPP_CHARSET);
    }
}
