/*
 * Static helpers shared by the flow states for PIN entry and message id checks. requestPin builds
 * and writes a PIN_ENTRY request, and waitingForPinEntry checks the reply id through
 * validateMessageHeader and turns the reply into a PinEntryResponse. validateMessageHeader is also
 * what AbstractUppDeviceState delegates to.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.card.UppPinReadStatus;

final class DeviceStateHelper {

    private DeviceStateHelper() {
        // Prevent instantiation
    }

    static PinEntryResponse waitingForPinEntry(UppMessage deviceMessage) throws PoiLibFailureException {
        validateMessageHeader(deviceMessage, UppMessageId.PIN_ENTRY);
        // The first byte carries the status; on PIN_ENTERED the rest of the payload after that
        // byte is the PIN data.
        final UppPinReadStatus pinReadStatus = UppPinReadStatus.getStatus(deviceMessage.getFirstByte());
        if (pinReadStatus == UppPinReadStatus.PIN_ENTERED) {
            UppPinData uppPinData = new UppPinData(deviceMessage.getData().slice(1));
            return new PinEntryResponse(0, "Success", uppPinData);
        } else {
            // Cancellation or an invalid form maps to 3133 and any other failure status to 3132;
            // no PIN data is returned on failure.
            int errorCode = (pinReadStatus == UppPinReadStatus.CANCELLED_OR_INVALID_FORM)
                    ? 3133
                    : 3132;
            final String message = "Failed to read PIN read for reason: " + pinReadStatus.name();
            return new PinEntryResponse(errorCode, message, null);
        }
    }

    static void requestPin(UppContext context, UppCardData cardData, String amount) throws PoiLibFailureException {
        final UppPayloadBuilder uppUiPayloadBuilder = new UppPayloadBuilder();
        // The context picks the key from the card BIN and the amount; exactly one of the two key
        // constants opens the payload.
        if(context.useAmexPinEncryptionKey(cardData.bin(), amount)){
            uppUiPayloadBuilder.add(UppMessageConstants.PIN_ENTRY_AMEX);
            context.getLogger().d("Encryption Key - AMEX");
        } else {
            uppUiPayloadBuilder.add(UppMessageConstants.PIN_ENTRY_DEFAULT);
            context.getLogger().d("Encryption Key - DEFAULT");
        }

        // Only the RBA app type adds the masked PAN, placed before the field separator.
        if (context.getAppType() == ApplicationType.RBA) {
            uppUiPayloadBuilder.add(cardData.maskedPanPinEntry());
        }

        // After a field separator comes the form name: ARC uses the physical-keypad form, any
        // other app type the default PIN form.
        uppUiPayloadBuilder.fs()
                .add((context.getAppType() == ApplicationType.ARC) ? "PIN_PHYSICAL_KEYPAD.K3Z" : "PIN.K3Z")
                .build();
        context.writeMessage(UppMessageId.PIN_ENTRY, uppUiPayloadBuilder.build());
    }

    /**
     * Verifies that the message has the expected id.
     *
     * @param device the message being received from the device.
     * @param expectedId the expected UPP message id.
     * @throws PoiLibFailureException if expectations aren't met.
     */
    static void validateMessageHeader(UppMessage device, UppMessageId expectedId) throws PoiLibFailureException {
        // Only the id is compared; the payload is not inspected, unlike validateMessage in the
        // base state.
        if (!(device.getId().equals(expectedId))) {
            throw new PoiLibFailureException(generateErrorMessage(device, expectedId));
        }
    }

    private static String generateErrorMessage(UppMessage device, UppMessageId expectedId) {
        return String.format("Expected message id: %s. Actual id: %s.", expectedId.name(), device.getId().name());
    }

}
