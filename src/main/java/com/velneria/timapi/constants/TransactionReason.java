package com.velneria.timapi.constants;

/**
 * Defines the reason of the transaction.
 */
public enum TransactionReason
{
    /**
     * Installment Payment
     */
    INSTALLMENT,

    /**
     * Recurring Payment
     */
    RECURRING,

    /**
     * Unscheduled Payment
     */
    UNSCHEDULED,

    /**
     * Recurring Fixed Amount
     */
    RECURRING_FIXED;

}
