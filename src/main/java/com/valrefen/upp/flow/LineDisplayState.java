/*
 * handlePosMessage does all the work for a LINE_ITEM request. It replaces the line items kept by
 * the context's line item helper, builds the matching form elements, and writes them to the
 * device, either by entering the form or by editing the form already shown. It then hands
 * LINE_ITEM_UPDATED to the return state. Device messages are never acted on here.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.LineDisplayRequest;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.forms.FormsRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the POS's line items on the line display form (LNDISP), one text element LINE1, LINE2 ...
 * each, and goes back to the state it came from with LINE_ITEM_UPDATED.
 */
class LineDisplayState extends AbstractUppDeviceState {
    private static final String LINE_DISPLAY_FORM = "LNDISP.K3Z";

    /**
     * Becomes the next state and receives LINE_ITEM_UPDATED.
     */
    private final AbstractUppDeviceState returnState;
    private final boolean showForm;

    /**
     * @param showForm the form is entered first, as no line display is on screen yet.
     */
    LineDisplayState(final UppContext context, final AbstractUppDeviceState returnState, final boolean showForm) {
        super(context);
        this.returnState = returnState;
        this.showForm = showForm;
    }

    /**
     * When the helper has no active line display, the form must be entered; otherwise its elements
     * are edited in place.
     */
    LineDisplayState(final UppContext context, final AbstractUppDeviceState returnState) {
        this(context, returnState, !context.getLineItemHelper().isActive());
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        if (message.getType() != PosRequestMessageType.LINE_ITEM) {
            super.handlePosMessage(message);
            return;
        }
        final LineDisplayRequest request = (LineDisplayRequest) message.getData();
        // Clearing first makes the helper hold exactly the lines of this request.
        context.getLineItemHelper().clearLineItems(false);
        final List<FormsRequestHelper.FormElement> elements = new ArrayList<>();
        // Elements are numbered from 1: lines "Coffee" and "Tea" give LINE1 "Coffee" and LINE2
        // "Tea".
        int lineNumber = 1;
        for (final String line : request.getLines()) {
            context.getLineItemHelper().addLineItem(line);
            elements.add(new FormsRequestHelper.FormElement("LINE" + lineNumber++, FormsRequestHelper.FormIdType.TEXT, line));
        }
        context.setLineItemTransaction(true);
        // Entering the form also reports POS_DISPLAY progress; an edit only updates the text
        // elements already on screen.
        if (showForm) {
            context.updateProgress(PoiDeviceProgressMessage.POS_DISPLAY);
            context.writeMessage(FormsRequestHelper.createEntryRequest(LINE_DISPLAY_FORM, elements));
        } else {
            context.writeMessage(FormsRequestHelper.createFormEditRequest(elements));
        }
        setNextState(returnState);
        // The return state sees LINE_ITEM_UPDATED as its next POS request.
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.LINE_ITEM_UPDATED));
    }

    @Override
    protected void handleDeviceMessage(final UppMessage message) {
        // Device messages are logged and have no effect.
        context.getLogger().i("Ignoring device message during line display: " + message.getId().name());
    }
}
