package com.velneria.timapi.constants;

/**
 * Describes currently supported types for IECR.doTransaction.
 */
public enum TransactionType
{
    /**
     * Purchase
     */
    PURCHASE,

    /**
     * Refund
     */
    CREDIT,

    /**
     * Reversal
     */
    REVERSAL,

    /**
     * Pre-authorization
     */
    PRE_AUTHORIZATION,

    /**
     * Finalize authorized transaction (see PreAuthorization)
     */
    FINALIZE_PURCHASE,

    /**
     * Debt recovery purchase requiring DCC
     */
    DEBT_RECOVERY,

    /**
     * Cash advance
     */
    CASH_ADVANCE,

    /**
     * Purchase with issuer initiated authorization
     */
    PURCHASE_FORCED_ACCEPTANCE,

    /**
     * Purchase with cash back component
     */
    PURCHASE_WITH_CASHBACK,

    /**
     * Authorized purchase (phone)
     */
    PURCHASE_PHONE_AUTHORIZED,

    /**
     * Purchase (phone), pending issuer authorization
     */
    PURCHASE_PHONE_ORDERED,

    /**
     * (Mail order) Fulfillment of a PURCHASE_PHONE_ORDERED transaction.
     */
    PURCHASE_MAIL_ORDERED,

    /**
     * Request authorization for credit amount
     */
    ACCOUNT_VERIFICATION,

    /**
     * Electronic credit transfer
     */
    GIRO,

    /**
     * Enables the execution of a credit or payment combined with a PIN
     * change. By setting the container "PinChangeRequest" a credit instance
     * and the payment for the credit
     * can be processed separately.  This already happens if a credit is
     * requested on a card which is still blocked. In this case the credit is
     * executed on the platform, the card is unblocked. And now in a separate
     * payment the payment for the credit can be done. 
     * Both transactions are combined in the same Merchant Log. The receiving
     * party receives a DPO document with the valued date of the payment.
     */
    COMBINED,

    /**
     * Verify and reserve limit for a credit transfer with amount.
     */
    AUTHORIZE_CREDIT,

    /**
     * Verify and reserve limit for a debit transfer with amount.
     */
    AUTHORIZE_DEPOSIT,

    /**
     * Verify and reserve limit for a credit or debit transfer with
     * amount.
     */
    RESERVATION,

    /**
     * Adjust an existing reservation.
     */
    ADJUST_RESERVATION,

    /**
     * Cancel an existing reservation.
     */
    CANCEL_RESERVATION,

    /**
     * Payment made (mail order) with reference to previous
     * reservation.
     */
    PURCHASE_RESERVATION,

    /**
     * Payment made (phone authorized) with reference to previous
     * reservation.
     */
    PURCHASE_RESERVATION_PHONE_AUTHORIZED,

    /**
     * Loading prepaid card with a stored amount.
     */
    LOAD_VOUCHER,

    /**
     * Collect loyalty points
     */
    COLLECT_POINTS,

    /**
     * Loading the amount in the VISA-card namespace against the
     * cardholder account.
     */
    FUNDING,

    /**
     * Refunds the amount from the VISA-card namespace.
     */
    REFUNDING,

    /**
     * Sub-valuation to a prepaid system.
     */
    LOAD,

    /**
     * Unloading from a prepaid system.
     */
    UNLOAD,

    /**
     * Possibility to activate a card without any additional
     * sub-valuation. The receiving system can activate the debit card
     * provided that the balance is greater than zero. If the card was
     * already activated by a prior "fundingPayment", a new sub-valuation
     * is reported. If the first prepaid transaction to the card issuing
     * system fails, e. g. due to network problems, the activation cannot be
     * reversed.
     */
    ACTIVATE_CARD;

}
