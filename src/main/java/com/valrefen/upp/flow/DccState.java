/*
 * Runs dynamic currency conversion inside another state's flow and hands control back to that
 * state with a DccSelectionData result. A DCC_RATES_REQUEST raises a rates lookup event; the
 * following PROMPT_DCC carries the rates and, if supported, the state optionally saves the device
 * state first and then shows a form with flag elements. If that form's reply fails, it falls back
 * to a text form whose values are written one user variable at a time, each incoming
 * VARIABLE_WRITE message triggering the next write. The pressed button is mapped to accepted,
 * declined, cancelled or error, after a restore of the saved state when one was saved. The status
 * field records which save/restore reply is awaited.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.dcc.DccRatesPromptData;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableRequestHelper;

import java.util.ArrayList;
import java.util.List;

class DccState extends AbstractUppDeviceState {
    /**
     * Fallbacks used when the prompt data has no merchant local currency alpha or numeric code;
     * the numeric code also names the local flag file.
     */
    private static final String DEFAULT_LOCAL_CURRENCY_ALPHA = "USD";
    private static final String DEFAULT_LOCAL_CURRENCY_CODE = "840";

    /**
     * Which save/restore reply is awaited; INACTIVE means none, so a SAVE_RESTORE_STATE reply
     * arriving in that status ends DCC with an error.
     */
    protected enum Status {
        INACTIVE,
        WAITING_FOR_SAVE_STATE_RESPONSE,
        WAITING_FOR_RESTORE_STATE_RESPONSE
    }

    /**
     * State that started DCC and receives the result; it also decides whether save/restore is
     * needed and whether EMV messages can be handed back to it.
     */
    private final AbstractUppDeviceState returnState;
    /**
     * Set when the flag form is sent and cleared when its failed reply triggers the text fallback,
     * so a second failed form reply ends with ERROR instead of looping.
     */
    private boolean attemptingFlagPrompt;
    /**
     * The flag form reads its amount as the local-currency figure, so DCC_RATES_REQUEST must have
     * set this before PROMPT_DCC is handled.
     */
    private DccRatesLookupEvent ratesLookupEvent;
    private DccRatesData ratesData;
    /**
     * Button byte from the form reply, held while a restore-state reply is awaited so it can be
     * evaluated afterwards.
     */
    private byte buttonPressed;
    /**
     * Counter for the text-form variable chain: it starts at 1 because USER_VARIABLE_1 is written
     * by startVariableChainForTextDccForm, and values 1 to 4 select variables 2 to 5.
     */
    private int variableUpdated = 1;
    private Status status = Status.INACTIVE;

    DccState(UppContext context, AbstractUppDeviceState returnState) {
        super(context);
        this.returnState = returnState;
    }

    @Override
    protected void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException {
        switch (deviceMessage.getId()) {
            case SAVE_RESTORE_STATE:
                handleSaveRestoreStateMessage(deviceMessage);
                break;
            case FORM_ENTRY:
                handleFormEntryMessage(deviceMessage);
                break;
            case VARIABLE_WRITE:
                handleVariableWriteMessage();
                break;
            case EMV_MESSAGE:
            case CARD_STATUS:
                handleEmvOrCardStatusMessage(deviceMessage);
                break;
            default:
                context.getLogger().w("Ignoring unexpected device message: " + deviceMessage.getId() + " : " + deviceMessage.getData().parseAsString(UppConstants.UPP_CHARSET));
        }
    }

    private void handleSaveRestoreStateMessage(UppMessage deviceMessage) throws PoiLibFailureException {
        // A malformed save/restore reply ends DCC with ERROR whatever the status.
        if (!SaveRestoreHelper.validateSaveRestoreStateMessage(deviceMessage)) {
            exitWithErrorAndLogStatus();
            return;
        }

        switch (status) {
            case WAITING_FOR_SAVE_STATE_RESPONSE:
                // Saved state confirmed, so the flag form can now be shown.
                startDccFormPrompting();
                break;
            case WAITING_FOR_RESTORE_STATE_RESPONSE:
                // Restore confirmed after the form reply; the button captured earlier is evaluated
                // only now.
                checkDccFormSelection(buttonPressed);
                break;
            default:
                exitWithErrorAndLogStatus();
                break;
        }
    }

    private void handleFormEntryMessage(UppMessage deviceMessage) throws PoiLibFailureException {
        ImmutableByteBuffer data = deviceMessage.getData();
        // A leading '0' means the pressed button follows in the next byte.
        if (48 == data.get(0)) {
            buttonPressed = data.get(1);
            // When save/restore applies, the saved state is restored before acting on the result,
            // and the button is evaluated when that reply arrives.
            if (SaveRestoreHelper.requiresSaveRestoreState(context, returnState)) {
                status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
                SaveRestoreHelper.sendRestoreState(context);
            } else {
                checkDccFormSelection(buttonPressed);
            }
        } else if (attemptingFlagPrompt) {
            startVariableChainForTextDccForm();
            attemptingFlagPrompt = false;
        } else {
            context.getLogger().w("Failed to get DCC form input! " + deviceMessage.getData().parseAsString(UppConstants.UPP_CHARSET));
            goToReturnState(DccSelectionStatus.ERROR);
        }
    }

    private void handleVariableWriteMessage() throws PoiLibFailureException {
        UppMessage variableUpdate;
        // Example trace: with the counter at 1 an incoming message writes USER_VARIABLE_2 and
        // moves to 2, and so on until USER_VARIABLE_5 at 4; the fifth message finds 5 and shows
        // the text form without incrementing.
        switch (variableUpdated) {
            case 1:
                variableUpdate = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.USER_VARIABLE_2, ratesData.getForeignCurrencyAlpha());
                break;
            case 2:
                variableUpdate = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.USER_VARIABLE_3, ratesData.getRate().toString());
                break;
            case 3:
                variableUpdate = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.USER_VARIABLE_4, ratesData.getMargin());
                break;
            case 4:
                variableUpdate = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.USER_VARIABLE_5, ratesData.getForeignAmount().toString());
                break;
            default:
                promptTextDccForm();
                return;
        }
        context.writeMessage(variableUpdate);
        variableUpdated++;
    }

    private void handleEmvOrCardStatusMessage(UppMessage deviceMessage) {
        // Only the EMV read states can take the message back: it is replayed at the start of that
        // state and no DCC result is passed. Any other return state gets an ERROR result.
        if (returnState instanceof EmvReadState || returnState instanceof PreTapEmvContactlessReadState) {
            context.getLogger().i("Received EMV message in middle of DCC request. Returning to EMV state.");
            passDeviceMessageToStartOfNextState(deviceMessage);
            setNextState(returnState);
        } else {
            context.getLogger().w("Unexpected EMV or card removal message! Returning with error!");
            goToReturnState(DccSelectionStatus.ERROR);
        }
    }

    @Override
    protected void handlePosMessage(PosRequestMessage posMessage) throws PoiLibFailureException {
        switch (posMessage.getType()) {
            case DCC_RATES_REQUEST:
                context.getLogger().i("Checking if DCC is available for this card!");
                // Stored for later use by the flag form and raised as this state's event; no next
                // state is set, so DCC keeps waiting for PROMPT_DCC.
                ratesLookupEvent = ((DccRatesLookupEvent) posMessage.getData());
                setEvent(ratesLookupEvent);
                break;
            case PROMPT_DCC:
                ratesData = ((DccRatesData) posMessage.getData());
                // Null or unsupported rates return NOT_ELIGIBLE, so the return state resumes its
                // normal payment flow.
                if ((ratesData != null) && ratesData.isSupported()) {
                    if (SaveRestoreHelper.requiresSaveRestoreState(context, returnState)) {
                        status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
                        SaveRestoreHelper.sendSaveState(context);
                    } else {
                        startDccFormPrompting();
                    }
                } else {
                    context.getLogger().i("Unable to run DCC for this card. Returning to normal payment flow.");
                    goToReturnState(DccSelectionStatus.NOT_ELIGIBLE);
                }
                break;
            default:
                // Cancel, device removal and any other request go to the base handling.
                super.handlePosMessage(posMessage);
                break;
        }
    }

    private void promptDccFormWithFlags(DccRatesData ratesData) throws PoiLibFailureException {
        DccRatesPromptData promptData = ratesData.getPromptData();
        // Null or empty currency values fall back to USD and 840, and null paragraphs become empty
        // strings, so every form element gets a value.
        String merchantLocalCurrencyAlpha = (!StringUtil.isNullOrEmpty(promptData.getMerchantLocalCurrencyAlpha())) ? promptData.getMerchantLocalCurrencyAlpha() : DEFAULT_LOCAL_CURRENCY_ALPHA;
        String merchantLocalCurrencyCode = (!StringUtil.isNullOrEmpty(promptData.getMerchantLocalCurrencyCode())) ? promptData.getMerchantLocalCurrencyCode() : DEFAULT_LOCAL_CURRENCY_CODE;
        String paragraph1 = (promptData.getParagraph1() != null) ? promptData.getParagraph1() : "";
        String paragraph2 = (promptData.getParagraph2() != null) ? promptData.getParagraph2() : "";

        List<FormsRequestHelper.FormElement> elements = new ArrayList<>();
        elements.add(new FormsRequestHelper.FormElement("LOCAL", FormsRequestHelper.FormIdType.TEXT, merchantLocalCurrencyAlpha));
        elements.add(new FormsRequestHelper.FormElement("FOREIGN", FormsRequestHelper.FormIdType.TEXT, ratesData.getForeignCurrencyAlpha()));
        // RBA devices get the flag as a TEXT element and others as an IMAGE element; both name a
        // file F<code>.PNG, for example F840.PNG for the default local code.
        elements.add(new FormsRequestHelper.FormElement("FLAGLOCAL", (context.isRbaDevice()) ? FormsRequestHelper.FormIdType.TEXT : FormsRequestHelper.FormIdType.IMAGE, String.format("F%s.PNG", merchantLocalCurrencyCode)));
        elements.add(new FormsRequestHelper.FormElement("FLAGFOREIGN", (context.isRbaDevice()) ? FormsRequestHelper.FormIdType.TEXT : FormsRequestHelper.FormIdType.IMAGE, String.format("F%s.PNG", ratesData.getForeignCurrency())));
        // Example: an amount rendering as 10.00 with the default currency gives "10.00 USD", and
        // FOREIGNRATE2 reads like "1 USD=<rate> <foreign alpha>".
        elements.add(new FormsRequestHelper.FormElement("LOCALRATE", FormsRequestHelper.FormIdType.TEXT, String.format("%s %s", ratesLookupEvent.getAmount().toString(), merchantLocalCurrencyAlpha)));
        elements.add(new FormsRequestHelper.FormElement("FOREIGNRATE1", FormsRequestHelper.FormIdType.TEXT, String.format("%s %s", ratesData.getForeignAmount(), ratesData.getForeignCurrencyAlpha())));
        elements.add(new FormsRequestHelper.FormElement("FOREIGNRATE2", FormsRequestHelper.FormIdType.TEXT, String.format("1 %s=%s %s", merchantLocalCurrencyAlpha, ratesData.getRate(), ratesData.getForeignCurrencyAlpha())));
        elements.add(new FormsRequestHelper.FormElement("FOREIGNRATE3", FormsRequestHelper.FormIdType.TEXT, ratesData.getMargin()));
        elements.add(new FormsRequestHelper.FormElement("DCCPG1", FormsRequestHelper.FormIdType.TEXT, paragraph1));
        elements.add(new FormsRequestHelper.FormElement("DCCPG2", FormsRequestHelper.FormIdType.TEXT, paragraph2));

        UppMessage request = FormsRequestHelper.createEntryRequest("DCC_R2.K3Z", elements);
        context.writeMessage(request);
    }

    private void exitWithErrorAndLogStatus() {
        context.getLogger().w("Failed at status: " + status.name());
        goToReturnState(DccSelectionStatus.ERROR);
    }

    // Section: Message sending helpers
    // ------------------------------------------------------
    private void startDccFormPrompting() throws PoiLibFailureException {
        context.getLogger().i("Prompting DCC for the consumer.");
        // The flag is set before the form is written so its reply is judged against it in
        // handleFormEntryMessage.
        attemptingFlagPrompt = true;
        promptDccFormWithFlags(ratesData);
    }

    private void startVariableChainForTextDccForm() throws PoiLibFailureException {
        // Same fallback as the flag form, with null or empty alpha becoming USD. This first write
        // starts the chain that handleVariableWriteMessage continues.
        String merchantLocalCurrencyAlpha = (!StringUtil.isNullOrEmpty(ratesData.getPromptData().getMerchantLocalCurrencyAlpha())) ? ratesData.getPromptData().getMerchantLocalCurrencyAlpha() : DEFAULT_LOCAL_CURRENCY_ALPHA;
        UppMessage request = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.USER_VARIABLE_1, merchantLocalCurrencyAlpha);
        context.writeMessage(request);
    }

    private void promptTextDccForm() throws PoiLibFailureException {
        // The text form is sent without elements; its values come from the user variables written
        // beforehand.
        UppMessage request = FormsRequestHelper.createEntryRequest("DCC_R1.K3Z");
        context.writeMessage(request);
    }

    // Section: Message passing helpers
    // ------------------------------------------------------
    private void goToReturnState(DccSelectionStatus result) {
        // The next state is set before the response is queued for it; ratesData is passed as is
        // and can be null when PROMPT_DCC carried none.
        DccSelectionData dccSelectionData = new DccSelectionData(result, ratesData);
        setNextState(returnState);
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.DCC_RATES_RESPONSE, dccSelectionData));
    }

    // Button codes: 'F' and 'N' accept, 'C' and 'L' decline, ESC (27) cancels.
    private void checkDccFormSelection(Byte buttonPressed) {
        // The boxed byte is unboxed for the switch; any value not listed yields ERROR.
        switch (buttonPressed) {
            case 78:
                context.getLogger().i("DCC was selected by the user.");
                goToReturnState(DccSelectionStatus.ACCEPTED);
                break;
            case 67:
            case 76:
                context.getLogger().i("DCC was declined by user.");
                goToReturnState(DccSelectionStatus.DECLINED);
                break;
            case 27:
                context.getLogger().i("User cancelled DCC form.");
                goToReturnState(DccSelectionStatus.CANCELLED);
                break;
            case 70:
                context.getLogger().i("DCC was selected by the user.");
                goToReturnState(DccSelectionStatus.ACCEPTED);
                break;
            default:
                context.getLogger().w("Unknown button status for DCC form response!");
                goToReturnState(DccSelectionStatus.ERROR);
        }
    }
}
