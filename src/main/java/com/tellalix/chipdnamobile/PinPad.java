package com.tellalix.chipdnamobile;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * A PIN pad the SDK drives. The base keeps one transaction's card data, flags, errors and
 * online response, runs the merchant callbacks (each waits on callbackLock until it is answered,
 * terminated or interrupted) and reports to the Listener, which is ChipDnaMobile.
 */
abstract class PinPad {
    /** How the card was read. */
    enum InterfaceType {
        Unknown,
        ContactEMV,
        ContactMag,
        ContactlessEMV,
        ContactlessMag;

        boolean isContactless() {
            return this == ContactlessEMV || this == ContactlessMag;
        }
    }

    enum ConnectionType {
        USB,
        BluetoothLowEnergy
    }

    /** What a completion sent to the gateway stands for. */
    enum OnlineDataType {
        Conf,
        Offline,
        Delayed,
        DeferredAuth,
        Void
    }

    static class DeviceCapabilities {
        boolean configurable;
        boolean firmwareUpdate;
        boolean challenge;
        boolean supported;
        boolean terminalIdSupported;
        boolean printer;
        boolean screen;
        boolean digitalSignature;
        boolean onDeviceTipping;
    }

    /** The state of one transaction, cleared when the next starts. */
    static class TransactionFlags {
        boolean approved;
        boolean cardDetailsCaptured;
        boolean cardInsertedNotified;
        boolean decisionMade;
        boolean deferredAuth;
        boolean deferredAuthApproved;
        boolean delayedOnline;
        boolean forcedAcceptance;
        boolean forcedAcceptanceApproved;
        boolean forcedAcceptanceBlocked;
        boolean gettingCardDetails;
        boolean msrFallback;
        boolean msrFallbackRequested;
        boolean offline;
        boolean offlineApproved;
        boolean onlineProcessed;
        boolean partialApprovalAccepted;
        boolean partialApprovalPreConfirmed;
        boolean signatureRequired;
        boolean signatureVerified;
        boolean terminated;
        boolean terminationAllowed;
        boolean terminationHandled;
    }

    /** Sends a transaction's card data to the gateway and keeps the answer. */
    abstract static class OnlineHandler {
        private volatile AuthorisationResponse response;

        abstract AuthorisationResponse authorise(PinPad pinPad);

        OnlineResult getOnlineResult() {
            return response == null ? OnlineResult.Empty : response.getOnlineResult();
        }
    }

    /** Where the PIN pad's events go. The request methods return false when nobody answers. */
    interface Listener {
        void onConnectionResult(boolean success, AbstractChipDnaMobileErrorCode error);

        void onConfigurationResult(boolean success, AbstractChipDnaMobileErrorCode error);

        void onPinPadInfoResult(boolean success, AbstractChipDnaMobileErrorCode error);

        void onConnectionClosed();

        void onTransactionUpdate(TransactionUpdate update);

        void onUserNotification(UserNotification notification);

        void onCardDetails(String maskedPan, String track2, String expiryDate, boolean success, Set<AbstractChipDnaMobileErrorCode> errors);

        void onTransactionFinished(TransactionRecord record, TransactionDetails details, Set<AbstractChipDnaMobileErrorCode> errors);

        boolean onDeferredAuthorisationRequested(PinPad pinPad);

        boolean onForcedAcceptanceRequested(PinPad pinPad);

        boolean onSignatureCaptureRequested(PinPad pinPad, DetailsConverter details);

        boolean onSignatureVerificationRequested(PinPad pinPad, boolean required, String option, DetailsConverter details);

        boolean onPartialApprovalRequested(PinPad pinPad, String authorisedAmount);

        boolean onApplicationSelectionRequested(PinPad pinPad, List<Application> applications);
    }

    final String deviceName;
    final Context context;
    final ConnectionType connectionType;
    ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
    final PinPadStatus deviceStatus = new PinPadStatus();
    final TerminalProperties terminalProperties = new TerminalProperties();
    DeviceCapabilities deviceCapabilities;
    Listener listener;
    OnlineHandler onlineHandler;

    final Object callbackLock = new Object();
    volatile int callbackStatus;
    volatile boolean deferredAuthCallbackActive;
    volatile boolean forcedAcceptanceCallbackActive;
    volatile boolean signatureCaptureCallbackActive;
    volatile boolean signatureVerificationCallbackActive;
    volatile boolean partialApprovalCallbackActive;
    volatile boolean applicationSelectionActive;
    volatile boolean signatureAccepted;

