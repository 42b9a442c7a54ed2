/*
 * Base state for the UPP device flow that handles the point-of-sale requests common to every
 * subclass and supplies shared checks on device replies. Subclasses implement handleDeviceMessage
 * and may override handlePosMessage, falling back to this one for cancel and device-removed
 * requests. Both of those depend on whether host authorization has begun, as recorded in the
 * shared UppContext: while it has, a cancel is ignored and a removal is only recorded. The error
 * path always leads to a freshly built OnlineDeviceState.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageDebugLogger;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractUppDeviceState extends DeviceState<UppMessage> {
    /**
     * Shared context passed on to each successor state created here, such as OnlineDeviceState,
     * and used for all device writes and logging.
     */
    final UppContext context;

    AbstractUppDeviceState(UppContext context) {
        this.context = context;
    }

    @Override
    protected DeviceState<UppMessage> getErrorState() {
        // A new OnlineDeviceState is built on each call, so no error-path state object is reused
        // between failures.
        return new OnlineDeviceState(context);
    }

    @Override
    protected void handlePosMessage(PosRequestMessage posMessage) throws PoiLibFailureException {

        switch (posMessage.getType()) {
            case CANCEL:
                handleCancelEvent();
                break;

            case DEVICE_REMOVED:
                handleDeviceRemovedEvent();
                break;

            // Any other request type, including ones a subclass does not intercept, only raises an
            // informational event naming the type and the current state class; the state does not
            // change.
            default:
                handleUnknownMessageEvent(posMessage);
        }
    }

    void handleUnknownMessageEvent(PosRequestMessage posRequest) {
        setEvent(new InformationalPoiEvent(
                "Currently unable to handle message: "
                        + posRequest.getType().name()
                        + ". State: "
                        + getClass().getCanonicalName()));
    }

    private void handleCancelEvent() throws PoiLibFailureException {
        // Once host authorization has started the cancel is not acted on: no reset is sent and the
        // state stays as is, so the flow keeps waiting for the host reply.
        if (context.hasInitiatedHostAuth()) {
            setEvent(new InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"));
        } else {
            // The soft reset goes out before the error event and the prompt, so the device drops
            // the transaction before the cancelled form is requested.
            sendCancelMessage();
            setEvent(new ErrorPoiEvent("Cancelled by POS", 3137));
            // The cancelled prompt is only shown when no card is inserted.
            if (!context.isCardInserted()) {
                if (!context.isRbaDevice()) {
                    // Only non-RBA devices get a delay of 250 between the reset and the prompt;
                    // RBA devices are written to straight away.
                    context.addDelay(250);
                }
                context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));
            }
            // The next online state is told whether a card is still inserted, read again after the
            // prompt was written.
            setNextState(new OnlineDeviceState(context, context.isCardInserted()));
        }
    }

    void sendCancelMessage() throws PoiLibFailureException {
        // Used by the cancel path; subclasses can call it to reset the device without the rest of
        // the cancel handling.
        context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
    }

    void handleDeviceRemovedEvent() throws PoiLibFailureException {
        // During authorization the removal is only flagged on the context and logged, so the lane
        // can be closed after the host response arrives.
        if (context.hasInitiatedHostAuth()) {
            context.setHasReceivedDisconnectionEvent();
            context.getLogger().w("Device was removed during authorization! Must wait until host response is received before closing lane.");
        } else if (context.getAppType() != ApplicationType.ARC) {
            throw new PoiLibFailureException("Device was removed!", 0x1f44);
        }
    }

    /**
     * Verifies that the message has the expected id, and that the data is exactly
     * the same as the expected bytes.
     *
     * @param device the message being received from the device.
     * @param expectedId the expected UPP message id.
     * @param expectedBytes the expected data.
     * @throws PoiLibFailureException if expectations aren't met.
     */
    @SuppressWarnings("ConstantConditions") // legitimately throwing IAE on null args.
    void validateMessage(UppMessage device,
            UppMessageId expectedId,
            byte[] expectedBytes) throws PoiLibFailureException {
        // Null arguments are a caller error and raise IllegalArgumentException rather than
        // PoiLibFailureException. The id is checked before the data, and both mismatches produce
        // the same detailed message.
        if ((device == null) || (expectedId == null) || (expectedBytes == null)) {
            throw new IllegalArgumentException("Arguments cannot be null!");
        } else if (!(device.getId().equals(expectedId))) {
            throw new PoiLibFailureException(generateErrorMessage(device, expectedId, expectedBytes));
        } else if (!(device.getData().equalsBytes(expectedBytes))) {
            throw new PoiLibFailureException(generateErrorMessage(device, expectedId, expectedBytes));
        }
    }

    /**
     * Builds one string holding the received id and full byte dump followed by the expected id and
     * byte dump, each dump formatted by UppMessageDebugLogger over its whole array.
     */
    private String generateErrorMessage(UppMessage device, UppMessageId expectedId, byte[] expectedBytes) {
        StringBuilder errorMessage = new StringBuilder();
        errorMessage.append("Got unexpected message!");
        errorMessage.append(String.format("Received message id: %s. Message bytes: ", device.getId().name()));
        byte[] deviceMessageBytes = device.getData().toArray();
        UppMessageDebugLogger.formatInnerMessage(errorMessage, deviceMessageBytes, 0, deviceMessageBytes.length);
        errorMessage.append(String.format("Expected message id: %s. Message bytes: ", expectedId.name()));
        UppMessageDebugLogger.formatInnerMessage(errorMessage, expectedBytes, 0, expectedBytes.length);
        return errorMessage.toString();
    }

    /**
     * Unique to ARC device. Used to check the response status of the FORM_ENTRY request.
     * @param message the message from the ARC device.
     * @return true if the message was evaluated as a valid response to a FORM_ENTRY response.
     */
    protected boolean handleArcFormEntry(UppMessage message) {
        // Returns true for either the success or the error status byte, meaning the reply was
        // recognised and consumed; any other first byte, another message id or a non-ARC app
        // returns false so the caller handles the message itself.
        if ((context.getAppType() == ApplicationType.ARC) && message.getId().equals(UppMessageId.FORM_ENTRY)) {
            context.getLogger().d("handleArcFormResponse(24." + message.getFirstByte() + ")");
            final int FORM_ENTRY_SUCCESSFUL = 0x64;
            final int FORM_ENTRY_ERROR = 0x63;
            switch (message.getFirstByte()) {
                case FORM_ENTRY_SUCCESSFUL:
                    context.getLogger().d("ARC FORM_ENTRY was handled successfully");
                    return true;
                case FORM_ENTRY_ERROR:
                    context.getLogger().i("ARC FORM_ENTRY could not be handled!");
                    return true;
            }
        }
        return false;
    }

    protected void validateMessageHeader(UppMessage device, UppMessageId expectedId) throws PoiLibFailureException {
        // Delegates to DeviceStateHelper, which compares only the id and not the payload.
        DeviceStateHelper.validateMessageHeader(device, expectedId);
    }

    @Override
    protected abstract void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException;

}
