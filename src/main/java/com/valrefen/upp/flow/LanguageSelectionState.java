package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppSupportedLanguage;
import com.valrefen.upp.forms.FormsRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the card holder pick the transaction's language on the LANG form, one button btn1, btn2 ...
 * for each of the device's languages, then hands the payment request it was given back to the
 * card read state. A cancelled form keeps the current language.
 */
class LanguageSelectionState extends AbstractUppDeviceState {
    private static final String LANGUAGE_FORM = "LANG.K3Z";

    private final CardReadState stateAfterSelection;
    private PosRequestMessage paymentRequest;

    LanguageSelectionState(final UppContext context, final CardReadState stateAfterSelection) {
        super(context);
        this.stateAfterSelection = stateAfterSelection;
    }

    @Override
    protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
        if (message.getType() != PosRequestMessageType.PAYMENT) {
            super.handlePosMessage(message);
            return;
        }
        paymentRequest = message;
        final List<FormsRequestHelper.FormElement> buttons = new ArrayList<>();
        for (int i = 1; i <= context.getLanguageCount(); i++) {
            buttons.add(FormsRequestHelper.showButton("btn" + i));
        }
        context.writeMessage(FormsRequestHelper.createEntryRequest(LANGUAGE_FORM, buttons));
    }

    /**
     * A FORM_ENTRY reply of '0' and the pressed button's digit selects that language.
     */
    @Override
    protected void handleDeviceMessage(final UppMessage message) {
        if (message.getId() != UppMessageId.FORM_ENTRY || paymentRequest == null) {
            context.getLogger().i("Ignoring device message during language selection: " + message.getId().name());
            return;
        }
        if (message.getFirstByte() == '0' && message.getData().size() > 1
                && Character.isDigit(message.getData().get(1))) {
            final int index = message.getData().get(1) - '0';
            context.setCurrentTransactionLanguage(UppSupportedLanguage.getLanguageByIndex(index, context));
            context.getLogger().i("Language selected: " + context.getCurrentTransactionLanguage().name());
        } else {
            context.getLogger().i("Language selection cancelled");
        }
        setNextState(stateAfterSelection);
        passPosRequestMessageToNextState(paymentRequest);
    }
}