    TransactionFlags transactionFlags = new TransactionFlags();
    final Set<AbstractChipDnaMobileErrorCode> transactionErrors = new LinkedHashSet<>();
    TransactionTypeEnum transactionType = TransactionTypeEnum.SALE;
    TransactionResultEnum transactionResult;
    TransactionStateEnum transactionState;
    /** In minor units, as amountFormat gives it. */
    String amount;
    AmountFormat amountFormat = AmountFormat.MinorUnits;
    String userReference;
    String customerReference;
    String offlineReference;
    String receiptData;
    InterfaceType interfaceType = InterfaceType.Unknown;
    ArrayList<ICCTag> iccTags;
    ArrayList<ICCTag> fallForwardIccTags;
    InterfaceType fallForwardInterfaceType;
    AuthorisationResponse authResponse;
    CompletionDetails completionDetails;
    String maskedPan;
    String track1;
    String track2;
    String encryptedTrack2;
    String ksn;
    String expiryDate;
    String cardholderName;
    String cardholderFirstName;
    String cardholderLastName;
    byte[] signature;
    private boolean firmwareUpdated;
    private boolean deviceReady;

    /** How amount is written: minor units ("1050") or with the currency's decimal point ("10.50"). */
    enum AmountFormat {
        MinorUnits,
        Decimal
    }

    PinPad(String deviceName, Context context, ConnectionType connectionType) {
        this.deviceName = deviceName;
        this.context = context;
        this.connectionType = connectionType;
    }

    protected abstract void configure() throws ConfigurationException;

    protected abstract void startGetPinPadInformation() throws PaymentDeviceException;

    protected abstract void connectUsb(int port) throws PaymentDeviceException;

    protected abstract void connectBle(BluetoothManager bluetoothManager, int searchTimeoutSeconds, int connectionTimeoutMilliseconds);

    abstract void closeConnection();

    abstract void closeConnectionSilently();

    abstract boolean isConnected();

    protected abstract void startTransaction();

    abstract void onApplicationSelected(boolean isApplicationSelected, String applicationName) throws TransactionException;

    abstract void updateSoftware(String filePath, int deleteFileAfterUpdate) throws PaymentDeviceException;

    abstract void resetDevice() throws PaymentDeviceException;

    abstract void requestTerminateTransaction() throws PaymentDeviceException;

    abstract void startGetCardDetails() throws PaymentDeviceException;

    protected abstract boolean supportsPinEntry();

    protected abstract String getTerminalId();

    protected abstract String getDeviceKeyId();

    protected abstract boolean isContactCardDateValid();

    protected abstract boolean isContactlessCardDateValid();

    protected abstract HashMap<String, String> getTagNameMap();

    protected abstract HashMap<String, Boolean> getTagFlags();

    protected abstract String getDeviceTypeCode();

    protected abstract DeviceCapabilities getDeviceCapabilities();

    protected void setTerminalProperties() {
    }

    protected void adjustDeviceCapabilities() {
    }

    /**
     * Starts a transaction of type for amount (minor units) under userReference: the state of
     * the previous one is cleared first.
     */
    void startTransaction(TransactionTypeEnum type, String amount, String userReference) {
        transactionFlags = new TransactionFlags();
        transactionErrors.clear();
        transactionType = type;
        this.amount = amount;
        this.userReference = userReference;
        transactionResult = null;
        transactionState = TransactionStateEnum.UnCommitted;
        offlineReference = null;
        authResponse = null;
        completionDetails = null;
        signature = null;
        signatureAccepted = false;
        clearCardData();
        startTransaction();
    }

    /** Forgets the card of the last read. */
    void clearCardData() {
        interfaceType = InterfaceType.Unknown;
        iccTags = null;
        maskedPan = null;
        track1 = null;
        track2 = null;
        encryptedTrack2 = null;
        ksn = null;
        expiryDate = null;
        cardholderName = null;
        cardholderFirstName = null;
        cardholderLastName = null;
        transactionFlags.cardDetailsCaptured = false;
    }

    /** Keeps the contactless read, so a fall forward that is terminated still reports the card. */
    void storeFallForwardData() {
        fallForwardIccTags = iccTags == null ? null : new ArrayList<>(iccTags);
        fallForwardInterfaceType = interfaceType;
        iccTags = null;
        transactionFlags.cardDetailsCaptured = false;
    }

    void endGetCardDetails() {
        transactionFlags.gettingCardDetails = false;
    }

    /** The CVM result decides alone whether a signature is needed; the base adds nothing. */
    protected void checkSignatureRequired(Hashtable<String, ArrayList<Integer>> tlvTags) {
    }

