package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;

/**
 * Saves and restores the device's EMV screen around another form (DCC, line display) shown in the
 * middle of a chip transaction. Save is SAVE_RESTORE_STATE "1", restore is "2"; the device answers
 * '0' when it did so.
 */
final class SaveRestoreHelper {
    private static final byte[] SAVE_STATE_PAYLOAD = {'1'};
    private static final byte[] RESTORE_STATE_PAYLOAD = {'2'};

    private SaveRestoreHelper() { }

    /**
     * Only UPP (not RBA) devices keep an EMV transaction's screen, and only the chip read states
     * have one to keep.
     */
    static boolean requiresSaveRestoreState(final UppContext context, final AbstractUppDeviceState state) {
        return !context.isRbaDevice()
                && (state instanceof EmvReadState || state instanceof PreTapEmvContactlessReadState);
    }

    static void sendSaveState(final UppContext context) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.SAVE_RESTORE_STATE, SAVE_STATE_PAYLOAD);
    }

    static void sendRestoreState(final UppContext context) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.SAVE_RESTORE_STATE, RESTORE_STATE_PAYLOAD);
    }

    static boolean validateSaveRestoreStateMessage(final UppMessage message) {
        return message.getId() == UppMessageId.SAVE_RESTORE_STATE && message.getFirstByte() == '0';
    }
}
