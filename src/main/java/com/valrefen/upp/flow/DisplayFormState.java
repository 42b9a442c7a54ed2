/*
 * Each POS request is handled in handlePosMessage; only SIG_CAP leaves the state waiting, with
 * waitingForSignature set until handleDeviceMessage gets the SIGNATURE answer. SHOW_DISPLAY and an
 * unsupported SIG_CAP both move to the online state at once, without waiting for the device.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.DisplayRequest;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.sigcap.SigCapResponse;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.sigcap.UppSigCapData;

/**
 * Shows a form or a message the POS asks for (SHOW_DISPLAY) or captures a signature (SIG_CAP),
 * then returns to the online state. The device answers SIGNATURE with '0' and the encoded pen strokes, or another
 * status when the card holder cancelled.
 */
class DisplayFormState extends AbstractUppDeviceState {
    /**
     * True only between sending the signature request and receiving SIGNATURE.
     */
    private boolean waitingForSignature;

    DisplayFormState(final UppContext context) {
        super(context);
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case SHOW_DISPLAY:
                final DisplayRequest<?> request = (DisplayRequest<?>) message.getData();
                // A String content becomes a plain message prompt sent as FORM_ENTRY; any other
                // content enters the named form with the request's labels.
                if (request.getContent() instanceof String) {
                    context.writeMessage(UppMessageId.FORM_ENTRY,
                            FormsRequestHelper.getMessagePromptPayload((String) request.getContent()));
                } else {
                    context.writeMessage(FormsRequestHelper.createEntryRequest(request.getFormName(), request.getLabels()));
                }
                // No reply to the display is awaited; the online state handles anything the device
                // sends next.
                setNextState(new OnlineDeviceState(context, false));
                break;
            case SIG_CAP:
                // Devices without signature capture get error 3140 and no device request.
                if (!context.isSigCapDevice()) {
                    setEvent(new ErrorPoiEvent("Signature capture is not supported on this device", 3140));
                    setNextState(new OnlineDeviceState(context, false));
                    return;
                }
                // The request names no form or length, so the device's defaults are used.
                context.writeMessage(FormsRequestHelper.createSignatureRequest(null, 0));
                // The state stays current so that the SIGNATURE answer comes back here.
                waitingForSignature = true;
                break;
            default:
                super.handlePosMessage(message);
        }
    }

    @Override
    protected void handleDeviceMessage(final UppMessage message) {
        // Other messages, or a SIGNATURE that was not asked for, are logged and dropped.
        if (!waitingForSignature || message.getId() != UppMessageId.SIGNATURE) {
            context.getLogger().i("Ignoring device message while showing a form: " + message.getId().name());
            return;
        }
        waitingForSignature = false;
        if (message.getFirstByte() == '0') {
            final byte[] data = message.getData().toArray();
            // Drops the leading status byte: a 5-byte payload of '0' and four stroke bytes gives a
            // 4-byte strokes array.
            final byte[] strokes = new byte[data.length - 1];
            System.arraycopy(data, 1, strokes, 0, strokes.length);
            setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.SIG_CAP_COMPLETE,
                    new SigCapResponse(UppSigCapData.parseSigCapData(strokes))));
        } else {
            // Any status other than '0' is reported as a cancel with error 3133.
            setEvent(new ErrorPoiEvent("Signature capture cancelled", 3133));
        }
        // Success and cancel both end in the online state.
        setNextState(new OnlineDeviceState(context, false));
    }
}
