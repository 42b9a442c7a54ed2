/*
 * Runs a contactless EMV card read and payment as a state machine in which the `status` field
 * records which reply is awaited, so device (UPP) messages and POS request messages are handled
 * according to it. A PAYMENT request is stored first, and its options and the stored request are
 * read by most later steps. Card data and chip tags arrive through EMV replies, which subclasses
 * handle through the abstract hooks. A CONTINUE_PAYMENT request sets the amount and continues. The
 * first character of the host response code tag then picks completion, refund, decline or a
 * restart through another state. Shared state includes `cardData`, `tagHolder`, `paymentAmount`,
 * `opts` and the host response data held in the context.
 */
package com.valrefen.upp.flow;

import com.valrefen.logger.LogLevel;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.CardHelper;
import com.valrefen.poilib.DeviceBehavior;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.FormFactorCapabilities;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.OfflineApprovalRule;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagDebugger;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.chip.FormFactorHelper;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.vas.VasData;
import com.valrefen.upp.UppBugChecker;
import com.valrefen.upp.UppChipTags;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.card.UppRawCardData;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.vas.VasDataHelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

abstract class AbstractEmvContactlessReadState extends AbstractKeyExchangeState {
    /**
     * Names the reply currently awaited; handlers check it to decide whether a message is
     * expected. INACTIVE is the starting value and is set again on cancel, restart or reset.
     */
    protected enum Status {
        INACTIVE,
        WAITING_FOR_READ,
        WAITING_FOR_POS_CONTINUATION,
        WAITING_FOR_DCC_RATES_RESPONSE,
        WAITING_FOR_AUTH_RESPONSE,
        WAITING_FOR_CHIP_FINAL_RESPONSE,
        WAITING_FOR_STATUS_MESSAGE,
        WAITING_FOR_RESUME,
        WAITING_FOR_RESUME_REVERT_TO_CONTACT,
        WAITING_FOR_STATUS,
        WAITING_FOR_SAVE_STATE_RESPONSE,
        WAITING_FOR_RESTORE_STATE_RESPONSE,
        WAITING_FOR_INSERT_ERROR_PROMPT,
        WAITING_FOR_VAS_DATA,
        WAITING_FOR_VAS_DISABLE,
        WAITING_FOR_RESUME_REQUEST_ONLINE_PIN
    }

    /**
     * Tag ids left out of the verbose tag dump written by setTags.
     */
    private static final int[] DO_NOT_LOG_TAGS = KnownTagIds.getDoNotLogTags();
    /**
     * Bit mask tested against the byte at index 1 of tag 40755's value in shouldPromptForPin.
     */
    private static final int SUPPORTS_ONLINE_PIN = 0x40;
    UppCardData cardData;
    /**
     * Set only after a successful PIN entry; while null, createPaymentData falls back to PIN data
     * found in the tags.
     */
    UppPinData scaPinData;
    DccSelectionData dccSelectionData;
    final boolean checkForVas;

    /**
     * Kept so it can be replayed to PaymentStartState or CardReadState, and so VAS merchants can
     * be read from it.
     */
    private PosRequestMessage paymentRequest;

    abstract void handleRefundComplete() throws PoiLibFailureException;

    abstract void handleContinuePayment() throws PoiLibFailureException;
    abstract void handleAuthorization(PosRequestMessage message) throws PoiLibFailureException;
    abstract void finishTransaction(AuthorizationStatus authStatus) throws PoiLibFailureException;
    abstract void handleEmvDeviceMessage(ImmutableByteBuffer data) throws PoiLibFailureException;
    abstract void handleAuthDataReceived() throws PoiLibFailureException;

    BigDecimal paymentAmount;
    PaymentOptions opts;
    /**
     * Starts as a holder built from the internal-only tag list; setTags replaces the whole holder
     * rather than merging into it.
     */
    ChipTagHolder tagHolder = new ChipTagHolder(UppChipTags.getInternalOnlyTags());

    Status status = Status.INACTIVE;

    /**
     * When true, an EMV auth request ends the transaction with an error instead of authorizing.
     */
    private final boolean isRawCardRead;

    AbstractEmvContactlessReadState(UppContext context, boolean isRawCardRead, boolean checkForVas) {
        super(context);
        this.isRawCardRead = isRawCardRead;
        this.checkForVas = checkForVas;
    }

