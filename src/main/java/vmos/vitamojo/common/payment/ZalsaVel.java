/*
 * Takes order JSON from the page, turns the amount into hundredths and launches a Torlatro SDK
 * charge or refund screen that returns a result. charge and refund open a DTX action, parse the
 * order into instance fields and start the SDK activity with a request code. paymentResult must
 * later receive that activity's result. It reports the result, calls the page's success or error
 * function through the JavaScriptRunner and leaves the action. A second charge or refund started
 * before the first result arrives overwrites the stored ids and handler names.
 */
package vmos.vitamojo.common.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.microsoft.appcenter.utils.HandlerUtils;
import com.torlatro.sdk.TorlatroSDK;
import com.torlatro.sdk.core.auth.User;
import com.torlatro.sdk.feature.cardreader.payment.TippingStyle;
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction;
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult;
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity;
import com.torlatro.sdk.features.ActionUtils;
import com.torlatro.sdk.ui.FailureReason;
import com.torlatro.sdk.ui.TorlatroResult;
import com.torlatro.sdk.ui.TorlatroResultKt;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

import vmos.vitamojo.common.INTENT_REQ_ID;
import vmos.vitamojo.common.exceptions.InvalidOrderException;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.VMOSUtils;

/**
 * Runs card payments and refunds through the Torlatro SDK and reports each step to Dynatrace. The
 * outcome goes back to the page by calling the named JavaScript success or error handler.
 */
public class ZalsaVel {
    /**
     * Static so the auth-state observer is registered only by the first instance that initializes
     * successfully, not once per construction.
     */
    private static boolean zalsaVelInitialized;
    private Activity activity;
    private String orderUUID;
    /**
     * For a charge, this is the reference built in processPayment and later sent to the page. For
     * a refund, it is the original payment to reverse, taken from params.
     */
    private String transactionUUID;
    /**
     * These hold the names of page functions. Each parseOrderData call replaces the constructor
     * values with the names sent with that order.
     */
    private String successHandler;
    private String errorHandler;
    private JavaScriptRunner javaScriptRunner;

    public ZalsaVel(Activity activity, String successHandler, String errorHandler, JavaScriptRunner javaScriptRunner) {
        this.activity = activity;
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
        this.javaScriptRunner = javaScriptRunner;
        // Throws out of the constructor if the SDK has no instance. The flag then stays unset, so
        // a later construction tries again.
        initializeZalsaVel(this.activity);
        DynatraceWrapper.quickReportEvent(DTXActionName.ZALSAVEL.getAction(), "torlatro_loaded");
    }

    /**
     * Opens the SDK card reader screen with startActivity and no request code, so nothing from it
     * reaches paymentResult.
     */
    public void init() {
        Intent intent = CardReadersActivity.newIntent(activity);
        activity.startActivity(intent);
        DynatraceWrapper.quickReportEvent(DTXActionName.ZALSAVEL.getAction(), "torlatro_init");
    }

    public void charge(JSONObject params) throws InvalidOrderException {
        // Opens the action that parseOrderData and paymentResult look up by the same name.
        // paymentResult or a parse failure closes it.
        DynatraceWrapper.getInstance().enterAction(DTXActionName.ZALSAVEL.getAction())
                .reportValue("transaction_type", "charge");
        OrderData orderData = parseOrderData(params);
        processPayment(orderData);
    }

    public void refund(JSONObject params) throws InvalidOrderException {
        DynatraceWrapper.getInstance().enterAction(DTXActionName.ZALSAVEL.getAction())
                .reportValue("transaction_type", "refund");
        OrderData orderData = parseOrderData(params);
        processRefund(orderData);
    }