    /** The card's expiry (YYMM or YYMMDD) must not lie before this month. */
    boolean isExpiryDateValid(String expiryDate) {
        if (expiryDate == null) {
            transactionErrors.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        }
        try {
            ChipDnaMobileUtils.validateCardDates(expiryDate, null);
            return true;
        } catch (TransactionException e) {
            transactionErrors.add(e.getErrorCode());
            return false;
        }
    }

    boolean isDeferredAuthAllowed() {
        return properties.isDeferredAuthorisationEnabled() && transactionType == TransactionTypeEnum.SALE
                && !transactionFlags.terminated;
    }

    /** Sends the card data online; with no handler or no answer the response stays empty. */
    void performOnlineAuthorisation() {
        authResponse = onlineHandler == null ? null : onlineHandler.authorise(this);
        if (onlineHandler != null) {
            onlineHandler.response = authResponse;
        }
        if (authResponse == null) {
            authResponse = new AuthorisationResponse();
        }
    }

    OnlineData getOnlineData(OnlineDataType dataType) {
        OnlineData onlineData = new OnlineData();
        if (iccTags != null) {
            onlineData.getIccTags().addAll(iccTags);
        }
        if (authResponse != null) {
            onlineData.getExtendedProperties().addAll(authResponse.getExtendedProperties());
        }
        return onlineData;
    }

    void setCompletionDetails(CompletionDetails completionDetails) {
        this.completionDetails = completionDetails;
    }

    TransactionDetails createTransactionDetails(TransactionInfo transactionInfo) {
        if (transactionInfo != null) {
            return transactionInfo.details;
        }
        TransactionDetails details = new TransactionDetails();
        details.setReference(getTransactionReference());
        details.setAuthCode(getAuthorisationCode());
        details.setCardScheme(getCardSchemeName());
        details.setMaskedPan(maskedPan);
        details.setCustomerVaultId(getCustomerVaultId());
        if (authResponse != null) {
            details.setAuthorizedUntilDate(authResponse.getAuthorizedUntilDate());
        }
        return details;
    }

    String getUserReference() {
        return userReference;
    }

    String getTransactionReference() {
        return authResponse != null && authResponse.getReference() != null ? authResponse.getReference() : offlineReference;
    }

    String getAuthorisationCode() {
        return authResponse == null ? null : authResponse.getAuthCode();
    }

    String getCardSchemeName() {
        if (authResponse != null && authResponse.getCardScheme() != null) {
            return authResponse.getCardScheme();
        }
        return maskedPan == null || maskedPan.length() < 6 ? null : CardSchemeID.fromPanPrefix(maskedPan.substring(0, 6)).name();
    }

    String getGatewayReference() {
        return authResponse == null ? null : authResponse.getReference();
    }

    String getCardHash() {
        return authResponse == null ? null : authResponse.getCardHash();
    }

    String getCustomerVaultId() {
        return authResponse == null ? null : authResponse.getCustomerVaultId();
    }

    String getMerchantReference() {
        return userReference;
    }

    void setFirmwareUpdated(boolean firmwareUpdated) {
        this.firmwareUpdated = firmwareUpdated;
    }

    void setDeviceReady(boolean deviceReady) {
        this.deviceReady = deviceReady;
    }

    void beginConfigurationUpdate() {
        onTransactionUpdate(TransactionUpdate.ConfigurationUpdateStarted);
    }

    // Reports to the listener.

    void onConnectionResult(boolean success, AbstractChipDnaMobileErrorCode error) {
        deviceStatus.setConnected(success);
        if (listener != null) {
            listener.onConnectionResult(success, error);
        }
    }

    void onConfigurationResult(boolean success, AbstractChipDnaMobileErrorCode error) {
        setDeviceReady(success);
        if (listener != null) {
            listener.onConfigurationResult(success, error);
        }
    }

    void onPinPadInfoResult(boolean success, AbstractChipDnaMobileErrorCode error) {
        if (listener != null) {
            listener.onPinPadInfoResult(success, error);
        }
    }

    void onConnectionClosed() {
        deviceStatus.setConnected(false);
        if (listener != null) {
            listener.onConnectionClosed();
        }
    }

    void onTransactionUpdate(TransactionUpdate update) {
        Timber.d("Transaction update %s", update);
        if (listener != null) {
            listener.onTransactionUpdate(update);
        }
    }

    void notifyTransactionUpdate(TransactionUpdate update) {
        onTransactionUpdate(update);
    }

    void onUserNotification(UserNotification notification) {
        if (listener != null) {
            listener.onUserNotification(notification);
        }
    }