    /**
     * Each handler returns true when it consumed the message; a false return, or an id not listed,
     * falls through to the log line. EMV messages always go to the subclass.
     */
    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        switch (message.getId()) {
            case SAVE_RESTORE_STATE:
                if (handleSaveRestoreState()) return;
                break;
            case EMV_MESSAGE:
                handleEmvDeviceMessage(message.getData());
                return;
            case FORM_ENTRY:
                if (handleFormEntry(message)) return;
                break;
            case PIN_ENTRY:
                if (handleWaitingForPinEntry(message)) return;
                break;
            case VAS:
                if (handleVas(message)) return;
                break;
        }

        context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s",
                status.name(), message.getId().name()));
    }

    /**
     * Status is set before the request is written so the VAS reply is routed to vasDisabled by
     * handleVas.
     */
    protected void disableVas() throws PoiLibFailureException {
        status = Status.WAITING_FOR_VAS_DISABLE;
        VasDataHelper.disableVas(context);
    }

    /**
     * An error code of 0 stores the PIN and continues the payment. Any other code finishes with
     * ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED and returns false, so the caller also logs the
     * message.
     */
    private boolean handleWaitingForPinEntry(UppMessage message) throws PoiLibFailureException {
        PinEntryResponse response = DeviceStateHelper.waitingForPinEntry(message);
        if(0 == response.errorCode){
            scaPinData = response.pinData;
            handleContinuePayment();
            return true;
        }
        finishTransaction(AuthorizationStatus.ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED);
        return false;
    }
    abstract void vasDisabled() throws PoiLibFailureException;

    /**
     * A save-state reply leads on to a restore request. A restore reply is consumed with no
     * further action, and any other status returns false.
     */
    private boolean handleSaveRestoreState() throws PoiLibFailureException {
        if(status == Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
            handleSaveState();
            return true;
        }
        return status == Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
    }

    private boolean handleFormEntry(UppMessage message) throws PoiLibFailureException {
        // Cancel is honoured only before host auth has started: the first byte must be '0' and the
        // data byte at index 1 the escape character.
        if (!context.hasInitiatedHostAuth() && message.getFirstByte() == '0' && message.getData().get(1) == '\u001B') {
            handleUserCancel();
            return true;
        }
        // The reply to the prompt sent by sendInsertErrorPrompt restarts the payment for a contact
        // read; anything else goes to handleArcFormEntry.
        if (status == Status.WAITING_FOR_INSERT_ERROR_PROMPT) {
            handleInsertRequired();
            return true;
        }
        return handleArcFormEntry(message);
    }

    /**
     * VAS merchants come from the stored payment request, and the parsed list is attached to
     * cardData, so both must already be set. The reply to a VAS disable is passed to vasDisabled.
     */
    private boolean handleVas(UppMessage message) throws PoiLibFailureException {
        switch (status) {
            case WAITING_FOR_VAS_DATA:
                context.getLogger().i("Vas Data Received");
                    // The same payment data that handlePaymentMessage stored in opts, read again
                    // from the stored request.
                    PaymentOptions data = (PaymentOptions) paymentRequest.getData();
                    List<VasData> list = VasDataHelper.parseVasData(
                            context,
                            data.getCardReadOptions().getVasMerchants(),
                            message.getData(),
                            context.getLogger());
                    // Replaces the card's raw data with the parsed VAS list; sendPaymentStartEvent
                    // then moves status to WAITING_FOR_POS_CONTINUATION.
                    cardData.setRawCardData(new UppRawCardData(list, "ricc"));
                    sendPaymentStartEvent();
                break;
            case WAITING_FOR_VAS_DISABLE:
                vasDisabled();
                break;
            // VAS replies in any other status are not consumed, so handleDeviceMessage logs them.
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case PAYMENT:
                handlePaymentMessage(message);
                break;
            case CONTINUE_PAYMENT:
                handleContinuePaymentMessage(message);
                break;
            case AUTHORIZATION:
                handleAuthorization(message);
                break;
            case LINE_ITEM:
                // Hands control to the line display state with this state as the one to return to;
                // the flag is true when the line item helper is not active.
                setNextState(new LineDisplayState(context, this, !(context.getLineItemHelper().isActive())));
                passPosRequestMessageToNextState(message);
                break;
            case LINE_ITEM_UPDATED:
                break;
            default:
                super.handlePosMessage(message);
        }
    }

    /**
     * Cancels on the device, shows the cancelled prompt, then resets status, reports the error
     * event and moves to the online device state.
     */
    private void handleUserCancel() throws PoiLibFailureException {
        sendCancelMessage();
        context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));
        status = Status.INACTIVE;
        setEvent(new ErrorPoiEvent("UserCancel", 3133, null));
        setNextState(new OnlineDeviceState(context, false));
    }

    /**
     * Drops the contactless reader and clears the host auth flag and host response so the
     * restarted payment does not reuse them, then replays the original request.
     */
    private void handleInsertRequired(){
        context.removeReaderFromCurrentTransaction(UppCardReaders.CLESS);
        context.setHasInitiatedHostAuth(false);
        context.setHostResponseData(null);
        resetToPaymentStartState();
    }

    /**
     * Needs paymentRequest to have been stored by handlePaymentMessage, since it is passed on to
     * the new state.
     */
    private void resetToPaymentStartState() {
        status = Status.INACTIVE;
        setNextState(new PaymentStartState(context));
        passPosRequestMessageToNextState(paymentRequest);
    }

    /**
     * Accepted only while INACTIVE; a second PAYMENT request goes to unknown-message handling and
     * leaves the stored request and options unchanged.
     */
    private void handlePaymentMessage(PosRequestMessage paymentRequest) {
        if (status != Status.INACTIVE) {
            context.getLogger().d("Got payment request when we shouldn't have!");
            handleUnknownMessageEvent(paymentRequest);
        }
        else {
            this.paymentRequest = paymentRequest;
            this.opts = (PaymentOptions) paymentRequest.getData();
            status = Status.WAITING_FOR_READ;
        }
    }

    /**
     * With no modified data the full total is used. FORCE_POS_TO_CONTINUE only parks the state
     * without continuing, except that a pending save-state reply keeps its status so
     * handleSaveRestoreState still routes it.
     */
    private void handleContinuePaymentMessage(PosRequestMessage message) throws PoiLibFailureException {
        ModifiedPaymentData modifiedPaymentData = (ModifiedPaymentData) message.getData();
        if (modifiedPaymentData != null) {
            if (modifiedPaymentData.getDeviceBehavior() == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
                if(status != Status.WAITING_FOR_SAVE_STATE_RESPONSE){
                    status = Status.WAITING_FOR_POS_CONTINUATION;
                }
                return;
            }
            paymentAmount = modifiedPaymentData.getAmount();

            // A lower amount is only warned about, not rejected: with a total of 10.00 and a
            // modified amount of 8.00, a warning is logged and 8.00 is used.
            if (paymentAmount.compareTo(opts.getTotalAmount()) < 0)
                context.getLogger().w("Modified payment amount is less than original!");
        } else
            paymentAmount = opts.getTotalAmount();

        handleContinuePayment();
    }

    /**
     * Line item transactions either save state first, with handleSaveState showing the line
     * display afterwards, or show it at once. The pre-tap subclass shows a prompt form instead,
     * and other cases show nothing.
     */
    private void showIntermediateScreen() throws PoiLibFailureException {
        if(context.isLineItemTransaction()){

            if(SaveRestoreHelper.requiresSaveRestoreState(context, this)){
                status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
                SaveRestoreHelper.sendSaveState(context);
            }
            else {
                context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
            }
        }
        else if (this instanceof PreTapEmvContactlessReadState) {
            UppMessage message = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                    Collections.singletonList(new FormsRequestHelper.FormElement("PROMPTLINE1",
                            FormsRequestHelper.FormIdType.TEXT, String.valueOf(2))));
            context.writeMessage(message);
        }
    }

    PaymentData createPaymentData() {
        // A PIN from successful SCA entry takes priority over any PIN data found in the tags.
        UppPinData uppPinData = (scaPinData == null) ? UppPinData.getFromTagsIfExists(tagHolder) : scaPinData;

        PaymentData paymentData = new PaymentData(
                cardData,
                tagHolder.getPosTags(),
                paymentAmount,
                BigDecimal.ZERO,
                FallbackMode.NoFallback,
                opts.getTransactionType(),
                uppPinData);

        if(context.isScaUpgradeRequested()){
            paymentData.setScaUpgrade(true);
        }

        // DCC data is added only when a selection has been made.
        if (dccSelectionData != null)
            dccSelectionData.addToPaymentDataIfNeeded(paymentData);
        return paymentData;
    }

    /**
     * The debug string is built only when verbose logging is enabled, which avoids formatting
     * every tag otherwise.
     */
    void setTags(EmvMessageResponse emvMessageResponse){
        tagHolder = emvMessageResponse.getTagHolder();
        if (context.getLogger().willLog(LogLevel.VERBOSE)) {
            context.getLogger().v(ChipTagDebugger.getDebugString(tagHolder.getPosTags(), DO_NOT_LOG_TAGS));
        }
    }

    /**
     * Stores tags and card data but leaves status unchanged; the flow goes on when the auth
     * request arrives.
     */
    void handleTrack2Data(EmvMessageResponse message){
        context.getLogger().d("Got track2 data for contactless EMV. Waiting for auth request...");
        setTags(message);
        cardData = message.getCardData();
    }

    void handleEmvAuthRequest(EmvMessageResponse message) throws PoiLibFailureException {
        // A raw card read must not carry EMV auth data: the device is soft-reset, keeping its
        // screen, and the transaction finishes with no authorization status.
        if (isRawCardRead) {
            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
            setEvent(new ErrorPoiEvent("Invalid EMV data during raw card read!", 3012));
            finishTransaction(null);
            return;
        }

        setTags(message);
        cardData = message.getCardData();
        handleAuthDataReceived();
    }

    /**
     * Status moves before the intermediate screen is shown, because showIntermediateScreen may
     * switch it to WAITING_FOR_SAVE_STATE_RESPONSE.
     */
    void sendPaymentStartEvent() throws PoiLibFailureException {
        setEvent(new PaymentStartedEvent(cardData));
        status = Status.WAITING_FOR_POS_CONTINUATION;
        showIntermediateScreen();
    }

    /**
     * The PIN_ENTRY reply is dispatched to handleWaitingForPinEntry whatever the status is.
     */
    void resumeWithOnlinePin() throws PoiLibFailureException{
        status = Status.WAITING_FOR_RESUME_REQUEST_ONLINE_PIN;
        DeviceStateHelper.requestPin(context, cardData, "000");
    }

    /**
     * Assumes tag 4099 is present with non-empty text. 'A' completes the payment, 'C' completes a
     * refund, 'D' goes to decline handling, 'E' restarts through CardReadState with the original
     * request, and any other character does nothing.
     */
    void handleResponseCode() throws PoiLibFailureException {
        ChipTag responseCodeTag = tagHolder.get(4099);

        switch(responseCodeTag.getTextValue().charAt(0)){
            case 'A':
                handlePaymentComplete();
                break;
            case 'C':
                handleRefundComplete();
                break;
            case 'D':
                handleDeclineResponseCode();
                break;
            case 'E':
                status = Status.INACTIVE;
                setNextState(new CardReadState(context));
                passPosRequestMessageToNextState(paymentRequest);
                break;
        }
    }

    /**
     * A host OFFLINE_APPROVAL with no rule is treated as rule NONE; the rule alone decides between
     * a chip decline and completion. Failing that, a full refund completes, and everything else is
     * declined.
     */
    void handleDeclineResponseCode() throws PoiLibFailureException {
        if (hasResponseFromHost() && context.getHostResponseData().getStatus() == AuthorizationStatus.OFFLINE_APPROVAL) {
            OfflineApprovalRule rule = context.getHostResponseData().getOfflineApprovalRule();
            if (rule == null) rule = OfflineApprovalRule.NONE;

            if(rule.requiresChipApproval())
                sendChipDecline();
            else
                handlePaymentComplete();
        }
        else if(isUppFullRefund()){
            handleRefundComplete();
        }
        else {
            sendChipDecline();
        }
    }

    /**
     * The event carries the payment data and the host reversal flag so the decline can be reported
     * with details, then the transaction finishes as OFFLINE_DECLINE.
     */
    private void sendChipDecline() throws PoiLibFailureException {
        setEvent(new ErrorPoiEvent(
                "ChipDecline",
                3126,
                null,
                context.requiresHostReversal(),
                createPaymentData(),
                context.getInteracData(),
                context.getCurrentTransactionLanguage().language));
        finishTransaction(AuthorizationStatus.OFFLINE_DECLINE);
    }

    /**
     * Status changes only after the resume request has been written.
     */
    void sendFinalClessSkip() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.resumeAndSkipAutoPromptAtClessTransEnd());
        status = Status.WAITING_FOR_RESUME;
    }

    /**
     * In Interac mode with an unverified response, the message data is re-sent as
     * VERIFY_TRANSACTION_RESPONSE through the key exchange state, which returns to this state with
     * AUTHORIZATION. True tells the caller to stop its own handling.
     */
    boolean handleInterac(PosRequestMessage message){
        if(context.getInteracData().interacMode && !context.getInteracData().verifiedResponse){
            setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));
            passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VERIFY_TRANSACTION_RESPONSE, message.getData()));
            return true;
        }
        return false;
    }

    void showAuthorizingPrompt() throws PoiLibFailureException {
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);
        UppMessage message = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormsRequestHelper.FormElement("PROMPTLINE1",
                        FormsRequestHelper.FormIdType.TEXT, String.valueOf(309))));
        context.writeMessage(message);
    }

    boolean hasResponseFromHost() {
        return context.getHostResponseData() != null;
    }

    boolean hasErrorFromHost() {
        // False when no host response exists yet.
        return hasResponseFromHost() && !context.getHostResponseData().getStatus().isApproved();
    }

    /**
     * Applies only to ONLINE_DECLINE_TRY_CONTACT. Returning true also sets the SCA upgrade flag,
     * which createPaymentData later copies into the payment data; cardData and opts must already
     * be set.
     */
    boolean shouldPromptForInsert(){
        if(hasResponseFromHost() && context.getHostResponseData().getStatus().equals(AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT)) {
            FormFactorCapabilities ffc = FormFactorHelper.getFormFactorCapabilities(tagHolder, CardHelper.getCardBrand(opts.getBinMap(), cardData.bin()), false);
            if(ffc.supportsInsert) {
                context.getLogger().i("This transaction requires inserting the card. Restarting transaction.");
                context.setScaUpgradeRequested(true);
                return true;
            }
            else {
                context.getLogger().i(ffc.formFactor.name() + " does not support insert. Ending transaction.");
            }
        }
        return false;
    }

    /**
     * Allowed once per transaction: if an SCA upgrade was already requested it returns false.
     * Mastercard always qualifies; otherwise tag 40755 must have the bit set, as with value bytes
     * {0x00, 0x40}, where 0x40 & 0x40 equals 0x40.
     */
    boolean shouldPromptForPin(){
        if(hasResponseFromHost() && context.getHostResponseData().getStatus().equals(AuthorizationStatus.ONLINE_DECLINE_ADDITIONAL_AUTH_REQUIRED)) {
            if(context.isScaUpgradeRequested()) {
                context.getLogger().d("Declining Transaction, SCA Already attempted.");
                return false;
            }
            CardBrand cardBrand = CardHelper.getCardBrand(opts.getBinMap(), cardData.bin());
            ChipTag tag4FBus = tagHolder.get(40755);
            boolean supportsOnlinePin = tag4FBus != null && (tag4FBus.getValue()[1] & SUPPORTS_ONLINE_PIN) == SUPPORTS_ONLINE_PIN;
            if (cardBrand == CardBrand.MASTERCARD || supportsOnlinePin) {
                context.setScaUpgradeRequested(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Status is set after writing, so the form reply reaches handleInsertRequired through
     * handleFormEntry.
     */
    void sendInsertErrorPrompt() throws PoiLibFailureException {
        UppMessage message = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormsRequestHelper.FormElement("PROMPTLINE1",
                        FormsRequestHelper.FormIdType.TEXT, String.valueOf(306))), 2);
        context.writeMessage(message);
        status = Status.WAITING_FOR_INSERT_ERROR_PROMPT;
    }

    /**
     * A key error reports the stored message and code; otherwise the event is built from the host
     * response. Both paths finish with the host status, so a host response must exist.
     */
    void sendErrorEventAndFinish() throws PoiLibFailureException {
        setEvent(hasKeyError
                ? new ErrorPoiEvent(errorMessage, errorCode)
                : new ErrorPoiEvent(context.getHostResponseData(), context.getCurrentTransactionLanguage().language));

        finishTransaction(context.getHostResponseData().getStatus());
    }

    void handlePaymentComplete() throws PoiLibFailureException {
        // On UPP 6.80 refunds, the refund path is taken even when the host approved a payment.
        if(isUppFullRefund()) handleRefundComplete();
        else sendPaymentCompleteEvent();
    }

    void sendPaymentCompleteEvent() throws PoiLibFailureException {
        setEvent(new RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
                new FinalPaymentResult(createPaymentData(), context.getHostResponseData(), context.getInteracData(), context.getCurrentTransactionLanguage().language)));
        finishTransaction(context.getHostResponseData().getStatus());
    }

    /**
     * Shows the line display, then asks the device to restore state; that reply is consumed in
     * handleSaveRestoreState.
     */
    private void handleSaveState() throws PoiLibFailureException {
        context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
        status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
        SaveRestoreHelper.sendRestoreState(context);
    }

    protected boolean isUppFullRefund() {
        // True only for a non-RBA device on the UPP 6.80 version the checker detects, and only for
        // a REFUND transaction.
        return !context.isRbaDevice() && UppBugChecker.isUppVersion6_80(context) && opts.getTransactionType() == PaymentTransactionType.REFUND;
    }

    protected void handleBasicDataAvailable() throws PoiLibFailureException {
        // With VAS enabled, the payment start event is deferred until handleVas receives the VAS
        // data.
        if(checkForVas) {
            context.writeMessage(UppMessageId.VAS, UppMessageConstants.READ_VAS_DATA);
            status = Status.WAITING_FOR_VAS_DATA;
        } else {
            sendPaymentStartEvent();
        }
    }
}
