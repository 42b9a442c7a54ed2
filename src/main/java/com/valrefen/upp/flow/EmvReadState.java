/*
 * Runs a chip card read and payment on the device, reacting both to POS requests (payment,
 * continue, DCC rates, authorization, cancel, line item) and to device messages (EMV subcommands,
 * payment-type reply, card status, save/restore replies, form entries). A single Status field
 * records which reply is awaited, and each handler checks it before advancing it. Tags, card data,
 * amount and the DCC choice build up across replies, and createPaymentData merges them for the
 * auth request and final result. The card's outcome is stored as a removal action and carried out
 * when the card leaves the reader. In quick chip mode the auth request goes out before removal,
 * and the flow ends once both the host reply and the removal have arrived; finishTransaction
 * always closes with a soft reset and a move to OnlineDeviceState.
 */
package com.valrefen.upp.flow;

import com.valrefen.logger.LogLevel;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.DeviceBehavior;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.OfflineApprovalRule;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagDebugger;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.dcc.DccUtil;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.InteracHelper;
import com.valrefen.upp.SelectionFormHelper;
import com.valrefen.upp.UppChipTags;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.AmountFormatter;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.CardStatusResponse;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppLocalChipTagConverter;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryHelper;
import com.valrefen.upp.payment.CardRemovalAction;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;
import com.valrefen.upp.payment.EmvStatusMessage;
import com.valrefen.upp.payment.PaymentTypeRequestHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class EmvReadState extends AbstractKeyExchangeState {

    /**
     * Tag ids handed to the debug string builder in setTags, so verbose tag logs leave these tags
     * out.
     */
    private static final int[] DO_NOT_LOG_TAGS = KnownTagIds.getDoNotLogTags();

    /**
     * In quick chip mode, a 'D' confirmation with tag 0x8A holding this text restarts as a payment
     * start instead of becoming a chip decline.
     */
    private static final String TAG_8A_QUICKCHIP = "Z3";

    /**
     * Checked in handleAuthRequest: each of these tags absent from the holder is asked for from
     * the device before the auth request event is raised.
     */
    private static final int[] POTENTIALLY_MISSING_UPP_EMV_TAGS = new int[]{
            0x5F36,
            0x5F20,
            0x9F0B,
            0x9F07,
            0x9F1E,
            0x4F,
            0x5F30
    };

    /**
     * Latest tags from the device; setTags swaps in the holder of each parsed response, and the
     * current holder is also passed into parsePayload.
     */
    private ChipTagHolder tagHolder = new ChipTagHolder(UppChipTags.getInternalOnlyTags());
    /**
     * Who caused the cancel; set by cancelWithCardInserted, read when the device reports error
     * "CAN" and by finishTransaction, where DCC_PROMPT forces the cancelled prompt.
     */
    private CancellationType cancellationSource = CancellationType.USER;

    /**
     * Given to AidSelectionUtility; switching cardType to DEBIT changes the payment type message
     * unless the card data carries its own card type, and it returns null as a Java body for a
     * Unit function.
     */
    private final Function0<Unit> setDebitCardTypeCallback = () -> {
        this.cardType = PoiCardType.DEBIT;
        this.context.getLogger().d("Debit AID: $aid");
        return null;
    };

    /**
     * The quick chip flag picks the start path in handlePaymentRequest and the card source byte
     * used when parsing EMV replies.
     */
    EmvReadState(UppContext context, boolean isQuickChip) {
        super(context);
        this.isQuickChip = isQuickChip;
        isAidReply = false;
    }

    /**
     * Uses the full EMV flow, not quick chip.
     */
    EmvReadState(UppContext context) {
        this(context, false);
    }

    /**
     * Set on CONTINUE_PAYMENT from the modified amount or the options' total, then used for the
     * amount message, the DCC lookup and payment data.
     */
    private BigDecimal paymentAmount;
    /**
     * Credit and debit AIDs offered when an AID list needs a credit/debit choice; null when no
     * choice is shown, which also stops selectAid from resuming the flow.
     */
    CreditDebitAidData creditDebitAidData;
    /**
     * Set when a status reply shows application selection "M" while currentProcessingAid is known;
     * that AID is then handed to the next AID selection.
     */
    boolean isCurrentProcessingAidManuallySelected;
    /**
     * Only set when track 2 data comes with exactly one AID.
     */
    UppAid currentProcessingAid;
    List<UppAid> aids;

    /**
     * Stays INACTIVE until a payment request and returns to it on finish or reset; most handlers
     * act only in a matching status.
     */
    Status status = Status.INACTIVE;

    /**
     * Kept so a reset can replay the same request into PaymentStartState.
     */
    private PosRequestMessage paymentRequest;
    /**
     * Cast from the payment request; later steps read amount, DCC, transaction type and bin map
     * from it, so they rely on a payment request having come first.
     */
    private PaymentOptions opts;
    private PoiCardType cardType = PoiCardType.CREDIT;
    private UppCardData cardData;
    private DccSelectionData dccSelectionData;

    /**
     * Cleared when the device sends track 2 data, after which this read follows the full flow.
     */
    boolean isQuickChip;
    /**
     * Set after a suspend at EMV step "4" is resumed with AID selection reset, and passed on to
     * AID selection handling.
     */
    boolean isAidReply;

    /**
     * Outcome carried out when the card is removed; null means none decided. In the full flow, an
     * authorization arriving after it is set ends with its failure event.
     */
    CardRemovalAction removalAction;

    /**
     * AID picked on the account form, held while the restore-state reply is awaited, then
     * selected.
     */
    UppAid saveRestoreSelectedAid;

    /**
     * Status restored when the device acknowledges a resume with subcommand 9.
     */
    Status resumeStatus;

    /**
     * Routes device messages by id; save/restore replies and form entries act only in the listed
     * statuses, and everything else falls to the log line at the end.
     */
    @Override
    protected void handleDeviceMessage(UppMessage uppMessage) throws PoiLibFailureException {
        switch (uppMessage.getId()) {
            case EMV_MESSAGE:
                handleEmvDeviceMessage(uppMessage.getData());
                return;
            case SET_PAYMENT_REQ:
                handleSetPaymentMessage(uppMessage);
                return;
            case CARD_STATUS:
                handleCardStatusMessage(uppMessage);
                return;
            case SAVE_RESTORE_STATE:
                // Save reply for the intermediate screen: handleSaveState shows the line display
                // and asks for a restore.
                if (status == Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
                    handleSaveState();
                    return;
                }
                // The restore reply that follows handleSaveState needs no action; returning skips
                // the unready log.
                if (status == Status.WAITING_FOR_RESTORE_STATE_RESPONSE) {
                    return;
                }
                // Save finished before account selection, so the credit/debit form can now be
                // shown.
                if (status == Status.WAITING_FOR_SAVE_STATE_RESPONSE_ACCOUNT_SELECTION && creditDebitAidData != null) {
                    showAccountSelection();
                    return;
                }
                // Restore finished after the account choice, so the chosen AID is selected now.
                if (status == Status.WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION) {
                    selectAid(saveRestoreSelectedAid);
                    return;
                }
                break;
            case FORM_ENTRY:
                // Checked before any status test, so a form entry with first byte 0x30 and second
                // byte 0x1B ends the transaction as a user cancel with 3133 whenever host auth has
                // not begun.
                if (!context.hasInitiatedHostAuth() && uppMessage.getFirstByte() == 0x30 && uppMessage.getData().get(1) == 0x1B) {
                    setEvent(new ErrorPoiEvent("UserCancel", 3133, null));
                    finishTransaction();
                    return;
                }
                if (status == Status.WAITING_FOR_ACCOUNT_SELECTION) {
                    handleWaitingForAccountSelection(uppMessage);
                    return;
                }
                break;
        }
        // Reached by every break and by unlisted ids; the message is only logged.
        this.context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s", status.name(), uppMessage.getId().name()));
    }

    /**
     * Selects the AID through the utility; outside the RBA app type, and only after a credit/debit
     * choice, it also resumes the suspended EMV flow and waits for the subcommand 9
     * acknowledgement.
     */
    private void selectAid(UppAid aid) throws PoiLibFailureException {
        AidSelectionUtility.selectAid(context, aid, setDebitCardTypeCallback);

        if (context.getAppType() != ApplicationType.RBA && creditDebitAidData != null) {
            status = Status.WAITING_FOR_RESUME;
            context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.resumeEmvFromSuspend());
        }
    }

    /**
     * Routes POS requests; LINE_ITEM_UPDATED is dropped and unlisted types go to the superclass.
     */
    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case PAYMENT:
                handlePaymentRequest(message);
                return;
            case CONTINUE_PAYMENT:
                handleContinuePayment(message);
                return;
            case DCC_RATES_RESPONSE:
                handleDccRates(message);
                return;
            case AUTHORIZATION:
                handleAuthorization(message);
                return;
            case CANCEL:
                handleCancelRequest(message);
                return;
            case LINE_ITEM:
                handleLineItemRequest(message);
                return;
            case LINE_ITEM_UPDATED:
                return;
            default:
                super.handlePosMessage(message);
        }
    }

    /**
     * Accepted only while INACTIVE. Full flow sends the EMV start; quick chip on an RBA device
     * asks for EMV status; quick chip elsewhere sends nothing. All three then wait for the read.
     */
    private void handlePaymentRequest(PosRequestMessage message) throws PoiLibFailureException {
        if (status != Status.INACTIVE) {
            context.getLogger().d("Got payment request when we shouldn't have!");
            handleUnknownMessageEvent(message);
        } else {
            context.setCardInserted(true);
            paymentRequest = message;
            opts = (PaymentOptions) message.getData();
            if (!isQuickChip) {
                sendEmvStartRequest();
            } else if (context.isRbaDevice()) {
                sendEmvStatusRequest();
            }
            status = Status.WAITING_FOR_READ;
        }
    }

    /**
     * FORCE_POS_TO_CONTINUE only marks the POS continuation wait and keeps an awaited save reply
     * status so that handshake can finish; the amount is left unset then.
     */
    private void handleContinuePayment(PosRequestMessage message) throws PoiLibFailureException {
        ModifiedPaymentData modifiedPaymentData = (ModifiedPaymentData) message.getData();
        if (modifiedPaymentData != null) {
            if (modifiedPaymentData.getDeviceBehavior() == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
                if (status != Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
                    status = Status.WAITING_FOR_POS_CONTINUATION;
                }
                return;
            }

            paymentAmount = modifiedPaymentData.getAmount();
            // A smaller modified amount is only warned about; it is still the amount used.
            if (paymentAmount.compareTo(opts.getTotalAmount()) < 0) {
                context.getLogger().w("Modified payment amount is less than original!");
            }
        } else {
            // No modified data means the original total is charged.
            paymentAmount = opts.getTotalAmount();
        }

        // Quick chip already has card data and tags, so it goes straight to DCC or auth; the full
        // flow still has to send the payment type.
        if (isQuickChip) {
            handleQuickChipContinuePayment();
        } else {
            if (opts.isAttemptDcc()) {
                goToDccState();
            } else {
                sendPaymentTypeMessage();
            }
        }
    }

    /**
     * With DCC and the card still in, the rates lookup waits for removal (handleQuickChipRemoved
     * then calls goToDccState); without DCC the auth request goes out now.
     */
    private void handleQuickChipContinuePayment() {
        if (opts.isAttemptDcc()) {
            if (context.isCardInserted()) {
                status = Status.WAITING_FOR_QUICK_CHIP_REMOVAL_DCC;
            } else {
                goToDccState();
            }
        } else {
            sendAuthRequestEvent(createPaymentData());
        }
    }

    /**
     * A reply in another status is logged but still processed. A DCC cancel ends quick chip at
     * once with 3133, while the full flow cancels on the card and waits for its final reply.
     */
    private void handleDccRates(PosRequestMessage message) throws PoiLibFailureException {
        if (status != Status.WAITING_FOR_DCC_RATES_RESPONSE) {
            context.getLogger().e("Got dcc rates response but was not expecting it!");
        }
        dccSelectionData = (DccSelectionData) message.getData();
        if (dccSelectionData != null && dccSelectionData.getStatus() == DccSelectionStatus.CANCELLED) {
            if (isQuickChip) {
                setEvent(new ErrorPoiEvent(
                        "UserCancel at DCC selection",
                        3133,
                        null));
                finishTransaction();
            } else {
                cancelWithCardInserted(CancellationType.DCC_PROMPT);
            }
            return;
        }

        // Quick chip sends the auth request with the DCC choice folded in by createPaymentData,
        // then shows the authorizing prompt.
        if (isQuickChip) {
            sendAuthRequestEvent(createPaymentData());
            showAuthorizingPrompt();
        } else {
            // Opted-in rates are written to the card first; the payment type message follows when
            // subcommand 9 arrives in WAITING_FOR_DCC_TAG_WRITE. Null data counts as not opted in.
            if (dccSelectionData != null && dccSelectionData.userOptedIn()) {
                sendDccTags();
            } else {
                sendPaymentTypeMessage();
            }
        }
    }

    /**
     * Stores the host reply in the context, where later steps read it. Quick chip ends now if the
     * card is out, else waits for removal. The full flow sends unverified Interac replies to
     * KeyExchangeState, ends with failure if an outcome is already set, or sends host tags to the
     * card and waits for its confirmation.
     */
    private void handleAuthorization(PosRequestMessage message) throws PoiLibFailureException {
        context.setHostResponseData((HostResponseData) message.getData());

        if (isQuickChip) {
            context.setHasInitiatedHostAuth(false);
            if (!context.isCardInserted()) {
                context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
                finishQuickChipFlowAndEnd();
            } else {
                status = Status.WAITING_FOR_CARD_REMOVAL_FINAL;
            }
        } else {
            context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
            if (context.getInteracData().interacMode && !context.getInteracData().verifiedResponse) {
                setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));
                passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VERIFY_TRANSACTION_RESPONSE, context.getHostResponseData()));
            } else if (removalAction != null) {
                sendFailureEventAndEnd();
            } else {
                HostResponseData hostResponseData = context.getHostResponseData();
                ArrayList<ChipTag> hostResponseTags = UppLocalChipTagConverter.parseHostResponseDataTags(context, hostResponseData);
                // With a success action set for refunds, removing the card before the confirmation
                // ends as success; other types leave it null, so removal at this point throws in
                // handleRemovalAction.
                if (PaymentTransactionType.REFUND.equals(opts.getTransactionType())) {
                    removalAction = CardRemovalAction.SUCCESS_ACTION;
                }
                sendAuthResponseMessage(hostResponseTags);
                status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
            }
        }
    }

    /**
     * Cancel is ignored while host auth runs or once the EMV flow is complete; with the card in,
     * the device is told to cancel and its reply awaited; otherwise the superclass handles it.
     */
    private void handleCancelRequest(PosRequestMessage message) throws PoiLibFailureException {
        if (context.hasInitiatedHostAuth()) {
            setEvent(new InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"));
        } else if (status == Status.WAITING_FOR_CARD_REMOVAL_FINAL) {
            setEvent(new InformationalPoiEvent("Ignoring cancel since EMV flow is complete!"));
        } else if (context.isCardInserted()) {
            cancelWithCardInserted(CancellationType.POS);
        } else {
            super.handlePosMessage(message);
        }
    }

    /**
     * Hands the line item to LineDisplayState, which gets this state back; the flag is true when
     * the line item helper is not yet active.
     */
    private void handleLineItemRequest(PosRequestMessage message) {
        setNextState(new LineDisplayState(context,this,!context.getLineItemHelper().isActive()));
        passPosRequestMessageToNextState(message);
    }

    /**
     * The payment-type reply counts only after sendPaymentTypeMessage; the amount then goes out
     * and the card's auth request (subcommand 3) is awaited.
     */
    private void handleSetPaymentMessage(UppMessage uppMessage) throws PoiLibFailureException {
        if (status == Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE) {
            sendAmountMessage(paymentAmount);
            status = Status.WAITING_FOR_AUTH_REQUEST;
        } else {
            context.getLogger().w("Got unexpected upp message when waiting for payment: " + uppMessage.getId());
        }
    }

    /**
     * Only REMOVED is acted on. Quick chip with no outcome yet uses the current status; all other
     * cases carry out the stored outcome.
     */
    private void handleCardStatusMessage(UppMessage uppMessage) throws PoiLibFailureException {
        CardStatusResponse response = new CardStatusResponse(uppMessage);
        context.getLogger().i(response.toString());
        if (response.getStatus() == CardStatusResponse.CardStatus.REMOVED) {
            context.setCardInserted(false);
            if (isQuickChip && removalAction == null) {
                handleQuickChipRemoved();
            } else {
                handleRemovalAction();
            }
        }
    }

    /**
     * Removal in quick chip mode: each awaited step decides what removal means, and an unlisted
     * status only shows the authorizing prompt if host auth is in progress.
     */
    private void handleQuickChipRemoved() throws PoiLibFailureException {
        switch (status) {
            case WAITING_FOR_POS_CONTINUATION:
                showIntermediateScreen();
                break;
            case WAITING_FOR_QUICK_CHIP_REMOVAL_DCC:
                goToDccState();
                break;
            case WAITING_FOR_CARD_REMOVAL_FINAL:
                finishQuickChipFlowAndEnd();
                break;
            case WAITING_FOR_QUICK_CHIP_REMOVAL_CANCEL:
                setEvent(new ErrorPoiEvent(
                        "Cancelled by POS",
                        3137));
                finishTransaction();
                break;
            case WAITING_FOR_READ:
                setEvent(new ErrorPoiEvent(
                        "Card Removed Prematurely",
                        3134));
                finishTransaction();
                break;
            default:
                if (context.hasInitiatedHostAuth()) {
                    showAuthorizingPrompt();
                }
                break;
        }
    }

    /**
     * Line item sales save state first when required (the save reply then shows the line display);
     * otherwise the line display appears only once the card is out. Quick chip with the card out
     * shows a message form; with the card still in nothing is shown.
     */
    private void showIntermediateScreen() throws PoiLibFailureException {
        if (context.isLineItemTransaction()) {
            if (SaveRestoreHelper.requiresSaveRestoreState(context, this)) {
                status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
                SaveRestoreHelper.sendSaveState(context);
            } else if (!context.isCardInserted()) {
                context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
            }
        } else if (isQuickChip && !context.isCardInserted()) {
            UppMessage request = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                    Collections.singletonList(new FormsRequestHelper.FormElement(
                            "PROMPTLINE1",
                            FormsRequestHelper.FormIdType.TEXT,
                            String.valueOf(2))));
            context.writeMessage(request);
        }
    }

    private void showAuthorizingPrompt() throws PoiLibFailureException {
        UppMessage msg = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormsRequestHelper.FormElement(
                        "PROMPTLINE1",
                        FormsRequestHelper.FormIdType.TEXT,
                        String.valueOf(309))));
        context.writeMessage(msg);
    }

    /**
     * Throws when no outcome is set. Removal during WAITING_FOR_AUTH_RESPONSE is ignored so the
     * host reply can still arrive; otherwise the outcome type picks the ending.
     */
    private void handleRemovalAction() throws PoiLibFailureException {
        if (removalAction == null) {
            throw new PoiLibFailureException("Unexpected card removal with no removal action. In state: " + status.name());
        }
        if (status == Status.WAITING_FOR_AUTH_RESPONSE) {
            return;
        }
        switch (removalAction.getType()) {
            case SUCCESSFUL_PAYMENT:
                sendPaymentSuccessEventAndEnd();
                break;
            case RESET_PAYMENT:
                resetToPaymentStartState();
                break;
            case GO_TO_HOST_AUTH:
                // Used for refunds accepted by the chip before any host reply; the payment data
                // goes to HostAuthorizationState as a continue payment.
                passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, createPaymentData()));
                setNextState(new HostAuthorizationState(context, opts.getBinMap()));
                break;
            case ERROR:
                sendFailureEventAndEnd();
                break;
        }
    }

    /**
     * Parses with the quick chip or smart card source byte and the current holder, then acts on
     * the subcommand.
     */
    private void handleEmvDeviceMessage(ImmutableByteBuffer messagePayload) throws PoiLibFailureException {
        EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(context, messagePayload, isQuickChip ? CardSourceByte.QUICK_CHIP : CardSourceByte.SMART_CARD_OR_EMV, tagHolder);

        switch (response.getSubcommand()) {
            case 0:
                context.getLogger().d("Received EMV transaction init response!");
                break;
            case 1:
                handleStatusMessage(messagePayload);
                break;
            case 2:
                handleTrack2EquivalentData(response);
                break;
            case 3:
                handleAuthRequest(response);
                break;
            case 4:
                // Acted on only while the card is in and the chip's final reply is awaited; ends
                // at once with 3134 rather than waiting for removal.
                if (status == Status.WAITING_FOR_CHIP_FINAL_RESPONSE && context.isCardInserted()) {
                    context.getLogger().d("Received Authorization Error Response while waiting for Auth Confirmation");
                    removalAction = CardRemovalAction.transactionFailureAction("Card Removed Prematurely", 3134);
                    sendFailureEventAndEnd();
                }
                break;
            case 5:
                handleAuthConfirmation(response);
                break;
            case 9:
                handleSetTag();
                break;
            case 10:
                // Reply to the extra tags request: the refreshed tags go straight into the auth
                // request.
                setTags(response);
                sendAuthRequestEvent(createPaymentData());
                break;
            case 11:
                // A non-null result from AID selection means the cardholder must choose credit or
                // debit, saving state first when required.
                aids = response.getAids();
                context.getLogger().d("AIDs available: " + (aids != null ? aids.size() : 0));
                status = Status.WAITING_FOR_AID_RESPONSE;
                this.creditDebitAidData = AidSelectionUtility.handleAidSelection(context, aids, true, isAidReply,
                        isCurrentProcessingAidManuallySelected ? this.currentProcessingAid : null, setDebitCardTypeCallback);
                if (this.creditDebitAidData != null) {
                    context.getLogger().i("Displaying Credit/Debit selection for Credit AID: " + this.creditDebitAidData.getCreditAid() + ", and Debit AID: " + this.creditDebitAidData.getDebitAid());
                    if (SaveRestoreHelper.requiresSaveRestoreState(context, this)) {
                        status = Status.WAITING_FOR_SAVE_STATE_RESPONSE_ACCOUNT_SELECTION;
                        SaveRestoreHelper.sendSaveState(context);
                    } else {
                        showAccountSelection();
                    }
                }
                break;
            case 12:
                // The device is ready for the POS to continue the payment.
                status = Status.WAITING_FOR_POS_CONTINUATION;
                break;
            default:
                context.getLogger().i("Got unexpected emv message: " + response.getSubcommand());
        }
    }

    /**
     * Keeps tags and card data; receiving track 2 data in quick chip mode turns quick chip off,
     * logging tag 0x84 as the AID, then raises the payment started event.
     */
    private void handleTrack2EquivalentData(EmvMessageResponse response) throws PoiLibFailureException {
        setTags(response);
        cardData = response.getCardData();
        if (response.getAids().size() == 1) {
            currentProcessingAid = response.getAids().get(0);
        }

        if (isQuickChip) {
            Object[] logData = {response.getTagHolder().get(0x84).getTextValue()};
            context.getLogger().d(String.format("Optimized QuickChip Enabled but AID:%s is not configured to support it.", logData));
            isQuickChip = false;
        }
        sendPaymentStartEvent();
    }

    /**
     * Interac authorizations go to KeyExchangeState for a MAC calculation with this state as its
     * return target; others check the required tags before the auth event.
     */
    private void handleAuthRequest(EmvMessageResponse response) throws PoiLibFailureException {
        setTags(response);
        cardData = response.getCardData();

        PaymentData paymentData = createPaymentData();
        if (context.isInteracAuthorize(paymentData)) {
            InteracHelper.setInfo(context, tagHolder, paymentData);

            setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));
            passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CALCULATE_MAC_FOR_REQUEST, paymentData));
            return;
        }

        // If any of these tags are missing, ask the device for them before sending the auth request.
        List<ChipTag> chipTags = checkForRequiredTags(tagHolder);
        if (chipTags.size() > 0) {
            sendExtraTagsRequest(chipTags);
            status = Status.WAITING_FOR_EXTRA_TAGS;
        } else {
            sendAuthRequestEvent(paymentData);
        }
    }

    /**
     * A host reply that is present but not approved becomes a decline outcome: a pending key error
     * from the superclass supplies message and code, else "HostDecline" 3138, and the key error is
     * then cleared. No host reply or an approval goes to the confirmation code.
     */
    private void handleAuthConfirmation(EmvMessageResponse response) throws PoiLibFailureException {
        setTags(response);

        if (isQuickChip) {
            cardData = response.getCardData();
        }

        if (context.getHostResponseData() != null && !context.getHostResponseData().getStatus().isApproved()) {
            context.setHasInitiatedHostAuth(false);
            removalAction = CardRemovalAction.transactionFailureAction(hasKeyError ? errorMessage : "HostDecline", hasKeyError ? errorCode : 3138);
            context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD);
            clearKeyError();
        } else {
            handleUppConfirmationCode();
        }
    }

    /**
     * Subcommand 9 acknowledges a resume, restoring the saved status, or the DCC tag write, which
     * then lets the payment type go out.
     */
    private void handleSetTag() throws PoiLibFailureException {
        if (status == Status.WAITING_FOR_RESUME) {
            status = resumeStatus;
        } else if (status == Status.WAITING_FOR_DCC_TAG_WRITE) {
            sendPaymentTypeMessage();
        }
    }

    /**
     * Suspended at step "4": resume with AID selection reset and mark an AID replay. Suspended
     * elsewhere: plain resume, except while the account form is up, where selectAid resumes later.
     * Steps "N" or "O" report PIN entry.
     */
    private void handleStatusMessage(ImmutableByteBuffer payload) throws PoiLibFailureException {
        EmvStatusMessage statusMessage = new EmvStatusMessage(payload);

        if (statusMessage.emvFlowSuspended.equals("1") && statusMessage.currentEmvStep.equals("4")) {
            context.getLogger().i("We need to resume the suspend for AID Replay!\n" + statusMessage);
            resumeStatus = status;
            status = Status.WAITING_FOR_RESUME;
            context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.resumeAndResetAidSelection());
            isAidReply = true;
            context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION);
        } else if (statusMessage.emvFlowSuspended.equals("1") && status != Status.WAITING_FOR_ACCOUNT_SELECTION) {
            context.getLogger().i("We need to resume the suspend!\n" + statusMessage);
            resumeStatus = status;
            status = Status.WAITING_FOR_RESUME;
            context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.resumeEmvFromSuspend());
        } else {
            if (currentProcessingAid != null && statusMessage.applicationSelected.equals("M")) {
                isCurrentProcessingAidManuallySelected = true;
            }
            context.getLogger().i("EMV Status!\n" + statusMessage);
            if (statusMessage.currentEmvStep.equals("N") || statusMessage.currentEmvStep.equals("O")) {
                context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_PIN_ENTRY);
            }
        }
    }

    /**
     * Acts on the first character of tag 0x1003; an empty value throws
     * StringIndexOutOfBoundsException, and unknown characters throw with 3130.
     */
    private void handleUppConfirmationCode() throws PoiLibFailureException {
        String responseCode = tagHolder.get(0x1003).getTextValue();
        OfflineApprovalRule offlineApprovalRule = null;
        if (context.getHostResponseData() != null) {
            offlineApprovalRule = context.getHostResponseData().getOfflineApprovalRule();
        }
        // No host reply or no rule means NONE.
        offlineApprovalRule = offlineApprovalRule != null ? offlineApprovalRule : OfflineApprovalRule.NONE;
        switch (responseCode.charAt(0)) {
            case 'A':
            case 'C':
                // Offline host approval is settled by handleChipApproval; any other case counts as
                // accepted.
                if (!handleChipApproval(offlineApprovalRule)) {
                    handleAcceptComplete();
                }
                break;
            case 'D':
                ChipTag quickChipTag = tagHolder.get(0x8A);
                if (isQuickChip && quickChipTag != null && TAG_8A_QUICKCHIP.equals(quickChipTag.getTextValue())) {
                    context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED);
                    sendPaymentStartEvent();
                } else if (!handleChipApproval(offlineApprovalRule)) {
                    sendChipDecline();
                }
                break;
            case 'E':
                handleUppErrorCode();
                break;
            default:
                throw new PoiLibFailureException("Unknown response from device: " + responseCode, 3130);
        }
    }

    /**
     * Applies only when the host status is OFFLINE_APPROVAL and returns true when it decided.
     * Example: card code 'D', offline approval, rule not requiring chip approval, so the sale is
     * accepted despite the chip.
     */
    private boolean handleChipApproval(OfflineApprovalRule offlineApprovalRule) {
        if (context.getHostResponseData() != null && context.getHostResponseData().getStatus() == AuthorizationStatus.OFFLINE_APPROVAL) {
            context.getLogger().d("OfflineApprovalRule: " + offlineApprovalRule);
            if (offlineApprovalRule.requiresChipApproval()) {
                sendChipDecline();
            } else {
                handleAcceptComplete();
            }
            return true;
        }
        return false;
    }

    /**
     * Marks host auth over and sets a 3126 decline outcome that carries the payment data, shown to
     * the cardholder as remove card.
     */
    private void sendChipDecline() {
        context.setHasInitiatedHostAuth(false);
        removalAction = CardRemovalAction.transactionFailureAction(
                "ChipDecline",
                3126,
                createPaymentData());
        context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD);
    }

    /**
     * Reads error tag 0x1010, shows cancelled or declined progress, then sets the outcome; CNSUP
     * sets brand-not-present fallback and resets, so PaymentStartState replays the request after
     * removal.
     */
    private void handleUppErrorCode() {
        String errorCode = tagHolder.get(0x1010).getTextValue();
        if ("CAN".equals(errorCode)) {
            context.updateProgress(PoiDeviceProgressMessage.CANCELLED_REMOVE_CARD);
        } else {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD);
        }
        switch (errorCode) {
            case "CDIV":
            case "CDIVN":
                removalAction = CardRemovalAction.transactionFailureAction("Invalid Card Data", 3127);
                break;
            case "CNSUP":
                context.setFallbackMode(FallbackMode.BrandNotPresent);
                removalAction = CardRemovalAction.RESET_PAYMENT_ACTION;
                break;
            case "CRPRE":
                removalAction = CardRemovalAction.transactionFailureAction("Card Removed Prematurely", 3134);
                break;
            case "CAN":
                setCancelCardRemovalAction();
                break;
            default:
                context.getLogger().e("Payment transaction failed with errorCode: " + errorCode);
                String errorMessage = UppChipTags.getErrorCodeDescription(errorCode);
                context.getLogger().e(errorMessage);
                removalAction = CardRemovalAction.transactionFailureAction(errorMessage, 3130);
                break;
        }
    }

    /**
     * Maps the cancel source to the outcome used when the device confirms the cancel; USER and
     * DCC_PROMPT both give 3133 with different messages.
     */
    private void setCancelCardRemovalAction() {
        switch (cancellationSource) {
            case POS:
                removalAction = CardRemovalAction.transactionFailureAction("Cancelled by POS", 3137);
                break;
            case DCC_PROMPT:
                removalAction = CardRemovalAction.transactionFailureAction("UserCancel at DCC selection", 3133);
                break;
            case USER:
                removalAction = CardRemovalAction.transactionFailureAction("UserCancel", 3133);
                break;
            case CREDIT_DEBIT_SELECTION:
                removalAction = CardRemovalAction.transactionFailureAction("Failed to read credit/debit selection request!", 3130);
            default:
        }
    }

    /**
     * Sends the cancel to the device. Quick chip waits for removal, which always ends with 3137;
     * the full flow waits for the chip's reply, whose "CAN" code picks the outcome from the source
     * stored here.
     */
    private void cancelWithCardInserted(CancellationType cancellationSource) throws PoiLibFailureException {
        sendCancelMessage();
        this.cancellationSource = cancellationSource;
        if (isQuickChip) {
            status = Status.WAITING_FOR_QUICK_CHIP_REMOVAL_CANCEL;
        } else {
            status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
        }
    }

    /**
     * Parses tag 0x9F42 as decimal, so "0124" gives 124; an absent or unparsable tag sends a null
     * currency. The lookup goes to DccState, which returns to this state, and the status lets
     * handleDccRates accept the reply.
     */
    private void goToDccState() {
        DccState dccState = new DccState(context, this);
        Integer currencyCode = null;
        try {
            ChipTag applicationCurrencyCode = tagHolder.get(0x9F42);
            if (applicationCurrencyCode != null) {
                currencyCode = Integer.parseInt(applicationCurrencyCode.getTextValue());
            }
        } catch (NumberFormatException nfe) {
            context.getLogger().i("NumberFormatException encountered when attempting to parse chip tag 0x9F42 for Application Currency Code: " + tagHolder.get(0x9F42).getTextValue());
        }
        passPosRequestMessageToNextState(new PosRequestMessage(
                PosRequestMessageType.DCC_RATES_REQUEST,
                new DccRatesLookupEvent(cardData.bin(), paymentAmount, cardData.cardType(),
                        cardData.encryptedTrack2(), cardData.entryMode(), currencyCode, false)));
        setNextState(dccState);
        status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
    }

    /**
     * Raises the payment started event, waits for the POS to continue and shows the intermediate
     * screen.
     */
    private void sendPaymentStartEvent() throws PoiLibFailureException {
        setEvent(new PaymentStartedEvent(cardData));
        status = Status.WAITING_FOR_POS_CONTINUATION;
        showIntermediateScreen();
    }

    /**
     * Marking host auth as started makes later cancels ignored and skips the form entry cancel
     * check.
     */
    private void sendAuthRequestEvent(PaymentData paymentData) {
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);
        paymentData.setScaUpgrade(context.isScaUpgradeRequested());
        setEvent(new AuthRequestEvent(paymentData));
        context.setHasInitiatedHostAuth(true);
        status = Status.WAITING_FOR_AUTH_RESPONSE;
    }

    /**
     * A refund with no host reply yet goes to host authorization on removal; otherwise the sale
     * succeeded. Both wait for the card to be removed.
     */
    private void handleAcceptComplete() {
        if (context.getHostResponseData() == null && PaymentTransactionType.REFUND.equals(opts.getTransactionType())) {
            removalAction = CardRemovalAction.GO_TO_HOST_AUTH;
            context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED);
        } else {
            context.setHasInitiatedHostAuth(false);
            removalAction = CardRemovalAction.SUCCESS_ACTION;
            context.updateProgress(PoiDeviceProgressMessage.APPROVED_REMOVE_CARD);
        }
        status = Status.WAITING_FOR_CARD_REMOVAL_FINAL;
    }

    /**
     * Needs removalAction set, as it builds the error event from it.
     */
    private void sendFailureEventAndEnd() throws PoiLibFailureException {
        context.updateProgress(PoiDeviceProgressMessage.DECLINED);
        setEvent(removalAction.toErrorEvent(context.getHostResponseData(), context.getInteracData(), context.getCurrentTransactionLanguage().language));
        finishTransaction();
    }

    private void sendPaymentSuccessEventAndEnd() throws PoiLibFailureException {
        context.updateProgress(PoiDeviceProgressMessage.APPROVED);
        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, new FinalPaymentResult(createPaymentData(), context.getHostResponseData(), context.getInteracData(), context.getCurrentTransactionLanguage().language)));
        finishTransaction();
    }

    /**
     * Needs the host reply stored by handleAuthorization.
     */
    private void finishQuickChipFlowAndEnd() throws PoiLibFailureException {
        HostResponseData hostResponse = context.getHostResponseData();
        if (!hostResponse.getStatus().isApproved()) {
            setEvent(new ErrorPoiEvent(hostResponse, context.getCurrentTransactionLanguage().language));
            finishTransaction();
        } else {
            sendPaymentSuccessEventAndEnd();
        }
    }

    /**
     * Combines the current card data, POS tags, amount and PIN block from tags, with zero cashback
     * and no fallback; DCC data is added when a choice was made.
     */
    private PaymentData createPaymentData() {
        UppPinData pinData = UppPinData.getFromTagsIfExists(tagHolder);
        PaymentData paymentData = new PaymentData(cardData, tagHolder.getPosTags(), paymentAmount, BigDecimal.ZERO, FallbackMode.NoFallback, opts.getTransactionType(), pinData);
        if (dccSelectionData != null) {
            dccSelectionData.addToPaymentDataIfNeeded(paymentData);
        }
        return paymentData;
    }

    /**
     * Clears the status before handing the original request to a new PaymentStartState.
     */
    private void resetToPaymentStartState() {
        status = Status.INACTIVE;
        setNextState(new PaymentStartState(context));
        passPosRequestMessageToNextState(paymentRequest);
    }

    /**
     * Ends the read: clears status, picks the next state and always finishes with a soft reset
     * that keeps the screen.
     */
    private void finishTransaction() throws PoiLibFailureException {
        status = Status.INACTIVE;
        UppMessage endMessage = null;
        // The end prompt is chosen here on an error outcome, without a host reply, or when the
        // multi-sensory form is not shown; otherwise that form already covers the screen.
        if ((removalAction != null && CardRemovalAction.RemovalActionType.ERROR == removalAction.getType())
                || context.getHostResponseData() == null
                || !MultiSensoryHelper.displayMultiSensoryTimeForm(context, opts.getBinMap(), cardData, context.getHostResponseData().getStatus())) {
            // Quick chip without a host reply or any DCC cancel shows the cancelled prompt; quick
            // chip with a reply shows the end prompt for its status; the full flow shows none.
            if ((isQuickChip && context.getHostResponseData() == null) || cancellationSource == CancellationType.DCC_PROMPT) {
                endMessage = FormsRequestHelper.showCancelledPrompt(context);
            } else if (isQuickChip) {
                endMessage = FormsRequestHelper.showTransactionEndPrompt(context, context.getHostResponseData().getStatus());
            }
            if (endMessage != null) {
                context.writeMessage(endMessage);
            }
            // The flag is true only when no prompt was shown and this is not a line item sale.
            setNextState(new OnlineDeviceState(context, endMessage == null && !context.isLineItemTransaction()));
        } else {
            setNextState(new OnlineDeviceState(context, true));
        }
        context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
    }

    private void sendEmvStartRequest() throws PoiLibFailureException {
        byte[] payload = EmvMessageRequestHelper.createStartMessagePayload(context.getAppType());
        context.writeMessage(UppMessageId.EMV_MESSAGE, payload);
    }

    private void sendEmvStatusRequest() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createStatusMessagePayload());
    }

    private void sendExtraTagsRequest(Iterable<ChipTag> tags) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createExtraTagsPayload(tags));
    }

    private void sendAuthResponseMessage(Iterable<ChipTag> authResponseTags) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createAuthResponsePayload(authResponseTags));
    }

    /**
     * Card data's own type wins over the callback's choice; the payload carries the original
     * total, while the modified amount follows in sendAmountMessage.
     */
    private void sendPaymentTypeMessage() throws PoiLibFailureException {
        if (cardData != null && cardData.cardType() != null) {
            cardType = cardData.cardType();
        }
        byte[] payload = PaymentTypeRequestHelper.createPayload(cardType, opts.getTotalAmount());
        context.writeMessage(UppMessageId.SET_PAYMENT_REQ, payload);
        status = Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE;
    }

    /**
     * Formatted text is encoded in the UPP charset.
     */
    private void sendAmountMessage(BigDecimal amount) throws PoiLibFailureException {
        String formattedAmount = AmountFormatter.formatAmount(amount);
        context.writeMessage(UppMessageId.AMOUNT, formattedAmount.getBytes(UppConstants.UPP_CHARSET));
    }

    /**
     * Replaces the holder rather than merging, so later reads see only the tags of the newest
     * response.
     */
    private void setTags(EmvMessageResponse emvMessageResponse) {
        tagHolder = emvMessageResponse.getTagHolder();
        if (context.getLogger().willLog(LogLevel.VERBOSE)) {
            context.getLogger().v(ChipTagDebugger.getDebugString(tagHolder.getPosTags(), DO_NOT_LOG_TAGS));
        }
    }

    /**
     * Writes the DCC rate tags to the card and waits for the subcommand 9 acknowledgement.
     */
    private void sendDccTags() throws PoiLibFailureException {
        byte[] message = EmvMessageRequestHelper.createSetTagsPayload(DccUtil.getDccTags(dccSelectionData.getRates()));
        context.writeMessage(UppMessageId.EMV_MESSAGE, message);
        status = Status.WAITING_FOR_DCC_TAG_WRITE;
    }

    /**
     * Example: a holder missing 0x5F20 and 0x4F yields two empty ASCII tags in array order; with
     * all present the list is empty and the auth event goes out directly.
     */
    private static List<ChipTag> checkForRequiredTags(ChipTagHolder tagHolder) {
        List<ChipTag> chipTags = new ArrayList<>();
        for (int tag : POTENTIALLY_MISSING_UPP_EMV_TAGS) {
            if (tagHolder.get(tag) == null) {
                chipTags.add(ChipTag.createAscii(tag, ""));
            }
        }
        return chipTags;
    }

    /**
     * Status is set before the form is written so the FORM_ENTRY reply is routed to
     * handleWaitingForAccountSelection.
     */
    private void showAccountSelection() throws PoiLibFailureException {
        status = Status.WAITING_FOR_ACCOUNT_SELECTION;
        context.writeMessage(FormsRequestHelper.showDebitCreditSelect(opts, context.isLineItemTransaction()));
        context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION);
    }

    /**
     * A form error cancels as CREDIT_DEBIT_SELECTION (3130 once the device confirms), a cancel
     * counts as USER, and a choice selects the matching AID, after a state restore when one is
     * required.
     */
    private void handleWaitingForAccountSelection(UppMessage uppMessage) throws PoiLibFailureException {
        SelectionFormHelper.handleAccountSelectionResponse(uppMessage, new SelectionFormHelper.SelectionFormCallback<PoiCardType>() {

            @Override
            public void onError(String errMessage, int errCode) throws PoiLibFailureException {
                cancelWithCardInserted(CancellationType.CREDIT_DEBIT_SELECTION);
            }

            @Override
            public void onSelection(PoiCardType selection) throws PoiLibFailureException {
                switch (selection) {
                    case CREDIT:
                        context.getLogger().d("Credit EMV transaction");
                        if (SaveRestoreHelper.requiresSaveRestoreState(context, EmvReadState.this)) {
                            saveRestoreSelectedAid = creditDebitAidData.getCreditAid();
                            status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION;
                            SaveRestoreHelper.sendRestoreState(context);
                        } else {
                            selectAid(creditDebitAidData.getCreditAid());
                        }
                        break;
                    case DEBIT:
                        context.getLogger().d("Debit EMV transaction");
                        if (SaveRestoreHelper.requiresSaveRestoreState(context, EmvReadState.this)) {
                            saveRestoreSelectedAid = creditDebitAidData.getDebitAid();
                            status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION;
                            SaveRestoreHelper.sendRestoreState(context);
                        } else {
                            selectAid(creditDebitAidData.getDebitAid());
                        }
                        break;
                }
            }

            @Override
            public void onCancelled() throws PoiLibFailureException {
                cancelWithCardInserted(CancellationType.USER);
            }
        });
    }

    /**
     * After the save reply, shows the line display and requests a restore, whose reply is then
     * ignored.
     */
    private void handleSaveState() throws PoiLibFailureException {
        context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
        status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
        SaveRestoreHelper.sendRestoreState(context);
    }

    /**
     * Each value names the reply awaited; handlers check it so late or repeated messages fall
     * through to logging.
     */
    enum Status {
        INACTIVE,
        WAITING_FOR_READ,
        WAITING_FOR_POS_CONTINUATION,
        WAITING_FOR_DCC_RATES_RESPONSE,
        WAITING_FOR_PAYMENT_TYPE_MESSAGE,
        WAITING_FOR_AUTH_REQUEST,
        WAITING_FOR_AUTH_RESPONSE,
        WAITING_FOR_CHIP_FINAL_RESPONSE,
        WAITING_FOR_AID_RESPONSE,
        WAITING_FOR_QUICK_CHIP_REMOVAL_DCC,
        WAITING_FOR_QUICK_CHIP_REMOVAL_CANCEL,
        WAITING_FOR_CARD_REMOVAL_FINAL,
        WAITING_FOR_EXTRA_TAGS,
        WAITING_FOR_DCC_TAG_WRITE,
        WAITING_FOR_RESUME,
        WAITING_FOR_SAVE_STATE_RESPONSE,
        WAITING_FOR_RESTORE_STATE_RESPONSE,
        WAITING_FOR_ACCOUNT_SELECTION,
        WAITING_FOR_SAVE_STATE_RESPONSE_ACCOUNT_SELECTION,
        WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION
    }

    /**
     * Source of a cancel, used to pick the outcome message and code and the end prompt.
     */
    enum CancellationType {
        DCC_PROMPT,
        USER,
        POS,
        CREDIT_DEBIT_SELECTION
    }
}
