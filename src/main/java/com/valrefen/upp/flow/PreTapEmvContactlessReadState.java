package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.UppContext;

/**
 * A contactless EMV payment tapped before the POS settles the amount (UPP devices, sales). The
 * card has gone by the time the host answers, so the device is only resumed past its automatic
 * end prompt, and the host's answer decides the outcome.
 */
class PreTapEmvContactlessReadState extends StandardEmvContactlessReadState {

    PreTapEmvContactlessReadState(final UppContext context, final boolean isRawCardRead, final boolean checkForVas) {
        super(context, isRawCardRead, checkForVas);
    }

    @Override
    void completeWithHostResponse() throws PoiLibFailureException {
        sendFinalClessSkip();
    }
}
