/*
 * Runs a payment terminal while its lane is open and no sub-flow is active, keeping one Status
 * value that says which device reply it is waiting for. POS requests are accepted only while the
 * status is INACTIVE. Each request either hands itself to a new state through setNextState and
 * passPosRequestMessageToNextState, or writes a device message and sets a waiting status.
 * handleDeviceMessage then matches the reply against that status, raises the completion event and
 * returns to INACTIVE. Between operations it redraws the idle or line-item screen after card
 * removal, and it retries failed form displays before falling back to the offline screen.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ConfigWriteRequest;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.CardStatusResponse;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigId;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.InputConfigId;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.forms.FormsRequestHelper;

public class OnlineDeviceState extends AbstractUppDeviceState {

    /**
     * Lets init run its body once per instance, so a repeated call does not reset transaction data
     * or report the lane opened a second time.
     */
    private boolean alreadyInitialized = false;
    private final boolean showAdOnInit;
    private final boolean sendLaneOpenMessageOnInit;

    /**
     * Names the device reply being waited for; every POS request is refused unless this is
     * INACTIVE.
     */
    Status status;
    /**
     * Counts form display failures since the last fallback to the offline screen;
     * handleInactiveFormEntry compares it with MAX_FORM_FAILURES.
     */
    int formFailCount = 0;
    public static final int MAX_FORM_FAILURES = 3;
    /**
     * Holds the payment request while the pre-payment config write is pending, so goToPaymentStart
     * can forward it once the CONFIG_WRITE reply arrives.
     */
    private PosRequestMessage paymentMessage;

    /**
     * Set when an RBA device reports a cancelled form entry; the next LINE_ITEM request then
     * passes true to LineDisplayState even with line items active, and clears it.
     */
    private boolean rbaLineItemCancelBug;

    /**
     * Never announces the lane as opened.
     */
    OnlineDeviceState(UppContext context, boolean showAdOnInit) {
        this(context, showAdOnInit, false);
    }

    /**
     * Shows the idle screen on init and does not announce the lane.
     */
    OnlineDeviceState(UppContext context){
        this(context, true);
    }

    OnlineDeviceState(UppContext context, boolean showAdOnInit, boolean sendLaneOpenMessageOnInit) {
        super(context);
        this.showAdOnInit = showAdOnInit;
        this.sendLaneOpenMessageOnInit = sendLaneOpenMessageOnInit;
        status = Status.INACTIVE;
    }

    @Override
    protected void init() throws PoiLibFailureException {
        if(alreadyInitialized){
            return;
        }
        context.resetTransactionData();
        // A failure to draw the idle screen is only logged, so init still reaches the lane-open
        // callback and marks itself initialized.
        if (showAdOnInit) {
            try {
                showNextScreen();
            } catch (PoiLibFailureException pfe) {
                context.getLogger().w("Failed to display Valrefen logo!");
            }
        } else if (context.getAppType() == ApplicationType.ARC) {
            // On ARC, the next screen is shown once the device reports its current form response.
            status = Status.WAITING_FOR_ARC_FORM_RESPONSE;
        }
        if (sendLaneOpenMessageOnInit) {
            PoiDeviceCallbacks callbackHandler = context.getDeviceCallbacks();
            // The callback handler is optional; when it is null the lane-opened notice is skipped.
            if (callbackHandler != null) {
                callbackHandler.onLaneOpened(context.getDevice());
            }
        }
        alreadyInitialized = true;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // Any message that the matching case does not consume breaks out of the switch and is only
        // logged at the end.
        switch (status) {
            case WAITING_FOR_ARC_FORM_RESPONSE:
                int firstByte = message.getFirstByte();
                // Only these four first-byte values end the ARC wait; any other message leaves the
                // status unchanged.
                if (firstByte == 56 || firstByte == 57 ||
                        firstByte == 99 || firstByte == 100) {
                    status = Status.INACTIVE;
                    showNextScreen();
                    return;
                }
                break;
            case INACTIVE:
                // handleInactive returns false both for ignored messages and for ones that only
                // raised an informational event, so both kinds are also logged below.
                if (handleInactive(message)) {
                    return;
                }
                break;
            case WAITING_FOR_DIRECT_MESSAGE:
                // Any device message counts as the reply to a direct message, whatever its id.
                setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DIRECT_MESSAGE, message));
                status = Status.INACTIVE;
                return;
            case WAITING_FOR_CONFIG_SET:
                // Replies other than CONFIG_WRITE leave the wait in place.
                if(message.getId() != UppMessageId.CONFIG_WRITE){
                    break;
                }
                setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.SET_CONFIG_COMPLETE, message));
                status = Status.INACTIVE;
                return;

            // Any device message completes the lane close; the status is reset and the offline
            // state queued before the lane-closed callback runs.
            case WAITING_FOR_LANE_CLOSE:
                status = Status.INACTIVE;
                setNextState(new OfflineDeviceState(this.context));

                PoiDeviceCallbacks callbackHandler = context.getDeviceCallbacks();
                if (callbackHandler != null) {
                    callbackHandler.onLaneClosed(context.getDevice());
                }
                return;
            case WAIT_FOR_PREPAYMENT_CONFIG:
                // The CONFIG_WRITE reply to the DISPLAY_ENTER_CARD write from handlePaymentRequest
                // starts the payment with the stored request.
                if(message.getId().equals(UppMessageId.CONFIG_WRITE)){
                    goToPaymentStart();
                    return;
                }
                break;
            case WAIT_FOR_OFFLINE:
                // Reached after repeated form failures; the OFFLINE reply returns to INACTIVE and
                // tries the normal screen again.
                if(message.getId() == UppMessageId.OFFLINE){
                    status = Status.INACTIVE;
                    showNextScreen();
                    return;
                }
                break;
        }
        context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s", status.name(), message.getId().name()));
    }

    @Override
    protected void handlePosMessage(PosRequestMessage nextRequest) throws PoiLibFailureException {
        // One operation at a time: while a device reply is pending, each POS request is dropped
        // with an informational event rather than queued.
        if (status != Status.INACTIVE) {
            setEvent(new InformationalPoiEvent("Pos request ignored because in middle of op: " + status.name()));
            return;
        }

        switch (nextRequest.getType()) {
            case CLOSE_LANE:
                closeLane();
                break;
            case REBOOT:
                // The heartbeat timer is started only for IP connections, and before the reboot
                // message goes out.
                if(context.getDevice().getProperties().getConnectionType() == PoiDeviceConnectionType.IP)
                    context.startHeartbeatTimer();
                rebootDevice();
                break;
            case POLL_DEVICE:
                // pollDevice decides the result; an unavailable device is reported as error code
                // 3120.
                if (context.pollDevice()) {
                    setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"));
                } else {
                    setEvent(new ErrorPoiEvent("Device is unavailable", 3120));
                }
                break;
            case CARD_READ:
                // Hand-offs follow one pattern: queue the next state, forward the same request to
                // it, and for some types start the heartbeat timer.
                setNextState(new CardReadState(context));
                passPosRequestMessageToNextState(nextRequest);
                context.startHeartbeatTimer();
                break;
            case SEND_MESSAGE:
                sendDirectMessage((UppMessage) nextRequest.getData());
                break;
            case FILE_WRITE:
                setNextState(new FileWriteState(context, true));
                passPosRequestMessageToNextState(nextRequest);
                context.startHeartbeatTimer(true);
                break;
            case DEVICE_FILES_INFO:
                setNextState(new GetFileContentsState(context, true));
                passPosRequestMessageToNextState(nextRequest);
                break;
            case CONFIG:
                setConfig((ConfigWriteRequest) nextRequest.getData());
                break;
            case READ_CONFIG:
                setNextState(new ConfigReadState(context, true));
                passPosRequestMessageToNextState(nextRequest);
                break;
            case PAYMENT:
                handlePaymentRequest(nextRequest);
                break;
            case OPEN_LANE:
                context.getLogger().i("Ignoring LANE_OPEN message since lane is already open!");
                break;
            case SHOW_DISPLAY:
            case SIG_CAP:
                setNextState(new DisplayFormState(this.context));
                passPosRequestMessageToNextState(nextRequest);
                break;
            case PROMPT_TIP:
                setNextState(new TipPromptState(this.context));
                passPosRequestMessageToNextState(nextRequest);
                context.startHeartbeatTimer();
                break;
            case LINE_ITEM:
                // The third argument is true when line items are not yet active, or when an RBA
                // cancel was seen since the last LINE_ITEM; the flag is cleared after the
                // hand-off.
                setNextState(new LineDisplayState(context, this, !context.getLineItemHelper().isActive() || rbaLineItemCancelBug));
                passPosRequestMessageToNextState(nextRequest);
                rbaLineItemCancelBug = false;
                break;
            // Accepted and ignored in this state.
            case LINE_ITEM_UPDATED:
                break;
            case CANCEL:
                // With no active line items a cancel has nothing to stop and is dropped; otherwise
                // it falls through to the default handling.
                if (!context.getLineItemHelper().isActive()) {
                    break;
                }
            default:
                super.handlePosMessage(nextRequest);
        }
    }

    /**
     * Starts the heartbeat and keeps the request. Unless manual entry is shown or disabled, it
     * first writes DISPLAY_ENTER_CARD as "0" and waits for the CONFIG_WRITE reply before starting
     * the payment.
     */
    private void handlePaymentRequest(PosRequestMessage request) throws PoiLibFailureException {
        context.startHeartbeatTimer();
        this.paymentMessage = request;
        if(context.isShowManualEntry() || context.isManualEntryDisabled()){
            goToPaymentStart();
        } else {
            ConfigElementRequest configReq = new ConfigElementRequest(KnownConfigId.DISPLAY_ENTER_CARD, "0");
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(configReq));
            status = Status.WAIT_FOR_PREPAYMENT_CONFIG;
        }
    }

    /**
     * Returns to INACTIVE and forwards the stored payment request to a new PaymentStartState.
     */
    private void goToPaymentStart() {
        this.status = Status.INACTIVE;

        setNextState(new PaymentStartState(this.context));
        passPosRequestMessageToNextState(this.paymentMessage);
    }

    private void sendDirectMessage(UppMessage message) throws PoiLibFailureException {
        context.writeMessage(message);
        status = Status.WAITING_FOR_DIRECT_MESSAGE;
    }

    private void setConfig(ConfigWriteRequest request) throws PoiLibFailureException {
        // The POS key is mapped to a config id through InputConfigId before the write; the reply
        // is matched in the WAITING_FOR_CONFIG_SET case.
        ConfigId id = InputConfigId.get(request.getKey());
        ConfigElementRequest reqData = new ConfigElementRequest(id, request.getInputValue());
        context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(reqData));
        status = Status.WAITING_FOR_CONFIG_SET;
    }

    private void closeLane() throws PoiLibFailureException {
        // The lane counts as closed only when the device answers; see the WAITING_FOR_LANE_CLOSE
        // case.
        context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
        status = Status.WAITING_FOR_LANE_CLOSE;
    }

    /**
     * Picks the screen for the idle lane. With line-item support and an active line-item list it
     * shows the LNDISP.K3Z form under POS_DISPLAY progress. Otherwise it clears line-item device
     * data when supported, reports IDLE, and shows either the offline screen or the AD1.K3Z form.
     */
    private void showNextScreen() throws PoiLibFailureException {
        if (context.supportsLineItems()) {
            if (context.getLineItemHelper().isActive()) {
                context.updateProgress(PoiDeviceProgressMessage.POS_DISPLAY);
                context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
                return;
            }
            context.resetSupportsLineItemsDeviceData();
        }
        context.updateProgress(PoiDeviceProgressMessage.IDLE);
        if (context.isOfflineAdvertisingEnabled()) {
            context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
        } else {
            context.writeMessage(FormsRequestHelper.createEntryRequest("AD1.K3Z"));
        }
    }

    private void rebootDevice() throws PoiLibFailureException {
        context.writeMessage(new UppMessage(UppMessageId.REBOOT, UppMessageConstants.EMPTY_PAYLOAD));
        // IP and Bluetooth devices also get a heartbeat message right after the reboot request.
        if (context.isIpOrBluetoothDevice()) {
            context.writeMessage(UppMessageId.HEARTBEAT, UppMessageConstants.EMPTY_PAYLOAD);
        }
    }

    /**
     * Returns true when a FORM_ENTRY message is consumed; any other id returns false so card
     * status handling can try it.
     */
    private boolean handleInactiveFormEntry(UppMessage message) throws PoiLibFailureException {
        if (!message.getId().equals(UppMessageId.FORM_ENTRY)) {
            return false;
        }

        switch(message.getFirstByte()) {
            case 48:
                if(message.getData().get(1) == 27) { // 0x1b: form cancelled
                    // A cancelled form is always consumed, but only on RBA does it set the flag
                    // for the next LINE_ITEM request.
                    rbaLineItemCancelBug = context.getAppType() == ApplicationType.RBA;
                    return true;
                }
                return false;
            case 86: // Video/Animation Complete
                context.getLogger().i("Received a video/animation complete message.");
                return true;
            case 56:
            case 57:
                // With MAX_FORM_FAILURES at 3, failures one to three redraw the screen and raise
                // the count to 3. The fourth sends a soft reset and the offline message, waits in
                // WAIT_FOR_OFFLINE and resets the count to 0.
                if(formFailCount == MAX_FORM_FAILURES){
                    context.getLogger().e("Error trying to display form, sending offline message.");
                    status = Status.WAIT_FOR_OFFLINE;
                    context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_STOP_ACTION_PAYLOAD);
                    context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
                    formFailCount = 0;
                    return true;
                }
                showNextScreen();
                formFailCount++;
                return true;
            default:
                // Any remaining first byte is left to handleArcFormEntry.
                return handleArcFormEntry(message);

        }
    }

    private boolean handleInactiveCardStatus(UppMessage message) throws PoiLibFailureException {
        if (message.getId().equals(UppMessageId.CARD_STATUS)) {
            CardStatusResponse response = new CardStatusResponse(message);
            // Only card removal redraws the screen; other card statuses fall through to the ignore
            // path.
            if (response.getStatus().equals(CardStatusResponse.CardStatus.REMOVED)) {
                showNextScreen();
                return true;
            }
        }
        return false;
    }

    private boolean handleInactive(UppMessage message) throws PoiLibFailureException {
        if (handleInactiveFormEntry(message)) {
            return true;
        } else if (handleInactiveCardStatus(message)) {
            return true;
        } else if (message.getId() != UppMessageId.OFFLINE) {
            setEvent(new InformationalPoiEvent("Device request ignored because no op is running: " + status.name()));
        }
        return false;
    }

    enum Status {
        WAITING_FOR_ARC_FORM_RESPONSE,
        INACTIVE,
        WAITING_FOR_DIRECT_MESSAGE,
        WAITING_FOR_CONFIG_SET,
        WAITING_FOR_LANE_CLOSE,
        WAIT_FOR_PREPAYMENT_CONFIG,
        WAIT_FOR_OFFLINE,
    }
}
