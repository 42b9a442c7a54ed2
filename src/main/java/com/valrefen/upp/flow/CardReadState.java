/*
 * Runs the card-read phase of a device transaction and routes each outcome to the next device
 * state. A PAYMENT request writes reader configuration and waits for its acknowledgement. The card
 * read request follows, and the `status` field then decides how each later device message is
 * handled. A chip or contactless read hands off to an EMV state. A swipe or manual entry is parsed
 * here and may go through debit/credit or EBT selection and PIN entry before a PaymentStartedEvent
 * is raised. The state then waits for CONTINUE_PAYMENT from the POS, runs the optional DCC and
 * confirm-amount steps, and passes the payment to HostAuthorizationState. Non-payment card reads
 * and VAS reads share the same handlers, and errors end in a soft reset and a move to
 * OnlineDeviceState.
 */
package com.valrefen.upp.flow;

import com.valrefen.binmap.BinMap;
import com.valrefen.binmap.BinMapping;
import com.valrefen.logger.LogLevel;
import com.valrefen.poilib.BasicRawCardData;
import com.valrefen.poilib.CardHelper;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.PosFlowPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.vas.VasData;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.SelectionFormHelper;
import com.valrefen.upp.UppBugChecker;
import com.valrefen.upp.UppChipTags;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.AmountFormatter;
import com.valrefen.upp.card.CardReadMetadata;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.CardStatusResponse;
import com.valrefen.upp.card.DynamicManualEntryCode;
import com.valrefen.upp.card.DynamicManualEntryRequest;
import com.valrefen.upp.card.Extensions;
import com.valrefen.upp.card.OnGuardCardData;
import com.valrefen.upp.card.ReadExitTypeByte;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.card.UppRawCardData;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;
import com.valrefen.upp.vas.UppVasMode;
import com.valrefen.upp.vas.UppVasStatus;
import com.valrefen.upp.vas.VasDataHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Shows the "please insert/tap/swipe" screen until we get the
 * {@link UppCardData} that we want. We can then move to the {@link EmvReadState}
 * if necessary.
 */
public class CardReadState extends AbstractUppDeviceState {

    /**
     * Number of leading bytes in a card read payload: the read exit type byte and the card source
     * byte. parseCardReadMetadata consumes them, and resetScannerWithoutCardMetadataBytes skips
     * exactly this many to reach the card data.
     */
    private static final int CARD_READ_METADATA_LENGTH = 2;
    /**
     * Service code passed to requestPin for PIN prompts raised after a swipe, a debit selection or
     * an EBT decision, where no service code from a chip is used.
     */
    public static final String EMPTY_SERVICE_CODE = "000";

    /**
     * Options from the PAYMENT request. nonpaymentCardRead sets this to null, so the many
     * `paymentOpts != null` checks below keep payment-only paths such as the amount display and
     * the debit prompt out of plain card reads.
     */
    private PaymentOptions paymentOpts;
    /**
     * Taken from the payment options or from a CARD_READ request, so it can be null. The VAS paths
     * read the merchant list from it.
     */
    private CardReadOptions cardReadOptions;
    /**
     * Card data parsed from a swipe or manual entry. requestPin and the CREDIT selection build
     * UppCardData from it, and the DCC check reads its first six PAN digits.
     */
    private OnGuardCardData onGuardCardData;
    /**
     * Starts as CREDIT from the constructor. It is then overridden by a forced card type, by gift
     * card detection or by the user's account or EBT choice, and it decides whether confirm amount
     * applies.
     */
    private PoiCardType cardType;
    /**
     * The original PAYMENT message, kept so it can be forwarded to EmvReadState, the contactless
     * read states or PaymentStartState when the flow moves on.
     */
    private PosRequestMessage paymentRequest;
    /**
     * Built when the POS continues the payment, or early for an unencrypted gift card. DCC and
     * confirm amount add to or read this instance before it goes to host authorization.
     */
    private PaymentData paymentData;
    /**
     * Source of the last card read. handleCardRead replaces a missing value with INVALID, so
     * switches on this field never see null. handleAfterErrorPrompt uses it to decide how to
     * retry.
     */
    private CardSourceByte cardSourceByte;
    private BinMap binMap;
    /**
     * Stays null until a PIN entry response with error code 0 arrives. It is then copied into
     * every PaymentData built afterwards.
     */
    private UppPinData pinData;
    /**
     * True only for a non-payment card read. Card data then finishes the request with a CARD_DATA
     * result instead of starting a payment.
     */
    private boolean isRawCardRead;
    private UppCardData cardData;
    /**
     * Set when the POS sends VAS_SETUP. From then on, cancellation and error exits disable VAS
     * first and finish only after the device responds.
     */
    private boolean isVasRead;
    /**
     * Set when CANCEL arrives during a VAS read. The response to the VAS disable command then
     * replays the cancel to the base handler instead of finishing here.
     */
    private boolean pendingVasCancel;
    /**
     * Holds the showCancel choice of an exit that had to disable VAS first.
     * finishAndGoToOnlineState gets it once the disable is acknowledged.
     */
    private boolean showVasCancel;

    /** The mode to use when switching on VAS. For more info, see {@link UppVasMode}. */
    private UppVasMode vasMode;

    /** Used to determine if we should check for VAS data after EMV read. */
    private boolean checkForVasAfterEmv;

    /**
     * Sub-state of this device state. handleDeviceMessage switches on it to decide which handler
     * gets each device message. Every handler that sends a request to the device sets the value
     * that matches the response it expects.
     */
    protected enum Status {
        /** We are not currently on this state. */
        INACTIVE,

        /** We sent a card read state, and are still on the CardReadState. */
        WAITING_FOR_READ,

        /** Waiting for a DCC rates response. */
        WAITING_FOR_DCC_RATES_RESPONSE,

        /** A payment has started. We are waiting for the continue call from the POS. */
        WAITING_FOR_POS_CONTINUATION,

        /** We got a card from a bad read, and we are waiting for them to remove the card. */
        WAITING_FOR_CARD_REMOVAL,

        /** We sent an account select, and we are waiting for the response. */
        WAITING_FOR_ACCOUNT_SELECTION,

        /** We sent an EBT select, and we are waiting for the response. */
        WAITING_FOR_EBT_SELECTION,

        /** We sent a pin entry, and we are waiting for the response. */
        WAITING_FOR_PIN_ENTRY,

        /** We are waiting for confirm amount permission to continue. */
        WAITING_FOR_CONFIRM_AMOUNT,
        /**
         * Waiting for the acknowledgement of a display-enter-card config write. It is handled the
         * same way as WAITING_FOR_CLESS_EMV_CONFIG and WAITING_FOR_RFID.
         */
        WAITING_FOR_CONFIG_WRITE,

        /** We are waiting for the user to dismiss the error prompt, to continue. */
        WAITING_FOR_ERROR_PROMPT,

        /** We are waiting for the CLESS_EMV config to be sent. */
        WAITING_FOR_CLESS_EMV_CONFIG,

        /**
         * VAS data was requested after a good VAS status. Only a VAS message is processed here,
         * and card read echoes are just logged.
         */
        WAITING_FOR_VAS_DATA,
        /**
         * RBA forced-RFID read: waiting for the contactless mode config write to be acknowledged
         * before the read request is sent.
         */
        WAITING_FOR_RFID,
        /**
         * RBA only: VAS data was not available. The next card read message triggers a soft reset
         * and a fresh VAS setup.
         */
        WAITING_FOR_RBA_VAS_DATA_NOT_AVAIL_COUPON_READ,
        /**
         * The VAS disable command was sent. The next device message either replays a pending
         * cancel or finishes with the stored showVasCancel.
         */
        WAITING_FOR_VAS_DISABLE,
        /**
         * Set while VasConfigState is the next state and performs the VAS configuration.
         */
        WAITING_FOR_VAS_SETUP;

    }

    /**
     * One callback shared by the debit/credit and EBT selection handlers. Every branch that
     * continues sets cardType to the chosen value before moving on.
     */
    private final SelectionFormHelper.SelectionFormCallback<PoiCardType> accountSelectionFormCallback =
            new SelectionFormHelper.SelectionFormCallback<PoiCardType>() {
                @Override
                public void onError(String message, int errorCode) throws PoiLibFailureException {
                    exitWithError(message, errorCode);
                }

                // DEBIT and both EBT choices go through PIN entry, and CREDIT goes straight to the
                // payment-started step.
                @Override
                public void onSelection(PoiCardType selection) throws PoiLibFailureException {
                    //this is for MSR swipes only
                    switch (selection) {
                        case DEBIT:
                            context.getLogger().d("Debit MSR transaction");
                            cardType = selection;
                            requestPin(EMPTY_SERVICE_CODE, cardType);
                            return;
                        case CREDIT:
                            context.getLogger().d("Credit MSR transaction");
                            cardType = selection;
                            // CREDIT skips requestPin, which would otherwise build the card data,
                            // so it is built here before resuming.
                            cardData = new UppCardData(onGuardCardData, cardSourceByte, cardType);
                            resumeTransaction();
                            return;
                        case EBT_CASH:
                            context.getLogger().d("EBT Cash transaction");
                            cardType = selection;
                            requestPin(EMPTY_SERVICE_CODE, cardType);
                            return;
                        case EBT_FOOD:
                            context.getLogger().d("EBT Food transaction");
                            cardType = selection;
                            requestPin(EMPTY_SERVICE_CODE, cardType);
                            return;
                        // Any other selection sends nothing and leaves the status unchanged, so
                        // the state keeps waiting on the selection form.
                        default: break;
                    }
                }

                @Override
                public void onCancelled() throws PoiLibFailureException {
                    exitWithError("User requested cancellation at credit/debit selection!", 3133);
                }
            };
    /**
     * Package-visible so code in this package can inspect or set the sub-state. Every finishing
     * path resets it to INACTIVE.
     */
    Status status = Status.INACTIVE;

