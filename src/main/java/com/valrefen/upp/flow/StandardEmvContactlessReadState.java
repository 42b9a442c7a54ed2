package com.valrefen.upp.flow;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.UppLocalChipTagConverter;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;

/**
 * A contactless EMV payment that the device carries to its end: the card's authorization request
 * (subcommand 3) goes to the host once the POS continues, the host's answer is handed back to the
 * device (04), and the device's confirmation (05) decides the outcome. Used on RBA devices and for
 * refunds.
 */
class StandardEmvContactlessReadState extends AbstractEmvContactlessReadState {

    StandardEmvContactlessReadState(final UppContext context, final boolean isRawCardRead, final boolean checkForVas) {
        super(context, isRawCardRead, checkForVas);
    }

    @Override
    void handleEmvDeviceMessage(final ImmutableByteBuffer data) throws PoiLibFailureException {
        final EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(context, data,
                CardSourceByte.EMV_CONTACTLESS, tagHolder);
        switch (response.getSubcommand()) {
            case 2:
                handleTrack2Data(response);
                break;
            case 3:
                handleEmvAuthRequest(response);
                break;
            case 5:
                setTags(response);
                handleResponseCode();
                break;
            case 9:
                handleResumed();
                break;
            default:
                context.getLogger().d("Ignoring contactless EMV subcommand " + response.getSubcommand());
        }
    }

    /**
     * The device has resumed after the final skip; the host's answer decides the outcome.
     */
    void handleResumed() throws PoiLibFailureException {
        if (status != Status.WAITING_FOR_RESUME || !hasResponseFromHost()) {
            return;
        }
        if (hasErrorFromHost() || hasKeyError) {
            sendErrorEventAndFinish();
        } else {
            handlePaymentComplete();
        }
    }

    @Override
    void handleAuthDataReceived() throws PoiLibFailureException {
        handleBasicDataAvailable();
    }

    /**
     * The POS has the card: the authorization request goes to it, with a PIN captured for an SCA
     * upgrade if there is one.
     */
    @Override
    void handleContinuePayment() throws PoiLibFailureException {
        final com.valrefen.poilib.PaymentData paymentData = createPaymentData();
        setEvent(new AuthRequestEvent(paymentData));
        context.setHasInitiatedHostAuth(true);
        status = Status.WAITING_FOR_AUTH_RESPONSE;
        showAuthorizingPrompt();
    }

    @Override
    void handleAuthorization(final PosRequestMessage message) throws PoiLibFailureException {
        if (status != Status.WAITING_FOR_AUTH_RESPONSE) {
            handleUnknownMessageEvent(message);
            return;
        }
        context.setHostResponseData((HostResponseData) message.getData());
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
        if (handleInterac(message)) {
            return;
        }
        context.setHasInitiatedHostAuth(false);
        if (shouldPromptForInsert()) {
            sendInsertErrorPrompt();
        } else if (shouldPromptForPin()) {
            resumeWithOnlinePin();
        } else if (hasKeyError) {
            sendErrorEventAndFinish();
        } else {
            completeWithHostResponse();
        }
    }

    /**
     * Hands the host's answer to the device, whose confirmation then ends the payment.
     */
    void completeWithHostResponse() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createAuthResponsePayload(
                UppLocalChipTagConverter.parseHostResponseDataTags(context, context.getHostResponseData())));
        status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
    }

    /**
     * A refund the card has accepted still needs the host when it has not answered yet.
     */
    @Override
    void handleRefundComplete() throws PoiLibFailureException {
        if (hasResponseFromHost()) {
            sendPaymentCompleteEvent();
        } else {
            status = Status.INACTIVE;
            setNextState(new HostAuthorizationState(context, opts.getBinMap()));
            passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, createPaymentData()));
        }
    }

    /**
     * Shows the outcome (nothing when there is none, e.g. after a raw read) and returns online.
     */
    @Override
    void finishTransaction(final AuthorizationStatus authStatus) throws PoiLibFailureException {
        status = Status.INACTIVE;
        context.setHasInitiatedHostAuth(false);
        if (authStatus != null) {
            final UppMessage endMessage = FormsRequestHelper.showTransactionEndPrompt(context, authStatus);
            context.writeMessage(endMessage);
        }
        setNextState(new OnlineDeviceState(context, authStatus == null && !context.isLineItemTransaction()));
    }

    @Override
    void vasDisabled() throws PoiLibFailureException {
        finishTransaction(null);
    }
}