    private OrderData parseOrderData(JSONObject params) throws InvalidOrderException {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.ZALSAVEL.getAction());
        try {
            // Rounds instead of truncating because the double product is often just off: 19.99 *
            // 100 is 1998.9999999999998, which rounds to 1999, while a cast would give 1998.
            Long orderTotal = Math.round(params.getDouble("amount") * 100);
            // getString throws when orderUUID, success or error is missing. Fields assigned before
            // the failing key keep their new values.
            orderUUID = params.getString("orderUUID");
            // Falls back to orderUUID when the key is absent.
            transactionUUID = params.optString("transactionUUID", orderUUID);
            successHandler = params.getString("success");
            errorHandler = params.getString("error");
            action.reportValue("order_uuid", orderUUID)
                    .reportValue("order_total", orderTotal);
            return new OrderData(orderTotal, orderUUID);
        } catch (Exception e) {
            // Closes the action here so it does not stay open after a bad order. The cause goes
            // only into the report, not into the thrown exception.
            action.reportError("parse_order_data", e).leaveAction();
            throw new InvalidOrderException();
        }
    }

    private void processPayment(OrderData orderData) {
        // Discards any parsed transactionUUID. For example, order A1 gives A1/ followed by a
        // random UUID, and that is the value the success handler later receives.
        transactionUUID = orderData.getOrderUUID() + "/" + UUID.randomUUID().toString();
        TransactionReference reference = createTransactionReference(transactionUUID, "PAYMENT_EXTRA_INFO");
        CardReaderAction.Payment payment = new CardReaderAction.Payment(reference,
                orderData.getOrderAmount(),
                TippingStyle.None,
                false);
        DynatraceWrapper.getInstance().getAction(DTXActionName.ZALSAVEL.getAction())
                .reportValue("process_payment", "reference created");
        startTorlatroActivity(ActionUtils.charge(payment, activity), INTENT_REQ_ID.REQUEST_CODE_PAYMENT.getIntentReqId());
    }

    private void processRefund(OrderData orderData) {
        if (null == transactionUUID) {
            return;
        }
        // The refund gets its own random reference, while the stored transactionUUID is passed as
        // the payment to refund.
        TransactionReference reference = createTransactionReference(UUID.randomUUID().toString(), "REFUND_EXTRA_INFO");
        CardReaderAction.Refund refund = new CardReaderAction.Refund(reference,
                orderData.getOrderAmount(),
                transactionUUID,
                null,
                null);
        DynatraceWrapper.getInstance().getAction(DTXActionName.ZALSAVEL.getAction())
                .reportValue("process_refund", refund.toString());
        startTorlatroActivity(ActionUtils.refund(refund, activity), INTENT_REQ_ID.REQUEST_CODE_REFUND.getIntentReqId());
    }

    /**
     * Each call adds a new 10-character random SESSION_ID, even for the same transaction id.
     */
    private TransactionReference createTransactionReference(String transactionUUID, String extraInfoKey) {
        return new TransactionReference.Builder(transactionUUID)
                .put(extraInfoKey, "VMOS Universal Android app")
                .put("SESSION_ID", VMOSUtils.generateRandomSessionId(10))
                .build();
    }

    private void startTorlatroActivity(Intent intent, int requestCode) {
        // The request code is how paymentResult tells a charge result from a refund result.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Decodes the Torlatro result for the refund or payment request code and calls the matching
     * JavaScript handler. A non-OK result, null data or any other request code calls no handler
     * and only closes the Dynatrace action.
     */
    public void paymentResult(int requestCode, int resultCode, Intent data) {
        // The order id reported here is whatever the most recent parse stored.
        CustomDTXActionInterface dtxAction = DynatraceWrapper.getInstance().getAction(DTXActionName.ZALSAVEL.getAction())
                .reportValue("order_uuid", orderUUID)
                .reportValue("request_code", requestCode)
                .reportValue("result_code", resultCode);
        if (resultCode == Activity.RESULT_OK && data != null) {
            TorlatroResult result = TorlatroResultKt.torlatroResult(data);
            if (INTENT_REQ_ID.REQUEST_CODE_REFUND.getIntentReqId() == requestCode) {
                if (result instanceof TorlatroResult.Completed) {
                    dtxAction.reportEvent("refund_completed")
                            .reportValue("refund_payload", new Gson().toJson(result));
                    // With handler onRefund and order A1 this builds onRefund("REFUND
                    // SUCCESS","A1").
                    String script = successHandler + "(\"REFUND SUCCESS\"," + jsString(orderUUID) + ")";
                    // The third argument carries a status label in the printerId slot.
                    javaScriptRunner.evaluateJavascript(script, true, "REFUND SUCCESS");
                } else if (result instanceof TorlatroResult.Cancelled) {
                    dtxAction.reportEvent("refund_canceled");
                    // Unlike a payment cancel, this passes a single argument with no order id, and
                    // the text keeps a space at each end.
                    String script = errorHandler + "(\" Payment was canceled by merchant or customer \")";
                    javaScriptRunner.evaluateJavascript(script, false, "REFUND CANCELED");
                } else if (result instanceof TorlatroResult.Failed) {
                    dtxAction.reportError("refund_failed: " + ((TorlatroResult.Failed) result).getReason(), null);
                    FailureReason reason = ((TorlatroResult.Failed) result).getReason();
                    // The reason comes first and the fixed text second. This is the reverse of the
                    // payment error calls, which pass the order id first.
                    String script = errorHandler + "(" + jsString(reason) + ",\"" + "Refund failed" + "\")";
                    javaScriptRunner.evaluateJavascript(script, false, "REFUND FAILED");
                }
            }

            if (INTENT_REQ_ID.REQUEST_CODE_PAYMENT.getIntentReqId() == requestCode) {
                if (result instanceof TorlatroResult.Completed) {
                    CardPaymentResult.Completed completedResult = (CardPaymentResult.Completed) result;
                    dtxAction.reportEvent("payment_completed");
                    dtxAction.reportValue("payment_payload", new Gson().toJson(result));
                    // Passes order id, generated transaction reference, PAN hash, masked PAN and
                    // card type, each through jsString, so a null payload field arrives as the
                    // text "null".
                    String script = successHandler + "(" + jsString(orderUUID) + "," + jsString(transactionUUID) + ","
                            + jsString(completedResult.getPayload().getPanHash()) + ","
                            + jsString(completedResult.getPayload().getMaskedPan()) + ","
                            + jsString(completedResult.getPayload().getCardType()) + ")";
                    javaScriptRunner.evaluateJavascript(script, true, "PAYMENT SUCCESS");

                } else if (result instanceof TorlatroResult.Cancelled) {
                    dtxAction.reportEvent("payment_canceled");
                    String errorMessage = "Payment was canceled by merchant or customer";
                    String script = errorHandler + "(" + jsString(orderUUID) + "," + jsString(errorMessage) + ")";
                    javaScriptRunner.evaluateJavascript(script, false, "PAYMENT FAILED");
                } else if (result instanceof TorlatroResult.Failed) {
                    FailureReason reason = ((TorlatroResult.Failed) result).getReason();
                    dtxAction.reportValue("payment_failed", reason.toString());
                    dtxAction.reportError("payment_failed", null);
                    String script = errorHandler + "(" + jsString(orderUUID) + "," + jsString(reason) + ")";
                    javaScriptRunner.evaluateJavascript(script, false, "PAYMENT FAILED");
                    Log.e("payment failure", reason.toString());
                }
            }
        }
        // Runs on every path, including non-OK results, null data and unmatched request codes, so
        // the action opened by charge or refund is closed.
        dtxAction.leaveAction();
    }

    private static String jsString(Object value) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters. For example, a"b becomes "a\"b" and stays one string literal in the
        // script.
        return JSONObject.quote(String.valueOf(value));
    }

    private static void initializeZalsaVel(Activity activity) {
        if (!zalsaVelInitialized) {
            // Throws before the flag is set if the SDK returns no instance.
            LiveData<User.AuthState> ld = Objects.requireNonNull(TorlatroSDK.Companion.getInstance()).getAuthState();
            // LiveData.observe must run on the main thread. The activity must be a LifecycleOwner,
            // and the observer lives only as long as this first activity, since later instances
            // never register again.
            HandlerUtils.runOnUiThread(() ->
                    ld.observe((LifecycleOwner) activity, state -> {
                        if (state instanceof User.AuthState.LoggedIn) {
                            System.out.println("logged in");
                        } else if (state instanceof User.AuthState.LoggedOut) {
                            System.out.println("logged out");
                        }
                    }));
            // Set as soon as the observe call is posted, before the observer is actually attached
            // on the UI thread.
            zalsaVelInitialized = true;
        }
    }

    // Only needed for this class
    private static class OrderData {
        /**
         * The amount in hundredths, as computed in parseOrderData.
         */
        private final Long orderAmount;
        private final String orderUUID;

        private OrderData(final Long orderAmount, final String orderUUID) {
            this.orderAmount = orderAmount;
            this.orderUUID = orderUUID;
        }

        public Long getOrderAmount() {
            return orderAmount;
        }

        public String getOrderUUID() {
            return orderUUID;
        }
    }
}