    /**
     * Defaults the card type to CREDIT, so an encrypted swipe with no forced type, no gift BIN and
     * no debit prompt is sent as credit.
     */
    CardReadState(UppContext context) {
        super(context);
        cardType = PoiCardType.CREDIT;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        //no matter what part of this state machine we are in, this we will want to handle alone
        if (message.getId() == UppMessageId.EMV_MESSAGE) {
            handleEmvMessage(message.getData());
            return;
        }

        // Any status without a case that returns falls through to the log line at the end,
        // including INACTIVE and messages a status doesn't expect.
        switch(status) {
            case INACTIVE:
                break;
            case WAITING_FOR_READ:
                handleWaitingForCardRead(message);
                return;
            case WAITING_FOR_CARD_REMOVAL:
                handleWaitingForCardRemoval(message);
                return;
            case WAITING_FOR_ACCOUNT_SELECTION:
                handleWaitingForAccountSelection(message);
                return;
            case WAITING_FOR_EBT_SELECTION:
                handleWaitingForEbtSelection(message);
                return;
            case WAITING_FOR_PIN_ENTRY:
                handleWaitingForPinEntry(message);
                return;
            case WAITING_FOR_ERROR_PROMPT:
                handleAfterErrorPrompt();
                return;
            case WAITING_FOR_VAS_DATA:
                // A card read message that arrives while VAS data is awaited is only logged with
                // its payload. Any other message goes to readVasData, which acts only on VAS
                // messages.
                if (message.getId() == getCardReadId()) {
                    final String data =
                            message.getData().parseAsString(UppConstants.UPP_CHARSET);
                    context.getLogger().log(LogLevel.DEBUG, Collections.singletonList("RX"),
                            String.format("(%s) [STX]%s%s[ETX]",
                                    getCardReadId().name(), getCardReadId().toString(), data));
                } else {
                    readVasData(message);
                }
                return;
            case WAITING_FOR_VAS_DISABLE:
                //if we canceled while waiting for vas
                if (pendingVasCancel) {
                    // The cancel is replayed to the base class handler because this class's own
                    // CANCEL handling would disable VAS again.
                    super.handlePosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));
                } else {
                    finishAndGoToOnlineState(showVasCancel);
                }
                return;
            case WAITING_FOR_RBA_VAS_DATA_NOT_AVAIL_COUPON_READ:
                if (message.getId() == getCardReadId()) {
                    // The soft reset cancels the pending read but keeps the screen, and then VAS
                    // setup restarts from scratch.
                    context.writeMessage(UppMessageId.SOFT_RESET,
                            UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
                    setupVas();
                    return;
                }
                break; //for logging
            case WAITING_FOR_CLESS_EMV_CONFIG:
            case WAITING_FOR_RFID:
            case WAITING_FOR_CONFIG_WRITE:
                // All three config-related statuses finish the same way when the write is
                // acknowledged: handleWaitingForConfigWrite starts either the VAS setup or the
                // card read request.
                if (message.getId() == UppMessageId.CONFIG_WRITE) {
                    handleWaitingForConfigWrite();
                    return;
                } else if (message.getId() == UppMessageId.FORM_ENTRY) {
                    //trying to avoid client timeout being sent here during config write
                    return;
                }
                break; //for logging
            case WAITING_FOR_POS_CONTINUATION:
                //form entry with status byte '0' followed by ESC means the cancel button was pressed
                if (message.getId() == UppMessageId.FORM_ENTRY &&
                        message.getFirstByte() == '0' && message.getData().get(1) == '\u001B') {
                    exitWithError("UserCancel", 3133);
                    return;
                }
                break; //for logging
            case WAITING_FOR_CONFIRM_AMOUNT:
                handleWaitingForConfirmAmount(message);
                return;
            default: break; //we should never get here without a defined status.
        }
        // Reached for INACTIVE and for any message a status did not handle. The message is logged
        // and otherwise ignored.
        context.getLogger().i(String.format(
                "Received device message in unready status: %s. UppMessageId: %s",
                status.name(), message.getId().name()));
    }

    /**
     * Handles EMV messages that arrive during this state by parsing them with the internal-only
     * chip tags. Only subcommands 11 and 12 are recognised, and any other subcommand is just
     * logged.
     */
    private void handleEmvMessage(ImmutableByteBuffer buffer)
            throws PoiLibFailureException {
        final EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(
                context, buffer, CardSourceByte.SMART_CARD_OR_EMV,
                new ChipTagHolder(UppChipTags.getInternalOnlyTags()));

        switch (response.getSubcommand()) {
            case 12:
                context.getLogger().d("Received AID_SELECTION_REQUEST.");
                break;
            case 11:
                // For subcommand 11, a non-empty AID list goes to AidSelectionUtility. A null or
                // empty list is answered with an empty AID selection message, so the choice is
                // made on the terminal.
                final List<UppAid> aids = response.getAids();
                if (aids != null && !aids.isEmpty()) {
                    AidSelectionUtility.handleAidSelection(context, aids,
                            false, false, null, null);
                } else {
                    // No AIDs to choose from, let the terminal prompt instead
                    context.getLogger().d("Selected AID failed, prompting on terminal.");
                    context.writeMessage(EmvMessageRequestHelper.createAidSelectionMessage(
                            new ArrayList<UppAid>()));
                }
                break;
            default:
                context.getLogger().d(
                        "Invalid emv message encountered while processing " +
                                "contactless AID selection, EMVResponseSubcommand code: " +
                                response.getSubcommand());
        }
    }

    /**
     * Dispatches POS requests. Only CANCEL and the cases not listed here reach the base class
     * handler.
     */
    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch(message.getType()) {
            case PAYMENT:
                handlePaymentRequest(message);
                break;
            case CONTINUE_PAYMENT:
                handleContinuePaymentRequest(message);
                return;
            case DCC_RATES_RESPONSE:
                handleDccRates(message);
                return;
            case CARD_READ:
                handleCardReadRequest(message);
                return;
            case LINE_ITEM:
                //the line item will be received and parsed by the following LineDisplayState
                setNextState(new LineDisplayState(context, this));
                passPosRequestMessageToNextState(message);
                return;
            case VAS_SETUP:
                // From here on, cancellation and errors disable VAS before finishing. In VAS_ONLY
                // mode a fixed amount "100" is written before the read request.
                isVasRead = true;
                if (vasMode == UppVasMode.VAS_ONLY) {
                    context.writeMessage(UppMessageId.AMOUNT, "100".getBytes());
                }
                // Start Vas Read request
                sendReadRequest();
            // VAS_SETUP falls into this case, so the method returns right after the read request
            // has been sent.
            case LINE_ITEM_UPDATED:
                // line item updates are ignored here
                return;
            case CANCEL:
                // Ensure VAS is disabled on cancellation
                if (isVasRead) {
                    disableVas();
                    pendingVasCancel = true;
                } else {
                    // Otherwise send cancel up the chain
                    super.handlePosMessage(message);
                }
                break;
            default:
                super.handlePosMessage(message);
                break;
        }
    }

    /**
     * Starts a payment. A second PAYMENT while the status is not INACTIVE only raises an
     * informational event, so the running payment is not restarted.
     */
    private void handlePaymentRequest(PosRequestMessage message) throws PoiLibFailureException {
        if (status != CardReadState.Status.INACTIVE) {
            setEvent(new InformationalPoiEvent(
                    "Ignored payment request: Already in the middle of payment!"));
            return;
        }

        paymentOpts = ((PaymentOptions) message.getData());
        cardReadOptions = paymentOpts.getCardReadOptions();
        binMap = paymentOpts.getBinMap();

        if (paymentOpts.getForceCardType() != null) {
            cardType = paymentOpts.getForceCardType();
        }
        paymentRequest = message;

        // Forced swipe limits the enabled readers before the read request is built, so the readers
        // string reflects it.
        if (paymentOpts.isForceSwipe()) {
            context.enableSwipeOnly();
        }

        // The display-enter-card value is the context's configured value when manual entry is
        // shown, and "0" when it is not.
        String displayEnterCardCommand = context.isShowManualEntry() ?
                Integer.toString(context.getDisplayEnterCardValue()) : "0";
        ConfigElementRequest displayEnterCard = new ConfigElementRequest(
                KnownConfigId.DISPLAY_ENTER_CARD, displayEnterCardCommand);
        // RBA devices with contactless enabled also get a CONTACTLESS_MODE value of 9 in the same
        // config write. Other devices only get the display setting.
        if (context.getEnabledReaders().contains(UppCardReaders.CLESS) &&
                context.getAppType() == ApplicationType.RBA) {
            String emvClessCommand = Integer.toString(9);
            ConfigElementRequest emvClessConfig = new ConfigElementRequest(
                    KnownConfigId.CONTACTLESS_MODE, emvClessCommand);
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(
                    emvClessConfig, displayEnterCard));
        } else {
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(
                    displayEnterCard));
        }

        // The read request is not sent yet. It goes out when the config write acknowledgement
        // reaches handleWaitingForConfigWrite.
        status = CardReadState.Status.WAITING_FOR_CLESS_EMV_CONFIG;
    }

    /**
     * Handles CONTINUE_PAYMENT after a PaymentStartedEvent. This needs cardData from an earlier
     * read, and for encrypted data onGuardCardData is also needed for the EBT check.
     */
    private void handleContinuePaymentRequest(PosRequestMessage message)
            throws PoiLibFailureException {
        final ModifiedPaymentData modifiedPaymentData =
                (ModifiedPaymentData) message.getData();

        final BigDecimal amount;
        // With no modified data, the amount is the original total from the payment options.
        if (modifiedPaymentData == null) { //use the default amount from the payment options
            amount = paymentOpts.getTotalAmount();
        } else {
            switch(modifiedPaymentData.getDeviceBehavior()) {
                // The POS takes over the unencrypted data, so the request completes with a
                // POS_FLOW result and the state exits without a cancel prompt.
                case ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA:
                    setEvent(new RequestCompletePoiEvent(
                            RequestCompletePoiEvent.ResultType.POS_FLOW, new PosFlowPoiEvent()));
                    finishAndGoToOnlineState(false);
                    return;
                case FORCE_POS_TO_CONTINUE:
                    // The state keeps waiting for another continuation. Only a cancel form entry
                    // or a new POS message moves it on.
                    status = Status.WAITING_FOR_POS_CONTINUATION;
                    return;
                default:
                    amount = modifiedPaymentData.getAmount();
                    // A lower amount only logs a warning and is still used. For example, an
                    // original 10.00 modified to 8.00 logs the warning and continues with 8.00.
                    if (amount.compareTo(paymentOpts.getTotalAmount()) < 0) {
                        context.getLogger().w("Modified payment amount is less than original!");
                    }
            }


        }

        // pinData is still null here unless a PIN entry succeeded.
        paymentData = new PaymentData(cardData, null, amount, BigDecimal.ZERO,
                context.getFallbackMode(), paymentOpts.getTransactionType(), pinData);

        // Unencrypted card data may continue only for gift cards. Any other unencrypted card
        // raises an error event and reboots the device.
        if (!paymentData.getCardData().isEncrypted()) {
            if (paymentData.getCardData().cardType() == PoiCardType.GIFT_CARD) {
                confirmAmountIfNeeded(paymentData);
            } else {
                setEvent(new ErrorPoiEvent("Unencrypted Card Data",
                        3140,
                        new IllegalStateException("Data is not encrypted!")));
                rebootDevice();
            }
            return;
        }

        // If DCC is enabled and card is not EBT, show DCC intermediate screen
        // then request DCC rates
        if (paymentOpts.isAttemptDcc() && !CardHelper.isEbtCard(binMap, onGuardCardData.getPanFirstSix())) {
            goToDccState(paymentData);
            status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
        } else {
            confirmAmountIfNeeded(paymentData);
        }
    }

    /**
     * Handles the DCC rates response from the POS. An unexpected status is only logged and
     * processing continues. Null selection data leaves the payment data unchanged.
     */
    private void handleDccRates(PosRequestMessage message)
            throws PoiLibFailureException {
        if (status != Status.WAITING_FOR_DCC_RATES_RESPONSE) {
            context.getLogger().e("Got dcc rates response but was not expecting it!");
        }

        final DccSelectionData dccSelectionData = (DccSelectionData) message.getData();
        if (dccSelectionData != null) {
            // A cancelled DCC selection ends the payment. Any other status lets the selection add
            // its data to the payment data when needed.
            if (dccSelectionData.getStatus() == DccSelectionStatus.CANCELLED) {
                exitWithError("UserCancel at DCC selection", 3133);
                return;
            }
            dccSelectionData.addToPaymentDataIfNeeded(paymentData);
        }

        confirmAmountIfNeeded(paymentData);
    }

    /**
     * A non-payment CARD_READ request. With VAS enabled it becomes a VAS-only read, and otherwise
     * a plain raw card read.
     */
    private void handleCardReadRequest(PosRequestMessage message)
            throws PoiLibFailureException {
        cardReadOptions = ((CardReadOptions) message.getData());

        if (cardReadOptions != null && cardReadOptions.isVasEnabled()) {
            vasMode = UppVasMode.VAS_ONLY;
            setupVas();
        } else {
            nonpaymentCardRead();
        }
    }

    /**
     * Runs when a config write is acknowledged. VAS enabled in the options means a card read that
     * also accepts VAS, so DUAL mode is used. Otherwise the card read request is sent.
     */
    private void handleWaitingForConfigWrite() throws PoiLibFailureException {
        if (cardReadOptions != null && cardReadOptions.isVasEnabled()) {
            vasMode = UppVasMode.DUAL;
            setupVas();
        } else {
            status = Status.WAITING_FOR_READ;
            sendReadRequest();
        }
    }

    /**
     * Asks the cardholder to confirm the amount when the context enables it for the current
     * cardType. A disabled setting, a null amount or an amount of zero or less goes straight to
     * host authorization; for example, an amount of 0.00 skips the prompt.
     */
    private void confirmAmountIfNeeded(final PaymentData paymentData)
            throws PoiLibFailureException {
        final BigDecimal amount = paymentData.getTransactionAmount();
        if (!context.isConfirmAmountEnabled(cardType) || amount == null
                || amount.compareTo(BigDecimal.ZERO) <= 0) {
            goToHostAuthorizationState(paymentData);
            return;
        }

        final String sInitialAmount =
                AmountFormatter.formatAmount(amount);
        context.getLogger().d("Confirming amount: " + amount);
        // The status is set before the writes, so the confirm form's response is routed to
        // handleWaitingForConfirmAmount. The amount is written first, then the labels are reset,
        // then the confirm form is shown.
        status = Status.WAITING_FOR_CONFIRM_AMOUNT;
        context.writeMessage(UppMessageId.AMOUNT,
                sInitialAmount.getBytes(UppConstants.UPP_CHARSET));
        context.writeMessage(FormsRequestHelper.resetAllLabels(false));
        context.writeMessage(FormsRequestHelper.showConfirmAmount());
    }

    /**
     * Handles the confirm-amount form response with a callback of its own, separate from the
     * account selection callback.
     */
    private void handleWaitingForConfirmAmount(final UppMessage message)
            throws PoiLibFailureException {
        SelectionFormHelper.handleConfirmSelectionResponse(
                message, new SelectionFormHelper.SelectionFormCallback<Integer>() {
                    @Override
                    public void onError(final String message, final int errorCode)
                            throws PoiLibFailureException {
                        exitWithError(message, errorCode);
                    }

                    @Override
                    public void onSelection(final Integer selection)
                            throws PoiLibFailureException {
                        // Only selection value 118 continues to host authorization. Any other
                        // value is handled the same as a cancel.
                        if (selection == 118) {
                            goToHostAuthorizationState(paymentData);
                        } else {
                            onCancelled();
                        }
                    }

                    @Override
                    public void onCancelled() throws PoiLibFailureException {
                        exitWithError("User requested cancellation at confirm amount!",
                                3133);
                    }
                }
        );
    }

    /**
     * Sets up a card read that returns raw card data instead of starting a payment.
     */
    private void nonpaymentCardRead() throws PoiLibFailureException {
        isRawCardRead = true;
        paymentOpts = null; //don't want emv transactions to be possible here

        if (cardReadOptions != null &&
                cardReadOptions.getForcedReader() == CardReadOptions.ForcedReaderMode.RFID) {
            // A forced RFID read enables RFID only and writes a fixed amount "100". RBA devices
            // also need a CONTACTLESS_MODE config of 8, and the read request waits for its
            // acknowledgement. Other devices send the read at once.
            context.enableRFIDOnly();
            context.writeMessage(UppMessageId.AMOUNT, "100".getBytes());
            if (context.getAppType() == ApplicationType.RBA) {
                status = Status.WAITING_FOR_RFID;
                String emvClessCommand = Integer.toString(8);
                ConfigElementRequest emvClessConfig = new ConfigElementRequest(
                        KnownConfigId.CONTACTLESS_MODE, emvClessCommand);
                context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(emvClessConfig));
            } else {
                status = Status.WAITING_FOR_READ;
                sendReadRequest();
            }
        } else {
            // Otherwise the display-enter-card setting is written and only swipe is enabled. The
            // read request follows the config write acknowledgement.
            String displayEnterCardCommand = context.isShowManualEntry() ?
                    Integer.toString(context.getDisplayEnterCardValue()) : "0";
            ConfigElementRequest displayEnterCard = new ConfigElementRequest(
                    KnownConfigId.DISPLAY_ENTER_CARD, displayEnterCardCommand);
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(displayEnterCard));
            status = Status.WAITING_FOR_CONFIG_WRITE;
            context.enableSwipeOnly();
        }
    }

    /**
     * Shows an intermediate screen, then hands a DCC rates lookup to a new DccState. The lookup is
     * built from cardData's BIN, card type, encrypted track 2 and entry mode, plus the payment
     * amount. The response comes back here as DCC_RATES_RESPONSE.
     */
    private void goToDccState(PaymentData paymentData) throws PoiLibFailureException {
        //Display intermediate screen
        final UppMessage intermediateMessage = FormsRequestHelper.createEntryRequest(
                "MSGTHICK.K3Z", Collections.singletonList(
                        new FormsRequestHelper.FormElement(
                                "PROMPTLINE1",
                                FormsRequestHelper.FormIdType.TEXT,
                                String.valueOf(2))));
        context.writeMessage(intermediateMessage);

        // Create DCC state
        final DccState dccState = new DccState(context, this);
        final PosRequestMessage dccRequest = new PosRequestMessage(
                PosRequestMessageType.DCC_RATES_REQUEST,
                new DccRatesLookupEvent(
                        cardData.bin(),
                        paymentData.getTransactionAmount(),
                        cardData.cardType(),
                        cardData.encryptedTrack2(),
                        cardData.entryMode(),
                        null,
                        false
                ));
        passPosRequestMessageToNextState(dccRequest);
        setNextState(dccState);
        status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
    }

    /**
     * Ends this state's part of the payment. The payment data goes to HostAuthorizationState as a
     * CONTINUE_PAYMENT request, with the BIN map taken from the payment options.
     */
    private void goToHostAuthorizationState(PaymentData paymentData) {
        final HostAuthorizationState hostAuthState =
                new HostAuthorizationState(
                        context,
                        paymentOpts.getBinMap());
        final PosRequestMessage paymentMessage = new PosRequestMessage(
                PosRequestMessageType.CONTINUE_PAYMENT, paymentData);
        passPosRequestMessageToNextState(paymentMessage);
        setNextState(hostAuthState);
    }

    /**
     * Sorts messages that arrive while a card read is pending. Anything not matched by the earlier
     * branches is treated as the card read response itself.
     */
    private void handleWaitingForCardRead(UppMessage message)
            throws PoiLibFailureException {

        // A form entry whose first byte is 56 is logged as a timeout and ignored, so the read
        // stays pending.
        if (message.getId() == UppMessageId.FORM_ENTRY
                && message.getFirstByte() == 56) {
            context.getLogger().i("Ignoring unexpected form entry timeout");
        } else if (message.getId() == UppMessageId.CLESS_MODE) {
            handleClessModeDuringCardRead(message);
        } else if (expectingCardStatusMessage() &&
                message.getId() == UppMessageId.CARD_STATUS) {
            handleCardStatus(message);
        } else if (message.getId() == UppMessageId.DYNAMIC_MANUAL_ENTRY) {
            context.getLogger().d("Dynamic manual entry message received");
            // Dynamic manual entry is answered at once: the card type is looked up in the BIN map
            // from the entered PAN prefix and matched against the manual entry config, and the
            // reply is written back while the read stays pending.
            DynamicManualEntryRequest dynamicManualEntryRequest =
                    new DynamicManualEntryRequest(message);
            DynamicManualEntryCode dynamicManualEntryValue = Extensions.toDynamicManualEntryCode(
                    getCardType(binMap, dynamicManualEntryRequest.getPanFirstSix()),
                    context.getUppJsonConfig().getManualEntryConfig());
            UppMessage dynamicManualEntryResponse =
                    Extensions.generateDynamicManualEntryResponseMessage(
                            dynamicManualEntryValue, dynamicManualEntryRequest);
            context.writeMessage(dynamicManualEntryResponse);
        } else {
            handleCardRead(message);
        }
    }

    /**
     * Returns the BIN map's card type for a PAN prefix, or null when there is no map or no mapping
     * matches.
     */
    private static String getCardType(BinMap binMap, String panFirstSix) {
        if (binMap == null) {
            return null;
        } else {
            BinMapping binMapping = binMap.lookupMappingByPrefix(panFirstSix);
            if (binMapping == null) {
                return null;
            } else {
                return binMapping.getCardType();
            }
        }
    }

    /**
     * Card status messages are expected only on RBA devices or combo MSR/SCR readers.
     */
    private boolean expectingCardStatusMessage() {
        return context.getAppType() == ApplicationType.RBA || context.isMsrScrComboReader();
    }

    /**
     * Parses a card read response and dispatches on its exit type. An unknown exit type throws
     * with code 3130, and a missing card source becomes INVALID before logging, progress updates
     * and the source switches run.
     */
    private void handleCardRead(UppMessage message) throws PoiLibFailureException {
        DeviceStateHelper.validateMessageHeader(message, getCardReadId());

        final ByteScanner scanner =
                new ByteScanner(message.getData(), UppConstants.UPP_CHARSET);

        final CardReadMetadata metadata = parseCardReadMetadata(scanner);

        final ReadExitTypeByte readExitTypeByte = metadata.getReadExitTypeByte();
        if (readExitTypeByte == null) {
            throw new PoiLibFailureException(
                    "Unknown card read exit type!", 3130);
        }
        cardSourceByte = metadata.getCardSourceByte();
        if (cardSourceByte == null) {
            cardSourceByte = CardSourceByte.INVALID;
        }

        logCardReadInfo(readExitTypeByte, cardSourceByte);
        updateCardDetectedProgress(cardSourceByte);

        switch (readExitTypeByte) {
            // A button press does not end the read. It can only open language selection.
            case BUTTON_PRESSED:
                handleButtonPressed(cardSourceByte);
                return;
            case GOOD_READ:
                handleGoodCardRead(metadata, scanner);
                return;
            case CANCELLED:
                exitWithError("UserCancel", 3133);
                return;
            // Fall-forward: contactless is removed from this transaction's readers and the
            // cardholder is told to insert the chip, so the retry after the prompt no longer
            // offers tap.
            case INTERFACE_SWITCH_REQUESTED:
                context.getLogger().d("Interface for payment requested to be switched " +
                        "(FallForward)");
                context.removeReaderFromCurrentTransaction(UppCardReaders.CLESS);
                sendChipInsertErrorPrompt();
                return;
            default:
                // Recoverable bad reads prompt a retry. BAD_AID exits with code 3135 and always
                // shows the cancel prompt. Other unrecoverable or unexpected exit types use code
                // 3130, and the cancel prompt then depends on that code.
                if (readExitTypeByte.isRecoverableBadRead()) {
                    handleBadCardRead(cardSourceByte, readExitTypeByte);
                } else if (readExitTypeByte.isUnrecoverableBadRead()) {
                    if (readExitTypeByte == ReadExitTypeByte.BAD_AID) {
                        exitWithError("Unrecoverable card exit state: " + readExitTypeByte.name(),
                                3135, true);
                    } else {
                        exitWithError("Unrecoverable card exit state: " + readExitTypeByte.name(),
                                3130);
                    }
                } else {
                    exitWithError("Unexpected card exit state: " + readExitTypeByte.name(),
                            3130);
                }
                return;
        }
    }

    /**
     * Card status replies are ignored when quick chip is enabled. An inserted card starts the EMV
     * flow, except on combo readers, where only progress is reported. An unknown problem is
     * handled as a bad chip read.
     */
    private void handleCardStatus(UppMessage message) throws PoiLibFailureException {
        CardStatusResponse cardStatusResponse = new CardStatusResponse(message);
        if (context.isQuickChipEnabled()) {
            // card status is not acted on when quick chip is enabled
        } else if (cardStatusResponse.getStatus().
                equals(CardStatusResponse.CardStatus.INSERTED)) {
            context.updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED);
            if (!context.isMsrScrComboReader()) {
                context.getLogger().d("Card already inserted, going into EMV flow!");
                setNextState(new EmvReadState(context));
                passPosRequestMessageToNextState(paymentRequest);
            }
        } else if (cardStatusResponse.getStatus().
                equals(CardStatusResponse.CardStatus.UNKNOWN_PROBLEM)) {
            context.getLogger().d("Card already inserted but it is a bad read!");
            // This path goes through the chip branch of handleBadCardRead: it counts a failed
            // insert and waits for card removal.
            handleBadCardRead(CardSourceByte.SMART_CARD_OR_EMV,
                    ReadExitTypeByte.BAD_READ);
        } else {
            context.getLogger().i("Ignoring unexpected card read status: " +
                    cardStatusResponse.getStatus());
        }
    }

    /**
     * A contactless mode message during the read. The card source is recorded as the contactless
     * reader, and the checks run in order: raw read first, then payment, then VAS.
     */
    private void handleClessModeDuringCardRead(UppMessage message)
            throws PoiLibFailureException {
        cardSourceByte = CardSourceByte.CONTACTLESS_READER;
        if (isRawCardRead) {
            // For a raw read, the key card data is parsed straight from this message, and the
            // request finishes with it.
            UppRawCardData rawCardData = new UppRawCardData(Collections.
                    singletonList(VasDataHelper.parseKeyCardData(message)),
                    cardSourceByte.getAsEntryModeString());

            // Clear the card if needed
            UppBugChecker.requiresSecondCancelRFID(context);

            finishRawCardRead(rawCardData);
        } else if (paymentOpts != null) {
            handlePaymentOptions(message);
        } else if (isVasRead) {
            // Check the VAS status after a short delay
            context.addDelay(250);
            requestVasData(message);
        }
    }

    /**
     * Contactless mode message during a payment. In DUAL mode it decides from the VAS status
     * whether the payment read continues. In other modes it passes the key card data up only when
     * the payment may return unencrypted data, and otherwise nothing changes.
     */
    private void handlePaymentOptions(UppMessage message) throws PoiLibFailureException {
        if (vasMode == UppVasMode.DUAL) {
            //check vas status
            UppVasStatus vasStatus;

            try {
                // An unparseable VAS status becomes ERR_UNKNOWN, which goes to the finishing
                // branch below.
                vasStatus = UppVasStatus.get(message);
            } catch (IllegalArgumentException e) {
                vasStatus = UppVasStatus.ERR_UNKNOWN;
            }

            context.getLogger().d("VAS Status: " + vasStatus);
            if (vasStatus == UppVasStatus.EXPECT_PMT) {
                // EXPECT_PMT keeps waiting for the payment card read and flags that VAS data
                // should be checked after EMV. The flag is passed to the contactless read state
                // later.
                status = Status.WAITING_FOR_READ;
                checkForVasAfterEmv = true;
            } else {
                finishAndGoToOnlineState(false);
            }

        } else {

            // Clear the card if needed
            UppBugChecker.requiresSecondCancelRFID(context);

            if (paymentOpts.canReturnUnencryptedData()) {
                UppRawCardData rawCardData = new UppRawCardData(Collections.
                        singletonList(VasDataHelper.parseKeyCardData(message)),
                        cardSourceByte.getAsEntryModeString());

                bubbleUpRawCardDuringPayment(rawCardData, null);
            }
        }
    }

    /**
     * Handles a successful read. Chip and quick chip reads go to EmvReadState, and contactless EMV
     * goes to a contactless read state. Coupon cards re-issue the read, and any other source is
     * parsed here as swipe or manual entry data.
     */
    private void handleGoodCardRead(final CardReadMetadata metadata, final ByteScanner scanner)
            throws PoiLibFailureException {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
                setNextState(new EmvReadState(context, cardSourceByte == CardSourceByte.QUICK_CHIP));
                passPosRequestMessageToNextState(paymentRequest);
                return;
            case EMV_CONTACTLESS:
                handleEmvContactless();
                return;
            case COUPON_CARD:
                context.getLogger().i("Ignoring COUPON_CARD data when not expecting it.");
                sendReadRequest();
                return;
            default:
                break;
        }

        // On devices other than RBA, the two FS-delimited fields before the card data are skipped
        // before parsing.
        if (context.getAppType() != ApplicationType.RBA) {
            // skip the first two FS-delimited fields on non-RBA devices
            scanner.readUntilByte(UppPayloadBuilder.FS);
            scanner.readUntilByte(UppPayloadBuilder.FS);
        }

        try {
            onGuardCardData = OnGuardCardData.parseData(
                    scanner, metadata.isManualEntry());

            // The doubled percent sign writes a literal "%B" before the scrubbed card data, so the
            // log line never holds the raw payload.
            final String logMessage = String.format("(%s) [STX]%s%s%s%%B%s[ETX]",
                    getCardReadId().name(), getCardReadId().toString(),
                    new String(new byte[]{metadata.getReadExitTypeByte().getValue()}),
                    new String(new byte[]{cardSourceByte.getAsciiValue()}),
                    onGuardCardData.getScrubbedLog());

            context.getLogger().log(
                    LogLevel.DEBUG, Collections.singletonList("RX"),
                    logMessage);
        } catch (Exception e) {
            // Log the message size only; the payload may hold unencrypted card data
            final byte[] rawBytes = resetScannerWithoutCardMetadataBytes(scanner);
            final String logMessage = String.format("(%s) [STX]%s<%d bytes>[ETX]",
                    getCardReadId().name(), getCardReadId().toString(), rawBytes.length);
            context.getLogger().log(
                    LogLevel.DEBUG, Collections.singletonList("RX"), logMessage);

            // A raw read always returns the bytes and a VAS-only read rejects them. A payment read
            // is treated as a bad read only when the unencrypted handler declines the data, and
            // only then is the parse exception logged.
            if (isRawCardRead) {
                finishRawCardRead(new UppRawCardData(
                        resetScannerWithoutCardMetadataBytes(scanner),
                        cardSourceByte.getAsEntryModeString()));
            } else if (isVasRead && vasMode == UppVasMode.VAS_ONLY) {
                setEvent(new ErrorPoiEvent("Invalid MSD data during VAS read!",
                        3012));
                disableVas();
            } else if (!handleUnencryptedCardRead(scanner, null,
                    cardSourceByte.getAsEntryModeString())) {
                context.getLogger().e(e.getMessage(), e);
                handleBadCardRead(cardSourceByte, metadata.getReadExitTypeByte());
            }
            return;
        }
        handleOnGuardCardData(scanner, onGuardCardData);
    }

    /**
     * A contactless EMV read during a VAS-only read is rejected and VAS is disabled. RBA devices
     * and refunds use the standard contactless read state, and other payments use the pre-tap
     * state. Both get the raw-read flag and the VAS-after-EMV flag.
     */
    private void handleEmvContactless() throws PoiLibFailureException {
        if (isVasRead && vasMode == UppVasMode.VAS_ONLY) {
            setEvent(new ErrorPoiEvent("Invalid EMV data during VAS read!",
                    3012));
            disableVas();
        } else if (context.getAppType() == ApplicationType.RBA ||
                (paymentOpts != null && paymentOpts.getTransactionType() ==
                        PaymentTransactionType.REFUND)) {
            setNextState(new StandardEmvContactlessReadState(
                    context, isRawCardRead, checkForVasAfterEmv));
            passPosRequestMessageToNextState(paymentRequest);
        } else {
            setNextState(new PreTapEmvContactlessReadState(
                    context, isRawCardRead, checkForVasAfterEmv));
            passPosRequestMessageToNextState(paymentRequest);
        }
    }

    /**
     * Decides what parsed swipe or manual data is used for. The checks run in order: any VAS read
     * rejects it, a raw read returns it, unencrypted data goes to the unencrypted handler, a chip
     * card swiped without fallback is asked to be inserted, and only then does the normal payment
     * path run.
     */
    private void handleOnGuardCardData(final ByteScanner scanner,
                                       final OnGuardCardData onGuardCardData)
            throws PoiLibFailureException {
        final String entryModeString = cardSourceByte.getAsEntryModeString();
        if (isVasRead) {
            setEvent(new ErrorPoiEvent("Invalid MSD data during VAS read!",
                    3012));
            disableVas();
        } else if (isRawCardRead) {
            finishRawCardRead(
                    new UppRawCardData(
                            resetScannerWithoutCardMetadataBytes(scanner),
                            onGuardCardData,
                            entryModeString));
        } else if (!onGuardCardData.isEncrypted()) {
            handleOnGuardUnencryptedCardRead(scanner, onGuardCardData, entryModeString);
        } else if (requiresChipCardInsert(cardSourceByte, onGuardCardData.getServiceCode())) {
            // Swiped chip card that has to be inserted instead
            sendChipInsertErrorPrompt();
        } else {
            handleOtherCardRead(onGuardCardData);
        }
    }

    /**
     * Classifies an encrypted swipe or manual entry by BIN: gift, EBT, a debit/credit choice, or a
     * direct payment start. A non-gift card that fails the mod10 check throws with code 3127
     * before any of this.
     */
    private void handleOtherCardRead(OnGuardCardData onGuardCardData) throws PoiLibFailureException {
        String panFirstSix = onGuardCardData.getPanFirstSix();
        if (CardHelper.isGiftCard(binMap, panFirstSix)) {
            cardType = PoiCardType.GIFT_CARD;
            // mod10 check is bypassed for gift cards
        } else if (!onGuardCardData.isMod10CheckSuccess()) {
            throw new PoiLibFailureException(
                    "Credit/debit transaction failed to pass mod10 check!",
                    3127);
        }

        if (CardHelper.isEbtCard(binMap, panFirstSix)) {
            // EBT does not allow a positive tip, so a tip above zero ends the payment with code
            // 3140.
            BigDecimal tipAmount = paymentOpts.getTipAmount();
            if (tipAmount != null && tipAmount.compareTo(BigDecimal.ZERO) > 0) {
                exitWithError("Unable to apply tips and/or donations with this payment method!",
                        3140);
            } else {
                PoiCardType ebtType = determineEbtType();

                // A null type means both EBT kinds are enabled, so the cardholder picks one.
                // Otherwise the PIN is requested for the single enabled type, and cardType is
                // updated after the request is sent.
                if (ebtType == null) {
                    context.getLogger().d("Show EBT Food/EBT Cash");
                    status = CardReadState.Status.WAITING_FOR_EBT_SELECTION;
                    context.writeMessage(FormsRequestHelper.showEbtSelect());
                } else {
                    requestPin(EMPTY_SERVICE_CODE, ebtType);
                    cardType = ebtType;
                }
            }
        } else if (context.isDebitSwipeEnabled() &&
                cardSourceByte.equals(CardSourceByte.MSR) &&
                paymentOpts != null &&
                //this card is not interac
                !CardHelper.isInteracServiceCode(onGuardCardData.getServiceCode()) &&
                !paymentOpts.isForceSwipe() && (cardType == PoiCardType.DEBIT ||
                cardType == PoiCardType.CREDIT)) {
            context.getLogger().d("Show Debit/Credit");
            status = CardReadState.Status.WAITING_FOR_ACCOUNT_SELECTION;
            context.writeMessage(
                    FormsRequestHelper.showDebitCreditSelect(paymentOpts, context.isLineItemTransaction()));
            context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION);
        } else {
            // All other cards go straight to the payment-started step with the current cardType.
            // This covers gift cards, forced swipes and manual entry.
            cardData = new UppCardData(onGuardCardData, cardSourceByte, cardType);
            resumeTransaction();
        }
    }

    /**
     * Picks the EBT type. It throws with code 3140 when neither EBT kind is enabled or the source
     * is not MSR or manual entry. It returns null when both kinds are enabled, and otherwise the
     * single enabled kind; for example, food enabled and cash disabled gives EBT_FOOD.
     */
    private PoiCardType determineEbtType() throws PoiLibFailureException {
        if (!context.isEbtCashEnabled() && !context.isEbtFoodEnabled()) {
            throw new PoiLibFailureException("Device does not support EBT payments!",
                    3140);
        } else if (!(cardSourceByte.equals(CardSourceByte.MSR) ||
                cardSourceByte.equals(CardSourceByte.MANUAL_ENTRY))) {
            throw new PoiLibFailureException("EBT only supported with MSR or manual entry",
                    3140);
        } else if (context.isEbtFoodEnabled() && context.isEbtCashEnabled()) {
            return null;
        } else {
            return context.isEbtFoodEnabled() ? PoiCardType.EBT_FOOD : PoiCardType.EBT_CASH;
        }
    }

    /**
     * Same as handleUnencryptedCardRead, but data it declines becomes a failure with code 3140
     * instead of a false result.
     */
    private void handleOnGuardUnencryptedCardRead(
            final ByteScanner scanner,
            final OnGuardCardData onGuardCardData,
            final String entryModeString)
            throws PoiLibFailureException {
        if (!handleUnencryptedCardRead(scanner, onGuardCardData, entryModeString)) {
            throw new PoiLibFailureException(
                    "Cannot process unencrypted data", 3140);
        }
    }

    /**
     * Returns true when the unencrypted data was used: passed up to the POS when the payment
     * options allow it, or run as a gift card payment at the full total. Returns false when
     * neither applies, and the caller decides the error. The gift card check uses track 2 from the
     * raw data.
     */
    private boolean handleUnencryptedCardRead(
            final ByteScanner scanner,
            final OnGuardCardData onGuardCardData,
            final String entryModeString)
            throws PoiLibFailureException {
        final UppRawCardData uppRawCardData;
        if (onGuardCardData != null) {
            uppRawCardData = new UppRawCardData(resetScannerWithoutCardMetadataBytes(scanner),
                        onGuardCardData, entryModeString);
        } else {
            uppRawCardData = new UppRawCardData(resetScannerWithoutCardMetadataBytes(scanner),
                    entryModeString);
        }

        boolean isGiftCard = CardHelper.isGiftCard(binMap, uppRawCardData.getTrack2Data());
        if (paymentOpts.canReturnUnencryptedData()) {
            if (isGiftCard) {
                // The gift card also gets cardData, so a later CONTINUE_PAYMENT can build
                // PaymentData and pass its gift-card check for unencrypted data.
                this.cardData = new UppCardData(
                        uppRawCardData, PoiCardType.GIFT_CARD, cardSourceByte);
                bubbleUpRawCardDuringPayment(uppRawCardData, PoiCardType.GIFT_CARD);
            } else {
                bubbleUpRawCardDuringPayment(uppRawCardData, null);
            }
        } else if (isGiftCard) {
            this.cardData = new UppCardData(
                    uppRawCardData, PoiCardType.GIFT_CARD, cardSourceByte);
            // Without unencrypted passthrough a gift card skips the POS continuation step. Payment
            // data is built here from the original total and goes straight to confirm amount.
            paymentData = new PaymentData(cardData, null, paymentOpts.getTotalAmount(),
                    BigDecimal.ZERO, context.getFallbackMode(),
                    paymentOpts.getTransactionType(), pinData);
            confirmAmountIfNeeded(paymentData);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Rewinds the scanner and returns every byte after the two metadata bytes. For example, a
     * 40-byte payload gives 38 bytes. The scanner is left at its end.
     */
    private byte[] resetScannerWithoutCardMetadataBytes(ByteScanner scanner) {
        scanner.reset();
        scanner.skipBytes(CARD_READ_METADATA_LENGTH);
        return scanner.readRestAsBuffer().toArray();
    }

    /**
     * Delay in milliseconds added before handling a bad read: 300 for chip and contactless
     * sources, 250 for a combo reader failure, and 0 for anything else, in which case no delay is
     * added.
     */
    int getBadCardReadDelay(final CardSourceByte cardSourceByte) {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
            case EMV_CONTACTLESS:
            case CONTACTLESS_READER:
                return 300;
            case MSR_OR_SCR_READ_FAILED_IN_COMBO_READER:
                return 250;
            default:
                return 0;
        }
    }

    /**
     * Reacts to a bad read by its source. Chip reads wait for the card to be removed. Contactless
     * and combo-reader failures show an error prompt, and a blocked contactless application also
     * removes contactless from this transaction. Any other source shows the swipe error prompt.
     */
    private void handleBadCardRead(final CardSourceByte cardSourceByte,
                                   final ReadExitTypeByte readExitTypeByte)
            throws PoiLibFailureException {
        final int delay = getBadCardReadDelay(cardSourceByte);

        if (delay > 0) {
            context.addDelay(delay);
        }

        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
                // Every failed chip insert is counted. The count is compared with the fallback
                // threshold once the card has been removed, in handleWaitingForCardRemoval.
                context.incrementFailedChipInserts();
                if (context.getAppType() != ApplicationType.RBA) {
                    // On devices other than RBA, the re-insert message is shown by this form. No
                    // error prompt is used here, so the status goes to card removal instead.
                    UppBugChecker.delayForBadInsert(context);

                    final UppMessage promptMessage = FormsRequestHelper.createEntryRequest(
                            "MSGTHICK.K3Z",
                            Collections.singletonList(
                                    new FormsRequestHelper.FormElement(
                                            "PROMPTLINE1",
                                            FormsRequestHelper.FormIdType.TEXT,
                                            String.valueOf(101))));
                    context.writeMessage(promptMessage);
                }
                context.updateProgress(PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED);
                status = Status.WAITING_FOR_CARD_REMOVAL;
                return;
            case EMV_CONTACTLESS:
            case CONTACTLESS_READER:
                if (readExitTypeByte == ReadExitTypeByte.APPLICATION_BLOCKED) {
                    context.removeReaderFromCurrentTransaction(UppCardReaders.CLESS);
                    sendErrorPrompt(ErrorPromptType.CLESS_APPLICATION_BLOCKED);
                    context.updateProgress(
                            PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT);
                } else {
                    sendErrorPrompt(ErrorPromptType.BAD_CLESS_READ);
                    context.updateProgress(PoiDeviceProgressMessage.BAD_CONTACTLESS_READ);
                }
                break;
            case MSR_OR_SCR_READ_FAILED_IN_COMBO_READER:
                // Combo reader failures count as failed chip inserts too. When the count reaches
                // the threshold, technical fallback is set. For example, with a threshold of 3 the
                // third failure allows a swipe.
                context.incrementFailedChipInserts();
                if (context.getFailedChipInserts() >=
                        context.getFailedChipInsertsBeforeFallback()) {
                    context.setFallbackMode(FallbackMode.Technical);
                    context.updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD);
                }
                sendErrorPrompt(ErrorPromptType.BAD_CONTACT_READ);
                break;
            default:
                sendErrorPrompt(ErrorPromptType.BAD_MSR_READ);
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN);
                return;
        }

    }

    /**
     * Shows an error message form whose prompt text comes from determineErrorPrompt. The status is
     * set so that the next device message of any kind moves on through handleAfterErrorPrompt.
     */
    private void sendErrorPrompt(ErrorPromptType errorPromptType) throws PoiLibFailureException {
        final UppMessage message = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormsRequestHelper.FormElement("PROMPTLINE1",
                        FormsRequestHelper.FormIdType.TEXT, determineErrorPrompt(errorPromptType))),
                Integer.valueOf(2));

        context.writeMessage(message);
        status = Status.WAITING_FOR_ERROR_PROMPT;
    }

    private void handleWaitingForCardRemoval(UppMessage message) throws PoiLibFailureException {
        if (message.getId().equals(UppMessageId.EMV_MESSAGE)) {
            final EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(context,
                    message.getData(), CardSourceByte.SMART_CARD_OR_EMV, null);
            if (response.getSubcommand() != 5) {
                throw new PoiLibFailureException("Got unexpected EMV response message in "
                        + "CardReadState: " + response.getSubcommand());
            }
            // only an auth message with confirmation code "E" is expected after a bad read
            final String code = response.getTagHolder()
                    .get(4099).getTextValue();
            if (!code.equals("E")) {
                throw new PoiLibFailureException("Got unexpected confirmation code on bad" +
                        " EMV read: " + code);
            }
            context.getLogger().i("Ignoring EMV auth message on bad EMV read!");
            return;

        } else if (message.getId().equals(UppMessageId.FORM_ENTRY)) {
            // Ignore, may be an old button message
            return;
        } else {
            // Any message other than EMV or a form entry must be a card status, meaning the card
            // was removed. The fallback threshold is then checked, and the error prompt is shown;
            // its dismissal drives the retry.
            DeviceStateHelper.validateMessageHeader(message, UppMessageId.CARD_STATUS);
            status = Status.WAITING_FOR_READ;
            //check to see whether fall back should occur
            if (context.getFailedChipInserts() >= context.getFailedChipInsertsBeforeFallback()) {
                context.setFallbackMode(FallbackMode.Technical);
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD);
            }

            sendErrorPrompt(ErrorPromptType.BAD_CONTACT_READ);
        }
    }

    /**
     * Debit/credit selection responses go through the shared callback, whose CREDIT and DEBIT
     * branches apply here.
     */
    private void handleWaitingForAccountSelection(UppMessage message)
            throws PoiLibFailureException {
        SelectionFormHelper.handleAccountSelectionResponse(message, accountSelectionFormCallback);
    }

    /**
     * EBT selection responses use the same callback, so its EBT_CASH and EBT_FOOD branches request
     * the PIN.
     */
    private void handleWaitingForEbtSelection(UppMessage message)
            throws PoiLibFailureException {
        SelectionFormHelper.handleEbtSelectionResponse(message, accountSelectionFormCallback);
    }

    /**
     * @param serviceCode Pass in '000' for MSR.
     */
    private void requestPin(String serviceCode, PoiCardType cardType)
            throws PoiLibFailureException {
        // Card data is built with the card type passed in, not the field, because the EBT path
        // sets the field only after this call. The status is set before the request is written.
        this.cardData = new UppCardData(onGuardCardData, cardSourceByte, cardType);
        this.status = Status.WAITING_FOR_PIN_ENTRY;
        DeviceStateHelper.requestPin(context, cardData, serviceCode);
    }

    /**
     * Error code 0 stores the PIN data and raises the payment-started step. Any other code exits
     * with the message and code from the PIN helper.
     */
    private void handleWaitingForPinEntry(UppMessage message) throws PoiLibFailureException {
        final PinEntryResponse pinEntryResponse = DeviceStateHelper.waitingForPinEntry(message);
        switch (pinEntryResponse.errorCode) {
            case 0:
                pinData = pinEntryResponse.pinData;
                resumeTransaction();
                break;
            default:
                exitWithError(pinEntryResponse.message, pinEntryResponse.errorCode);
                break;
        }
    }

    /**
     * Only the language selection source is acted on, and only when more than one language exists.
     * Any other button press is logged and the read stays pending.
     */
    private void handleButtonPressed(final CardSourceByte cardSourceByte) {
        if (cardSourceByte.equals(CardSourceByte.LANGUAGE_SELECTION)) {
            if (context.getLanguageCount() > 1) {
                goToLanguageSelectionState();
            } else {
                context.getLogger().w("Language button was shown even though we only had " +
                        "1 language available.");
            }
        } else {
            context.getLogger().w("Unknown byte after button press: " + cardSourceByte.name());
        }
    }

    /**
     * Continues after an error prompt is dismissed. EMV sources restart the read through
     * PaymentStartState with the original payment request. Swipe-type sources count a failed swipe
     * and write a new display-enter-card config only when that count flips the manual-entry
     * display. Every other case re-sends the read request.
     */
    private void handleAfterErrorPrompt() throws PoiLibFailureException {
        switch(cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
            case EMV_CONTACTLESS:
                setNextState(new PaymentStartState(context));
                passPosRequestMessageToNextState(paymentRequest);
                status = Status.WAITING_FOR_READ;
                return;
            case MSR_OR_SCR_READ_FAILED_IN_COMBO_READER:
            case CONTACTLESS_READER:
            case MSR:
                // The manual-entry display setting is compared before and after counting the
                // swipe. For example, if the count turns manual entry on, the new setting is
                // written and the read request follows its acknowledgement.
                boolean lastDisplayEnterCard = context.isShowManualEntry();
                context.incrementFailedSwipes();
                if (lastDisplayEnterCard != context.isShowManualEntry()) {
                    ConfigElementRequest displayEnterCard = new ConfigElementRequest(
                            KnownConfigId.DISPLAY_ENTER_CARD,
                            context.isShowManualEntry() ?
                                    Integer.toString(context.getDisplayEnterCardValue()) : "0");
                    context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(
                            displayEnterCard));
                    status = Status.WAITING_FOR_CONFIG_WRITE;
                    return;
                }
            // Swipe-type sources whose manual-entry display did not change fall into this case and
            // re-send the read request.
            default:
                sendReadRequest();
                break;
        }
    }

    /**
     * Opens language selection, which is told which card read state comes next and is given a new
     * PAYMENT request built from the current payment options.
     */
    private void goToLanguageSelectionState() {
        final CardReadState stateAfterLanguageState = context.getAppType() == ApplicationType.ARC ?
                // Already on card read ready screen; just return here.
                this :
                // Need to go back to the card read ready screen; build a new card read state.
                new CardReadState(context);
        final LanguageSelectionState languageState =
                new LanguageSelectionState(context, stateAfterLanguageState);
        passPosRequestMessageToNextState(
                new PosRequestMessage(PosRequestMessageType.PAYMENT, paymentOpts));
        setNextState(languageState);
    }

    /**
     * Raises PaymentStartedEvent with the built card data and waits for the POS to send
     * CONTINUE_PAYMENT, showing an intermediate screen in the meantime.
     */
    private void resumeTransaction() throws PoiLibFailureException {
        setEvent(new PaymentStartedEvent(cardData));
        status = Status.WAITING_FOR_POS_CONTINUATION;
        showIntermediateScreen();
    }

    /**
     * The first byte is the read exit type. The card source is read only when another byte
     * follows, so a one-byte payload gives a null source, which handleCardRead then treats as
     * INVALID.
     */
    private CardReadMetadata parseCardReadMetadata(final ByteScanner scanner) {
        final ReadExitTypeByte rebt = ReadExitTypeByte.get(scanner.readByte());
        final CardSourceByte csb = scanner.hasReadAll() ? null :
                CardSourceByte.get(scanner.readByte());
        return new CardReadMetadata(csb, rebt);
    }

    /**
     * Shows the cancel prompt only when ErrorCodes classifies the error code as a cancellation.
     */
    private void exitWithError(final String message, final int errorCode)
            throws PoiLibFailureException {
        exitWithError(message, errorCode, ErrorCodes.isCancellationErrorCode(errorCode));
    }

    /**
     * Raises the error event, then finishes. During a VAS read the showCancel choice is stored and
     * VAS is disabled first, and the finish happens when the disable is acknowledged.
     */
    private void exitWithError(final String message, final int errorCode,
                               final boolean showCancel)
            throws PoiLibFailureException {
        setEvent(new ErrorPoiEvent(message, errorCode, null));
        if (isVasRead) {
            showVasCancel = showCancel;
            disableVas();
        } else {
            finishAndGoToOnlineState(showCancel);
        }
    }

    /**
     * Completes a non-payment read with a CARD_DATA result and returns to the online state without
     * a cancel prompt.
     */
    private void finishRawCardRead(final UppRawCardData rawCardData)
            throws PoiLibFailureException {
        setEvent(new RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.CARD_DATA, rawCardData));
        finishAndGoToOnlineState(false);
    }

    /**
     * Passes raw card data up to the POS during a payment and waits for its continuation. The
     * known card type is set only for gift cards and is null otherwise.
     */
    private void bubbleUpRawCardDuringPayment(final UppRawCardData rawCardData,
                                              final PoiCardType knownCardType) {
        final BasicRawCardData basicRawCardData = new BasicRawCardData(
                "ingenico",
                cardSourceByte.getAsEntryModeString(),
                rawCardData,
                knownCardType);
        setEvent(new PaymentStartedEvent(basicRawCardData));
        status = Status.WAITING_FOR_POS_CONTINUATION;
    }

    /**
     * Every normal exit ends here: the sub-state goes to INACTIVE and the device gets a soft reset
     * that keeps the screen. The cancelled prompt is shown when requested. The flag given to
     * OnlineDeviceState is the inverse of showCancel.
     */
    private void finishAndGoToOnlineState(final boolean showCancel)
            throws PoiLibFailureException {
        status = Status.INACTIVE;
        context.writeMessage(UppMessageId.SOFT_RESET,
                UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
        if (showCancel) {
            context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));
        }
        setNextState(new OnlineDeviceState(context, !showCancel));
    }

    /**
     * Decides whether a swiped card must be inserted instead. An Interac service code in Canada
     * always requires insertion and turns fallback off.
     */
    private boolean requiresChipCardInsert(final CardSourceByte cardSourceByte,
                                           final String serviceCode) {
        if (CardHelper.shouldFallForwardInterac(serviceCode, context.isCountryCanada())) {
            context.getLogger().d("Interac card in Canada - INSERT ONLY");
            context.setFallbackMode(FallbackMode.NoFallback);
            return true;
        } else if (!cardSourceByte.equals(CardSourceByte.MSR) ||
                !context.getEnabledReaders().contains(UppCardReaders.EMV) ||
                context.getFallbackMode() != FallbackMode.NoFallback ||
                !CardHelper.hasChipCardServiceCode(serviceCode) ||
                paymentOpts.isForceSwipe() ||
                paymentOpts.getTransactionType() == PaymentTransactionType.ACCOUNT_VERIFY) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps the prompt type to the prompt number sent to the device. The three bad-read types share
     * the default value.
     */
    private String determineErrorPrompt(ErrorPromptType errorPromptType) {
        switch(errorPromptType) {
            case CLESS_APPLICATION_BLOCKED:
                return String.valueOf(307);
            case CHIP_INSERT_REQUIRED:
                return String.valueOf(306);
            default: return String.valueOf(5);
        }
    }

    /**
     * A prompt from the card read options takes priority. Otherwise the prompt depends on whether
     * contactless and chip are in this transaction's readers, with separate values for both,
     * contactless only, chip only and neither. The result is null when the reader set is null.
     */
    private String getDefaultReadersPrompt() {
        if (cardReadOptions != null && cardReadOptions.getPrompt() != null) {
            return cardReadOptions.getPrompt();
        } else {
            EnumSet<UppCardReaders> enumSet = context.getCurrentTransactionReaders();
            if (enumSet == null) {
                return null;
            }
            if (enumSet.contains(UppCardReaders.CLESS)) {
                if (enumSet.contains(UppCardReaders.EMV)) {
                    return String.valueOf(312);
                } else {
                    return String.valueOf(166);
                }
            } else if (enumSet.contains(UppCardReaders.EMV)) {
                return String.valueOf(311);
            } else {
                return String.valueOf(3);
            }
        }
    }

    /**
     * Builds and sends the card read request: the prompt, three field separators, then either "H"
     * for forced manual entry or the current readers string. The status, progress update, amount
     * display and buttons are set up before the request is written.
     */
    private void sendReadRequest() throws PoiLibFailureException {
        UppPayloadBuilder builder = new UppPayloadBuilder()
                .addSafe(getDefaultReadersPrompt())
                .fs() //after "what to do" prompt
                .fs() //after left message, which isn't on SRD
                .fs() //after right prompt which isn't on SRD
                ; //nothing after button prompt

        final byte[] payload;
        if (paymentOpts != null && paymentOpts.isForceManualEntry()) {
            payload = builder.add("H").build();
        } else {
            payload = builder.addSafe(UppCardReaders.buildReadersString(
                    context.getCurrentTransactionReaders())).build();
        }

        status = Status.WAITING_FOR_READ;
        context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD);
        setLabelsAndButtons();
        context.writeMessage(getCardReadId(), payload);
    }

    /**
     * Shows the amount and buttons during the read only for a payment that is not a line item
     * transaction, on a device that is not ARC, with either a total amount or a forced gift card
     * type.
     */
    private void setLabelsAndButtons() throws PoiLibFailureException {
        if (paymentOpts != null && !context.isLineItemTransaction() &&
                context.getAppType() != ApplicationType.ARC && (paymentOpts.getTotalAmount() !=
                null || paymentOpts.getForceCardType() == PoiCardType.GIFT_CARD)) {
            context.writeMessage(FormsRequestHelper.showAmountOnCardRead(
                    paymentOpts, false, context.supportsUtf8Encoding()));
            setButtons();
        }
    }

    /**
     * Adds the language button when more than one language is available, and the manual entry
     * button on RBA devices that show manual entry. Nothing is written when neither applies.
     */
    private void setButtons() throws PoiLibFailureException {
        final List<FormsRequestHelper.FormElement> formElementList = new ArrayList<>();
        if (context.getLanguageCount() > 1) {
            formElementList.add(FormsRequestHelper.showButton("btnl"));
        }
        if (context.getAppType() == ApplicationType.RBA &&
                context.isShowManualEntry()) {
            formElementList.add(FormsRequestHelper.showButton("btnm"));
        }
        if (!formElementList.isEmpty()) {
            context.writeMessage(FormsRequestHelper.createFormEditRequest(formElementList));
        }
    }

    /**
     * The status is set to INACTIVE before the reboot command is sent, so later messages to this
     * state are only logged.
     */
    private void rebootDevice() throws PoiLibFailureException {
        status = Status.INACTIVE;
        context.writeMessage(new UppMessage(UppMessageId.REBOOT, UppMessageConstants.EMPTY_PAYLOAD));
    }

    private void logCardReadInfo(final ReadExitTypeByte readExitTypeByte,
                                 final CardSourceByte cardSourceByte) {
        context.getLogger().i(String.format("%s %s", readExitTypeByte.name(),
                cardSourceByte.name()));
    }

    /**
     * RBA devices use the encrypted read message and other devices the plain card read. The same
     * id is used to send the request, validate the response and format the log lines.
     */
    private UppMessageId getCardReadId() {
        return context.getAppType() == ApplicationType.RBA ?
                UppMessageId.ENC_READ :
                UppMessageId.CARD_READ;
    }

    /**
     * Reports which kind of card was detected. Sources without a case here send no progress
     * update.
     */
    private void updateCardDetectedProgress(final CardSourceByte cardSourceByte) {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
                context.updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED);
                break;
            case EMV_CONTACTLESS:
            case CONTACTLESS_READER:
                context.updateProgress(PoiDeviceProgressMessage.TAP_DETECTED);
                break;
            case MSR:
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_DETECTED);
                break;
            default:
                break;
        }
    }

    private void sendChipInsertErrorPrompt() throws PoiLibFailureException {
        sendErrorPrompt(ErrorPromptType.CHIP_INSERT_REQUIRED);
        context.updateProgress(PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED);
    }

    /**
     * Checks the VAS status from the contactless message. An unparseable status restarts the VAS
     * setup. OK or COMPLETE_TAP requests the VAS data. Any other status restarts the setup at
     * once, except on RBA devices, which first wait for the card read message.
     */
    private void requestVasData(UppMessage message) throws PoiLibFailureException {
        UppVasStatus vasStatus;

        try {
            vasStatus = UppVasStatus.get(message);
        } catch (IllegalArgumentException e) {
            setupVas();
            return;
        }

        if (vasStatus.equals(UppVasStatus.OK) || vasStatus.equals(UppVasStatus.COMPLETE_TAP)) {
            context.writeMessage(UppMessageId.VAS, UppMessageConstants.READ_VAS_DATA);
            status = Status.WAITING_FOR_VAS_DATA;
        } else {
            context.getLogger().i("VAS Data not available. Status Code: " + vasStatus);

            // Restart VAS process; RBA first waits for the coupon card read
            if (context.getAppType() == ApplicationType.RBA) {
                status = Status.WAITING_FOR_RBA_VAS_DATA_NOT_AVAIL_COUPON_READ;
            } else {
                setupVas();
            }
        }
    }

    /**
     * Hands VAS configuration to VasConfigState, which is given this instance to return to,
     * together with the current VAS mode and the merchant list from the card read options.
     */
    private void setupVas() {
        status = Status.WAITING_FOR_VAS_SETUP;
        setNextState(new VasConfigState(context, this));
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VAS_SETUP,
                new VasSetupConfig(vasMode, cardReadOptions.getVasMerchants())));
    }

    /**
     * Acts only on VAS messages. Parsed VAS data completes the request as CARD_DATA and disables
     * VAS. An empty result restarts the VAS setup.
     */
    private void readVasData(UppMessage message) throws PoiLibFailureException {
        if (message.getId() == UppMessageId.VAS) {
            context.getLogger().i("Vas Data Received");
            List<VasData> vasData = VasDataHelper.parseVasData(context, cardReadOptions.getVasMerchants(),
                    message.getData(),context.getLogger());
            if(vasData.size() > 0){
                setEvent(new RequestCompletePoiEvent(
                        RequestCompletePoiEvent.ResultType.CARD_DATA,
                        new UppRawCardData(vasData, cardSourceByte.getAsEntryModeString())));
                disableVas();
            } else {
                context.getLogger().i("Invalid VAS Data");
                setupVas();
            }
        }
    }

    /**
     * The status is set before the command is sent, so the device's reply is handled as the end of
     * the VAS disable.
     */
    private void disableVas() throws PoiLibFailureException {
        status = Status.WAITING_FOR_VAS_DISABLE;
        VasDataHelper.disableVas(context);
    }

    /**
     * Line item transactions show the line display form. Other payments show the message form with
     * prompt 2, the same screen goToDccState uses.
     */
    private void showIntermediateScreen() throws PoiLibFailureException {
        if (context.isLineItemTransaction()) {
            final UppMessage intermediateMessage =
                    FormsRequestHelper.createEntryRequest("LNDISP.K3Z");
            context.writeMessage(intermediateMessage);
        } else {
            final UppMessage intermediateMessage =
                    FormsRequestHelper.createEntryRequest(
                            "MSGTHICK.K3Z",
                            Collections.singletonList(
                                    new FormsRequestHelper.FormElement(
                                            "PROMPTLINE1",
                                            FormsRequestHelper.FormIdType.TEXT,
                                            String.valueOf(2))));
            context.writeMessage(intermediateMessage);
        }
    }

    /**
     * Kinds of error prompt for sendErrorPrompt. determineErrorPrompt turns each kind into the
     * prompt number sent to the device.
     */
    private enum ErrorPromptType {
        CHIP_INSERT_REQUIRED,
        BAD_MSR_READ,
        BAD_CONTACT_READ,
        BAD_CLESS_READ,
        CLESS_APPLICATION_BLOCKED
    }
}
