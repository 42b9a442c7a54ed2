package com.valrefen.upp.payment;

import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;

/**
 * The EMV status message (subcommand 01): after the "01.0000" header, FS-separated fields tell
 * whether the EMV flow is suspended ("1"), the current EMV step, and how the application was
 * selected ("M" manually by the card holder, "A" automatically).
 */
public class EmvStatusMessage {
    public final String emvFlowSuspended;
    public final String currentEmvStep;
    public final String applicationSelected;

    public EmvStatusMessage(final ImmutableByteBuffer payload) {
        final String[] fields = payload.parseAsString(UppConstants.UPP_CHARSET).split("\u001c", -1);
        this.emvFlowSuspended = fields.length > 1 ? fields[1] : "";
        this.currentEmvStep = fields.length > 2 ? fields[2] : "";
        this.applicationSelected = fields.length > 3 ? fields[3] : "";
    }

    @Override
    public String toString() {
        return "Suspended: " + emvFlowSuspended + "\nCurrent EMV step: " + currentEmvStep
                + "\nApplication selected: " + applicationSelected;
    }
}
