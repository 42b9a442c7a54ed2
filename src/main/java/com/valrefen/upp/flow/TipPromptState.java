/*
 * Runs a tip prompt on the device and reports the chosen tip back as a completed request. A
 * PROMPT_TIP request from the POS stores the tip request and shows the tip form. Device replies
 * are then routed by the shared status field: preset buttons give a percentage of the base amount,
 * and the custom button starts a second entry step. That step is a text form on ARC devices and a
 * numeric input elsewhere. Every path ends in finishAndSendData, which rounds the tip, raises a
 * TIP_COMPLETE event and hands control to the online state.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.forms.TextResponseMessage;
import com.valrefen.upp.forms.UppFormsResponseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

public class TipPromptState extends AbstractUppDeviceState
{
    /**
     * Records which device reply is expected next, so that handleDeviceMessage can decide how to
     * read a FORM_ENTRY reply.
     */
    enum Status
    {
        INACTIVE,
        WAITING_TIP_SELECTION,
        WAITING_CUSTOM_ENTRY
    }

    /**
     * Set by the PROMPT_TIP request; the preset button handlers read the base amount and
     * percentages from it.
     */
    private PromptForTipRequest tipRequest;
    /**
     * Starts as INACTIVE, and a FORM_ENTRY reply received in that status throws.
     */
    Status status = Status.INACTIVE;

    TipPromptState(UppContext context)
    {
        super(context);
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException
    {
        if (message.getType() == PosRequestMessageType.PROMPT_TIP)
        {
            tipRequest = (PromptForTipRequest) message.getData();
            status = Status.WAITING_TIP_SELECTION;

            context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_TIP);

            // Status is set before the form is written, so the reply is read as a tip button
            // selection.
            context.writeMessage(FormsRequestHelper.showTipPrompt(tipRequest, context.isLineItemTransaction()));
        }
        else
            super.handlePosMessage(message);
    }

    /**
     * <p>Handles incoming UPP response messages.</p>
     *
     * @param uppMessage the UPP response message
     * @throws PoiLibFailureException if an unexpected message is received indicating device failure
     */
    @Override
    protected void handleDeviceMessage(UppMessage uppMessage) throws PoiLibFailureException
    {
        context.getLogger().d("TipPromptState handleDeviceMessage: " + uppMessage.toString());
        // A FORM_ENTRY reply is either the tip button choice or, on ARC devices only, the typed
        // custom tip; a FORM_ENTRY in any other status throws.
        if (uppMessage.getId() == UppMessageId.FORM_ENTRY)
        {
            if (status == Status.WAITING_TIP_SELECTION)
                handleTipButtonSelection(uppMessage);
            else if (status == Status.WAITING_CUSTOM_ENTRY && context.getAppType() == ApplicationType.ARC)
                handleArcTipEntry(uppMessage);
            else
                throw new PoiLibFailureException("Unexpected FORM_ENTRY response");
        }
        else if (uppMessage.getId() == UppMessageId.NUM_INPUT)
        {
            // NUM_INPUT is the reply to the numeric entry requested for a custom tip on non-ARC
            // devices, and it is handled whatever the status holds.
            sendTipCustomAmount(uppMessage.getData());
        }
        else
            throw new PoiLibFailureException("Unexpected response!");
    }

    /**
     * <p>Handles an incoming text entry event for ARC customer devices.  After the text entry a response with the
     * entered text is sent to the OnlineState.</p>
     * @param uppMessage the UPP response message
     */
    private void handleArcTipEntry(UppMessage uppMessage)
    {
        TextResponseMessage responseMessage = UppFormsResponseHelper.parseTextResponse(uppMessage);
        if (responseMessage != null && responseMessage.getSuccess())
        {
            String input = responseMessage.getInput();

            try
            {
                // The text is read as a decimal amount as typed, not in cents; for example " 2.5 "
                // becomes 2.5 and is sent as 2.50.
                BigDecimal number = new BigDecimal(input.trim());

                finishAndSendData(number);
            }
            catch (NumberFormatException e)
            {
                // Unparsable text still completes the request, with a zero tip.
                context.getLogger().e("Error parsing response: " + input);

                // TODO: Should this be an exception or, in this case, should we send this transaction with Tip=0.00?
                finishAndSendData(new BigDecimal("0.00"));
            }
        }
        else
        {
            context.getLogger().w("Input null or not successful");
            finishAndSendData(new BigDecimal("0.00"));
        }
    }

    private void handleTipButtonSelection(UppMessage uppMessage) throws PoiLibFailureException
    {
        FormsResponseMessage response = UppFormsResponseHelper.parseResponse(uppMessage,
                FormButtonType.STANDARD);

        // Only a successful reply with exactly one non-null selected button counts; any other
        // reply gives a zero tip.
        boolean validResponse = (response.isSuccess()
                && response.getSelectedButtons().length == 1
                && response.getSelectedButtons()[0] != null);

        if (validResponse)
        {
            char selection = response.getSelectedButtons()[0];
            switch (selection)
            {
                // Buttons '1' to '3' select the request's three preset percentages.
                case '1':
                    sendTipPresetAmount(tipRequest.getTip1());
                    break;

                case '2':
                    sendTipPresetAmount(tipRequest.getTip2());
                    break;

                case '3':
                    sendTipPresetAmount(tipRequest.getTip3());
                    break;

                // Buttons '4' and 'D' raise no event and keep this state active, waiting for the
                // custom amount.
                case '4':
                case 'D':
                    status = Status.WAITING_CUSTOM_ENTRY;
                    context.updateProgress(PoiDeviceProgressMessage.ENTER_TIP_AMOUNT);

                    if (context.getAppType() == ApplicationType.ARC)
                    {
                        context.writeMessage(FormsRequestHelper.showArcNumEntryTip());
                    }
                    else
                        context.writeMessage(UppMessageId.NUM_INPUT, UppMessageConstants.CUSTOM_TIP_PAYLOAD);
                    break;

                // '0', 'C' and any unrecognised button all finish with a zero tip.
                case '0':
                case 'C':
                default:
                    finishAndSendData(new BigDecimal("0.00"));
                    break;
            }
        }
        else
        {
            finishAndSendData(new BigDecimal("0.00"));
        }
    }

    /**
     * <p>Parses the entered custom tip amount, given in cents, and finishes the tip request.</p>
     * @param data the data to decode
     */
    private void sendTipCustomAmount(ImmutableByteBuffer data)
    {
        // The reply is read as ASCII. Its first byte must be '0' and more bytes must follow, and
        // the rest is the amount in cents. For example "01250" gives 1250 / 100 = 12.5, sent as
        // 12.50. Any other first byte, a single byte or unparsable digits give 0.00.
        ByteScanner scanner = new ByteScanner(data, StandardCharsets.US_ASCII);

        BigDecimal tipAmount = BigDecimal.ZERO;

        if (scanner.readByte() == '0' && !scanner.hasReadAll())
        {
            try
            {
                float tipFloat = Float.parseFloat(scanner.readRestAsString());

                tipAmount = BigDecimal.valueOf(tipFloat / 100.0f);
            }
            catch (NumberFormatException e)
            {
                // If there is a parsing error, tip defaults to $0.00
            }
        }
        finishAndSendData(tipAmount);
    }

    /**
     * Example: base 33.33 at 15 percent gives 499.95, moved two places to 4.9995, which
     * finishAndSendData rounds half up to 5.00.
     */
    private void sendTipPresetAmount(int tipPercentage)
    {
        // The percentage is applied in decimal and only rounded to two places in finishAndSendData.
        BigDecimal tipAmount = tipRequest.getBaseAmount()
                .multiply(BigDecimal.valueOf(tipPercentage)).movePointLeft(2);

        finishAndSendData(tipAmount);
    }

    private void finishAndSendData(BigDecimal tip)
    {
        // Status is cleared before the event is raised, so a late FORM_ENTRY reply throws instead
        // of being read as a new selection.
        status = Status.INACTIVE;

        setEvent(new RequestCompletePoiEvent(
                        RequestCompletePoiEvent.ResultType.TIP_COMPLETE,
                        tip.setScale(2, RoundingMode.HALF_UP)));

        // Every tip outcome, zero tips included, returns control to the online state.
        setNextState(new OnlineDeviceState(context));
    }
}
