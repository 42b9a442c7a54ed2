/*
 * Defines the transaction error codes as named constants of a class whose constructor is private.
 * Each constant passes its own name to AbstractChipDnaMobileErrorCode as its error string.
 * fromString turns a gateway's error text back into a constant by scanning VALUES, and returns
 * Declined for any text that matches nothing there.
 */
package com.tellalix.chipdnamobile;

/**
 * Errors of a transaction request; a gateway's ErrorCode is read back with fromString.
 */
final class TransactionErrorCode extends AbstractChipDnaMobileErrorCode {
    static final TransactionErrorCode ServerRequestError = new TransactionErrorCode("ServerRequestError");
    static final TransactionErrorCode ServerCommunicationError = new TransactionErrorCode("ServerCommunicationError");
    static final TransactionErrorCode OfflineRequestTooOld = new TransactionErrorCode("OfflineRequestTooOld");
    static final TransactionErrorCode Declined = new TransactionErrorCode("Declined");
    static final TransactionErrorCode TransactionAlreadyConfirmed = new TransactionErrorCode("TransactionAlreadyConfirmed");
    static final TransactionErrorCode TransactionAlreadyVoided = new TransactionErrorCode("TransactionAlreadyVoided");
    static final TransactionErrorCode AccountVerificationOfflineNotAllowed = new TransactionErrorCode("AccountVerificationOfflineNotAllowed");
    static final TransactionErrorCode ApplicationNotSelected = new TransactionErrorCode("ApplicationNotSelected");
    static final TransactionErrorCode AtmCashOnlyCard = new TransactionErrorCode("AtmCashOnlyCard");
    static final TransactionErrorCode CardDetailsUnavailable = new TransactionErrorCode("CardDetailsUnavailable");
    static final TransactionErrorCode ChipCardBlocked = new TransactionErrorCode("ChipCardBlocked");
    static final TransactionErrorCode ChipCompletionFailure = new TransactionErrorCode("ChipCompletionFailure");
    static final TransactionErrorCode ChipReadFailure = new TransactionErrorCode("ChipReadFailure");
    static final TransactionErrorCode ConfigurationError = new TransactionErrorCode("ConfigurationError");
    static final TransactionErrorCode EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible = new TransactionErrorCode("EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible");
    static final TransactionErrorCode ExpiryDateMissing = new TransactionErrorCode("ExpiryDateMissing");
    static final TransactionErrorCode CardExpired = new TransactionErrorCode("CardExpired");
    static final TransactionErrorCode CardNotYetEffective = new TransactionErrorCode("CardNotYetEffective");
    static final TransactionErrorCode MagstripeInterfaceNotEnabledEMVFallbackNotPossible = new TransactionErrorCode("MagstripeInterfaceNotEnabledEMVFallbackNotPossible");
    static final TransactionErrorCode MerchantTerminatedTransaction = new TransactionErrorCode("MerchantTerminatedTransaction");
    static final TransactionErrorCode NoInterfacesEnabled = new TransactionErrorCode("NoInterfacesEnabled");
    static final TransactionErrorCode NoSmartcardInSlotError = new TransactionErrorCode("NoSmartcardInSlotError");
    static final TransactionErrorCode PinPadTransactionTerminated = new TransactionErrorCode("PinPadTransactionTerminated");
    static final TransactionErrorCode PinpadConnectionClosed = new TransactionErrorCode("PinpadConnectionClosed");
    static final TransactionErrorCode RequestEncryptionFailed = new TransactionErrorCode("RequestEncryptionFailed");
    static final TransactionErrorCode SwipeReadFailure = new TransactionErrorCode("SwipeReadFailure");
    static final TransactionErrorCode TimeOutError = new TransactionErrorCode("TimeOutError");
    static final TransactionErrorCode TransactionAbortedError = new TransactionErrorCode("TransactionAbortedError");
    static final TransactionErrorCode UnableToStartPinpadTransaction = new TransactionErrorCode("UnableToStartPinpadTransaction");
    static final TransactionErrorCode UnexpectedRequestFromPinpad = new TransactionErrorCode("UnexpectedRequestFromPinpad");

    /**
     * Declared after the constants because static fields initialise in textual order, so every
     * element is already set when the array is built; moved above them it would hold nulls. Only
     * these six can come back from fromString by name, so a gateway code added later must go here
     * as well as be declared as a field.
     */
    private static final TransactionErrorCode[] VALUES = {ServerRequestError, ServerCommunicationError,
            OfflineRequestTooOld, Declined, TransactionAlreadyConfirmed, TransactionAlreadyVoided};

    /**
     * Private, so the fields above are the only instances and codes can be compared by identity.
     */
    private TransactionErrorCode(String errorString) {
        super(errorString);
    }

    /** The code of that name; any other name is a plain decline. */
    static TransactionErrorCode fromString(String errorString) {
        // A linear scan where the first match wins; the six names differ, so the order here does
        // not change the result.
        for (TransactionErrorCode code : VALUES) {
            // String.equals makes the match exact and case-sensitive: "declined" does not match
            // "Declined".
            if (code.getErrorString().equals(errorString)) {
                return code;
            }
        }
        // Example: "TimeOutError" is declared above but is not in VALUES, so
        // fromString("TimeOutError") falls through to here and returns Declined.
        return Declined;
    }
}
