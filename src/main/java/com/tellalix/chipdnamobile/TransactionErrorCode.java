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

    private static final TransactionErrorCode[] VALUES = {ServerRequestError, ServerCommunicationError,
            OfflineRequestTooOld, Declined, TransactionAlreadyConfirmed, TransactionAlreadyVoided};

    private TransactionErrorCode(String errorString) {
        super(errorString);
    }

    /** The code of that name; any other name is a plain decline. */
    static TransactionErrorCode fromString(String errorString) {
        for (TransactionErrorCode code : VALUES) {
            if (code.getErrorString().equals(errorString)) {
                return code;
            }
        }
        return Declined;
    }
}