    void notifyUser(UserNotification notification) {
        onUserNotification(notification);
    }

    void onCardDetails(String maskedPan, String track2, String expiryDate, boolean success, Set<AbstractChipDnaMobileErrorCode> errors) {
        if (listener != null) {
            listener.onCardDetails(maskedPan, track2, expiryDate, success, errors);
        }
    }

    /** A transaction that could not start or ended before a card was read. */
    void onTransactionError(TransactionErrorCode error) {
        transactionErrors.add(error);
        onTransactionFinished(null, null, transactionErrors);
    }

    void onTransactionApproved() {
        transactionFlags.approved = true;
    }

    void onTransactionFinished(TransactionRecord record, TransactionDetails details, Set<AbstractChipDnaMobileErrorCode> errors) {
        if (listener != null) {
            listener.onTransactionFinished(record, details, new LinkedHashSet<>(errors));
        }
    }

    // Merchant callbacks: each request is answered through the matching method below.

    void requestDeferredAuthorisation() {
        if (listener == null || !listener.onDeferredAuthorisationRequested(this)) {
            deferredAuthCallbackActive = false;
        }
    }

    void waitForDeferredAuthorisation() {
        waitWhile(() -> deferredAuthCallbackActive);
    }

    void continueDeferredAuthorisation(boolean approved) {
        synchronized (callbackLock) {
            transactionFlags.deferredAuthApproved = approved;
            deferredAuthCallbackActive = false;
            callbackLock.notifyAll();
        }
    }

    void requestForcedAcceptance() {
        if (listener == null || !listener.onForcedAcceptanceRequested(this)) {
            forcedAcceptanceCallbackActive = false;
        }
    }

    void waitForForcedAcceptance() {
        waitWhile(() -> forcedAcceptanceCallbackActive);
    }

    void continueForcedAcceptance(boolean accepted) {
        synchronized (callbackLock) {
            transactionFlags.forcedAcceptanceApproved = accepted;
            forcedAcceptanceCallbackActive = false;
            callbackLock.notifyAll();
        }
    }

    void requestSignatureCapture(DetailsConverter details) {
        if (listener == null || !listener.onSignatureCaptureRequested(this, details)) {
            signatureCaptureCallbackActive = false;
        }
    }

    void waitForSignatureCapture() {
        waitWhile(() -> signatureCaptureCallbackActive);
    }

    void continueSignatureCapture(byte[] signature) {
        synchronized (callbackLock) {
            this.signature = signature;
            signatureCaptureCallbackActive = false;
            callbackLock.notifyAll();
        }
    }

    void requestSignatureVerification(boolean required, String option, DetailsConverter details) {
        if (listener == null || !listener.onSignatureVerificationRequested(this, required, option, details)) {
            signatureVerificationCallbackActive = false;
        }
    }

    void waitForSignatureVerification() {
        waitWhile(() -> signatureVerificationCallbackActive);
    }

    void continueSignatureVerification(boolean accepted) {
        synchronized (callbackLock) {
            signatureAccepted = accepted;
            signatureVerificationCallbackActive = false;
            callbackLock.notifyAll();
        }
    }

    void requestPartialApproval(String authorisedAmount) {
        if (listener == null || !listener.onPartialApprovalRequested(this, authorisedAmount)) {
            partialApprovalCallbackActive = false;
        }
    }

    void waitForPartialApproval() {
        waitWhile(() -> partialApprovalCallbackActive);
    }

    void continuePartialApproval(boolean accepted) {
        synchronized (callbackLock) {
            transactionFlags.partialApprovalAccepted = accepted;
            partialApprovalCallbackActive = false;
            callbackLock.notifyAll();
        }
    }

    void requestApplicationSelection(List<Application> applications) {
        if (listener == null || !listener.onApplicationSelectionRequested(this, applications)) {
            Timber.w("Nobody selects the application; the selection times out");
        }
    }

    /** Ends every waiting callback unanswered. */
    void interruptCallbacks() {
        synchronized (callbackLock) {
            deferredAuthCallbackActive = false;
            forcedAcceptanceCallbackActive = false;
            signatureCaptureCallbackActive = false;
            signatureVerificationCallbackActive = false;
            partialApprovalCallbackActive = false;
            callbackLock.notifyAll();
        }
    }

    private interface Condition {
        boolean holds();
    }

    /** Called holding callbackLock. */
    private void waitWhile(Condition active) {
        while (active.holds() && !transactionFlags.terminated) {
            try {
                callbackLock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
