package com.valrefen.upp.flow;

import com.valrefen.binmap.BinMap;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryHelper;

/**
 * Host authorization of a payment whose card has already been read (swipe, manual entry, quick
 * chip after removal). Expects CONTINUE_PAYMENT with the payment data, asks the POS to authorize
 * it, then shows the outcome from the AUTHORIZATION answer and returns to the online state.
 */
class HostAuthorizationState extends AbstractUppDeviceState {
    private enum Status {
        INACTIVE,
        AUTHORIZING
    }

    private final BinMap binMap;
    private Status status = Status.INACTIVE;
    private PaymentData paymentData;

    HostAuthorizationState(final UppContext context, final BinMap binMap) {
        super(context);
        this.binMap = binMap;
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case CONTINUE_PAYMENT:
                if (status != Status.INACTIVE) {
                    handleUnknownMessageEvent(message);
                    return;
                }
                paymentData = (PaymentData) message.getData();
                paymentData.setScaUpgrade(context.isScaUpgradeRequested());
                setEvent(new AuthRequestEvent(paymentData));
                context.setHasInitiatedHostAuth(true);
                context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);
                status = Status.AUTHORIZING;
                break;
            case AUTHORIZATION:
                if (status != Status.AUTHORIZING) {
                    handleUnknownMessageEvent(message);
                    return;
                }
                handleAuthorization((HostResponseData) message.getData());
                break;
            default:
                super.handlePosMessage(message);
        }
    }

    /**
     * The outcome is reported before the end prompt is written, so a device that went away while
     * the host answered does not lose the result.
     */
    private void handleAuthorization(final HostResponseData hostResponseData) throws PoiLibFailureException {
        context.setHostResponseData(hostResponseData);
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
        context.setHasInitiatedHostAuth(false);
        status = Status.INACTIVE;
        final String language = context.getCurrentTransactionLanguage().language;
        if (hostResponseData.getStatus().isApproved()) {
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
                    new FinalPaymentResult(paymentData, hostResponseData, context.getInteracData(), language)));
        } else {
            setEvent(new ErrorPoiEvent(hostResponseData, language, paymentData));
        }
        setNextState(new OnlineDeviceState(context, false));
        if (!MultiSensoryHelper.displayMultiSensoryTimeForm(context, binMap, paymentData.getCardData(),
                hostResponseData.getStatus())) {
            context.writeMessage(FormsRequestHelper.showTransactionEndPrompt(context, hostResponseData.getStatus()));
        }
    }

    /**
     * Device messages while authorizing (form timeouts, card status) change nothing.
     */
    @Override
    protected void handleDeviceMessage(final UppMessage deviceMessage) {
        context.getLogger().i("Ignoring device message during host authorization: " + deviceMessage.getId().name());
    }
}
