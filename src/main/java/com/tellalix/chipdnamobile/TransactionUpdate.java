/*
 * Lists the progress steps of a transaction. Several steps come as a start constant and an end
 * constant, such as SignatureCaptureStarted and SignatureCaptureComplete.
 */
package com.tellalix.chipdnamobile;

/**
 * The steps of a transaction reported as TRANSACTION_UPDATE.
 */
enum TransactionUpdate {
    /**
     * Declaration order sets ordinal() and the order of values(), so inserting a constant shifts
     * the ordinals of every constant after it.
     */
    ConfigurationUpdateStarted,
    StartingTransaction,
    CardEntryPrompted,
    CardEntryTimedOut,
    CardSwiped,
    CardTapped,
    SmartcardInserted,
    SmartcardRemovePrompted,
    SmartcardRemoved,
    OnlineAuthorisation,
    ApplicationSelectionStarted,
    DeferredAuthorizationStarted,
    DeferredAuthorizationCompleted,
    ForcedAcceptanceStarted,
    ForcedAcceptanceCompleted,
    PartialApprovalConfirmationStarted,
    PartialApprovalConfirmationCompleted,
    SignatureCaptureStarted,
    SignatureCaptureComplete,
    SignatureVerificationStarted,
    SignatureVerificationCompleted,
    GetCardDetailsStarted,
    GetCardDetailsCompleted
}
