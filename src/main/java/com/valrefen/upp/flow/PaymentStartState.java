/*
 * Starts a payment on the terminal and then hands the request to CardReadState. A PAYMENT request
 * sends a soft reset and the transaction type. For a quick-chip refund on a non-RBA device it also
 * sends an unconditional credit payload and waits for the device to reply.
 * transitionToCardReadState then sends the amount: on ARC it waits for the device's AMOUNT reply
 * before switching, while on other app types it switches at once.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.AmountFormatter;
import com.valrefen.upp.payment.PaymentTransactionTypeConverter;
import com.valrefen.upp.payment.PaymentTypeRequestHelper;

import java.math.BigDecimal;

public class PaymentStartState extends AbstractUppDeviceState {

    private PaymentOptions opts;
    private Status status;
    private PosRequestMessage paymentMessage;

    PaymentStartState(UppContext context){
        super(context);
        this.status = Status.INACTIVE;
        paymentMessage = null;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        switch(status){
            case WAITING_FOR_PAYMENT_TYPE_MESSAGE:
                // Any device message counts as the reply to the payment type request.
                transitionToCardReadState();
                break;
            case WAITING_FOR_AMOUNT_MESSAGE:
                // On ARC this is the second call into transitionToCardReadState, which now moves
                // to card reading.
                if(message.getId().equals(UppMessageId.AMOUNT)){
                    transitionToCardReadState();
                }
                break;
            default:
                context.getLogger().i("Ignoring message: " + message);
                break;
        }
    }

    @Override
    protected void handlePosMessage(PosRequestMessage nextRequest) throws PoiLibFailureException {
        if(nextRequest.getType() == PosRequestMessageType.PAYMENT){
            this.paymentMessage = nextRequest;
            opts = (PaymentOptions) nextRequest.getData();

            context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
            sendTransactionTypeMessage();
            if (opts.getTransactionType().equals(PaymentTransactionType.REFUND) && context.isQuickChipEnabled() && context.getAppType() != ApplicationType.RBA) {
                context.writeMessage(UppMessageId.SET_PAYMENT_REQ, PaymentTypeRequestHelper.createUnconditionalCreditPayload());

                status = Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE;
            } else {
                transitionToCardReadState();
            }

        } else {
            // Other request types get the base class handling.
            super.handlePosMessage(nextRequest);
        }
    }


    private void transitionToCardReadState() throws PoiLibFailureException {
        if(context.getAppType() != ApplicationType.ARC) {
            sendAmountMessage();
            setNextState(new CardReadState(context));
            passPosRequestMessageToNextState(paymentMessage);
        } else{
            // On ARC the first call sends the amount and waits. The second call, made once the
            // AMOUNT reply arrives, performs the switch.
            if(status != Status.WAITING_FOR_AMOUNT_MESSAGE) {
                sendAmountMessage();
            } else {
                setNextState(new CardReadState(context));
                passPosRequestMessageToNextState(paymentMessage);
            }
        }
    }


    private void sendTransactionTypeMessage() throws PoiLibFailureException {
        byte[] payload = PaymentTransactionTypeConverter.toBytes(opts.getTransactionType());
        context.writeMessage(UppMessageId.TRANS_TYPE, payload);
    }

    private void sendAmountMessage() throws PoiLibFailureException {
        String amount;

        // A missing or non-positive total is sent as one unit: a total of 0 or -5 formats
        // BigDecimal.ONE, while 12.50 is formatted as given.
        if(opts.getTotalAmount() == null || opts.getTotalAmount().compareTo(BigDecimal.ZERO) <= 0){
            amount = AmountFormatter.formatAmount(BigDecimal.ONE);
        } else {
            amount = AmountFormatter.formatAmount(opts.getTotalAmount());
        }

        context.writeMessage(UppMessageId.AMOUNT, amount.getBytes(UppConstants.UPP_CHARSET));
        // This status is only read on ARC; on other app types transitionToCardReadState switches
        // state right after this call.
        status = Status.WAITING_FOR_AMOUNT_MESSAGE;
    }

    enum Status{
        INACTIVE,
        WAITING_FOR_PAYMENT_TYPE_MESSAGE,
        WAITING_FOR_AMOUNT_MESSAGE
    }
}
