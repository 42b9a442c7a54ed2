/*
 * Describes the outcome the EMV flow acts on after card removal: a type plus, for ERROR, a
 * message, a code and an optional payment. The three non-error outcomes are shared constants with
 * a null message and code 0, while error outcomes are built through the two
 * transactionFailureAction overloads. toErrorEvent then turns an outcome into an ErrorPoiEvent for
 * reporting.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.flow.ErrorPoiEvent;

/**
 * What the EMV flow does once the card has been removed.
 */
public class CardRemovalAction {
    public enum RemovalActionType {
        SUCCESSFUL_PAYMENT,
        RESET_PAYMENT,
        GO_TO_HOST_AUTH,
        ERROR
    }

    /**
     * Shared instances with no message, code 0 and no payment data.
     */
    public static final CardRemovalAction SUCCESS_ACTION = new CardRemovalAction(RemovalActionType.SUCCESSFUL_PAYMENT, null, 0);
    public static final CardRemovalAction RESET_PAYMENT_ACTION = new CardRemovalAction(RemovalActionType.RESET_PAYMENT, null, 0);
    public static final CardRemovalAction GO_TO_HOST_AUTH = new CardRemovalAction(RemovalActionType.GO_TO_HOST_AUTH, null, 0);

    private final RemovalActionType type;
    private final String errorMessage;
    private final int errorCode;
    private final PaymentData paymentData;

    /**
     * Chains to the four-argument constructor with null payment data, so errors built this way
     * report no payment.
     */
    private CardRemovalAction(final RemovalActionType type, final String errorMessage, final int errorCode) {
        this(type, errorMessage, errorCode, null);
    }

    private CardRemovalAction(final RemovalActionType type, final String errorMessage, final int errorCode,
                              final PaymentData paymentData) {
        this.type = type;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.paymentData = paymentData;
    }

    public static CardRemovalAction transactionFailureAction(final String errorMessage, final int errorCode) {
        return new CardRemovalAction(RemovalActionType.ERROR, errorMessage, errorCode);
    }

    /**
     * A failure that reports the payment it ended, e.g. a chip decline after host approval.
     */
    public static CardRemovalAction transactionFailureAction(final String errorMessage, final int errorCode,
                                                             final PaymentData paymentData) {
        return new CardRemovalAction(RemovalActionType.ERROR, errorMessage, errorCode, paymentData);
    }

    public RemovalActionType getType() {
        return type;
    }

    /**
     * A host decline (3138) is reported with the host's answer; any other failure with its own
     * message and code.
     */
    public ErrorPoiEvent toErrorEvent(final HostResponseData hostResponseData, final InteracData interacData,
                                      final String language) {
        // Both conditions are needed: code 3138 with a null hostResponseData falls through to the
        // generic event built from errorMessage and 3138. interacData reaches only that generic
        // branch.
        if (errorCode == 3138 && hostResponseData != null) {
            return new ErrorPoiEvent(hostResponseData, language, paymentData);
        }
        return new ErrorPoiEvent(errorMessage, errorCode, null, false, paymentData, interacData, language);
    }
}
