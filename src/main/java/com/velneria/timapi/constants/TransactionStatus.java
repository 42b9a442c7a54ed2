package com.velneria.timapi.constants;

/**
 * Describes states, TIM can be currently in as a result of getTerminalStatus
 */
public enum TransactionStatus
{
    /**
     * TIM is inactive and therefore busy e. g. with initialization, not
     * ready.
     */
    BUSY,

    /**
     * TIM is ready for accepting a transaction.
     */
    IDLE,

    /**
     * TIM is waiting for a card to be inserted.
     */
    WAIT_FOR_CARD,

    /**
     * TIM is reading card data.
     */
    READING_CARD,

    /**
     * Application selection in progress.
     */
    APPLICATION_SELECTION,

    /**
     * Waiting for user interaction to continue the transaction.
     */
    WAIT_FOR_PROCEED,

    /**
     * Dynamic currency conversion selection in progress.
     */
    DCC_SELECTION,

    /**
     * Cardholder is asked to type in a tip amount with a character string
     * given here and final amount needs to be confirmed via confirmation.
     */
    ENTER_TIP,

    /**
     * Authentication of cardholder is in progress (PIN entry).
     */
    PIN_ENTRY,

    /**
     * Authentication of cardholder is in progress (signature capture).
     */
    SIGNATURE_CAPTURE,

    /**
     * Processing a transaction (authorization, commit).
     */
    PROCESSING,

    /**
     * Waiting for comitting the transaction.
     */
    WAIT_FOR_COMMIT,

    /**
     * The card needs to be determined by the payment system server.
     */
    ACCOUNT_SELECTION;

}
