/*
 * Writes the payment mode, the final amount, the cashback flag and the account type into the
 * InteracData object the context holds, changing that object in place rather than replacing it.
 */
package com.valrefen.upp;

import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.host.AccountType;

/**
 * Fills the context's Interac data for an Interac authorization.
 */
public final class InteracHelper {
    private InteracHelper() { }

    /**
     * The account type comes from the INTERAC_ACCOUNT_TYPE tag: "1" chequing, "2" savings,
     * anything else unspecified.
     */
    public static void setInfo(final UppContext context, final ChipTagHolder tagHolder, final PaymentData paymentData) {
        final InteracData interacData = context.getInteracData();
        interacData.interacMode = true;
        interacData.paymentMode = paymentData.getPaymentTransactionType();
        interacData.finalPaymentAmount = paymentData.getTransactionAmount();
        // A null, zero or negative cashback amount gives false; for example 5.00 gives true and
        // 0.00 gives false.
        interacData.cashBackTransaction = paymentData.getCashbackAmount() != null
                && paymentData.getCashbackAmount().signum() > 0;
        final ChipTag accountTag = tagHolder.get(UppChipTags.INTERAC_ACCOUNT_TYPE);
        // A missing tag becomes an empty string, which matches neither code; comparing with
        // "1".equals also copes with a null text value.
        final String account = accountTag == null ? "" : accountTag.getTextValue();
        interacData.accountType = "1".equals(account) ? AccountType.CHECKING
                : "2".equals(account) ? AccountType.SAVINGS : AccountType.UNSPECIFIED;
        context.getLogger().d("Interac account type: " + interacData.accountType);
    }
}
