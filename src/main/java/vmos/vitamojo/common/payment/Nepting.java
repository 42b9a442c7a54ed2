/*
 * Bridges a web page's JavaScript to a card-payment terminal client: the page passes JSON to
 * initialize and charge, and results return as JavaScript calls built from handler names the page
 * supplied. initialize parses the login handlers and logs the client in once; loginEnded then
 * records the login state and the supported currencies. charge parses an order, picks a currency
 * and transaction type, and starts the transaction; transactionEnded later reads the handlers,
 * order UUID and type that charge left in fields. Terminal prompts are stored in the static action
 * field, and the Interactions dialogs write the user's choice into the static actionResult field.
 */
package vmos.vitamojo.common.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.microsoft.appcenter.utils.HandlerUtils;
import com.nepting.allpos.controller.AllPosClient;
import com.nepting.common.client.callback.UICallback;
import com.nepting.common.client.callback.UIRequest;
import com.nepting.common.client.controller.NepClient;
import com.nepting.common.client.model.Currency;
import com.nepting.common.client.model.GlobalStatus;
import com.nepting.common.client.model.LoadBalancingAlgorithm;
import com.nepting.common.client.model.LoginRequest;
import com.nepting.common.client.model.LoginResponse;
import com.nepting.common.client.model.TerminalInformation;
import com.nepting.common.client.model.TransactionRequest;
import com.nepting.common.client.model.TransactionResponse;
import com.nepting.common.client.model.TransactionType;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import vmos.vitamojo.common.exceptions.InvalidOrderException;

/**
 * Keeps one client per instance plus per-request state in fields, so each callback reports against
 * whatever the most recent initialize or charge stored.
 */
public class Nepting {

    public NepClient nepClient;
    /**
     * Static and shared by every instance: set to null for each new prompt, then set to the chosen
     * label when a dialog button or item is clicked.
     */
    public static String actionResult;
    /**
     * Static prompt read by the Interactions dialogs; postUIRequest replaces it for each terminal
     * prompt.
     */
    public static UIRequest action;
    private static AlertDialog messageWithTwoActionsDialog;
    private static AlertDialog keysEntryDialog;
    private static AlertDialog menuDialog;
    private String successHandler;
    private String errorHandler;
    private String orderUUID;
    /**
     * Set by transactionEnded after a successful ONE_TIME_RESERVATION and sent with the next
     * "advice" charge, so an advice debit depends on an earlier reservation having succeeded.
     */
    public String neptingAdviceId;
    public TransactionType transactionType;
    private List currencies;
    private String validateErrorHandler;
    private String validateSuccessHandler;
    private final String merchantId;
    private final String paymentProviderUrl;
    private final Activity activity;
    private JavaScriptRunner javaScriptRunner;
    /**
     * Set only by a successful loginEnded; initialize checks it to avoid logging in again.
     */
    private boolean loggedIn = false;

    /**
     * Each method builds its dialog inside a Runnable posted to the UI thread, so it can be called
     * from a non-UI thread; all three read the static action at the moment the dialog is built.
     */
    public static class Interactions {
        public void MessageWithTwoActions(Activity activity) {
            HandlerUtils.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(action.getMessage());
                            builder.setPositiveButton(
                                    action.getLabelList()[0],
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            actionResult = action.getLabelList()[0];
                                        }
                                    });
                            // Only adds a second button when the prompt has a second label, so
                            // one-label prompts show a single button.
                            if (action.getLabelList().length > 1) {
                                builder.setNegativeButton(
                                        action.getLabelList()[1],
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                actionResult = action.getLabelList()[1];
                                            }
                                        });
                            }

                            messageWithTwoActionsDialog = builder.create();
                            messageWithTwoActionsDialog.show();
                        }
                    });
        }

        /**
         * Expects at least two labels because both buttons index the label list. The result is the
         * clicked label, then ";", then the typed text; for example, labels OK and Cancel with
         * "1234" typed give "OK;1234".
         */
        public void KeysEntryDialogFragment(Activity activity) {
            HandlerUtils.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            LinearLayout parentLayout = new LinearLayout(activity);
                            parentLayout.setOrientation(LinearLayout.VERTICAL);

                            builder.setTitle(action.getMessage());

                            final EditText input = new EditText(activity);
                            input.setHint("Enter key");

                            // Add EditText to LinearLayout
                            parentLayout.addView(input);
                            builder.setView(parentLayout);
                            builder.setPositiveButton(
                                    action.getLabelList()[0],
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            actionResult =
                                                    action.getLabelList()[0]
                                                            + ";"
                                                            + input.getText().toString();
                                        }
                                    });
                            builder.setNegativeButton(
                                    action.getLabelList()[1],
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            actionResult =
                                                    action.getLabelList()[1]
                                                            + ";"
                                                            + input.getText().toString();
                                        }
                                    });
                            keysEntryDialog = builder.create();
                            keysEntryDialog.show();
                        }
                    });
        }

        /**
         * Lists every label as a tappable item; the clicked index selects the label stored in
         * actionResult. The dialog is kept in a static field so transactionEnded can dismiss it.
         */
        public void MenuDialogFragment(Activity activity) {
            HandlerUtils.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(action.getMessage());
                            builder.setItems(
                                    action.getLabelList(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            actionResult = action.getLabelList()[which];
                                        }
                                    });

                            menuDialog = builder.create();
                            menuDialog.show();
                        }
                    });
        }
    }

    public Nepting(
            Activity activity,
            JavaScriptRunner javaScriptRunner,
            String merchantId,
            String paymentProviderUrl) {
        this.activity = activity;
        this.javaScriptRunner = javaScriptRunner;
        this.merchantId = merchantId;
        this.paymentProviderUrl = paymentProviderUrl;
        // Level.ALL lets the client's logger pass every message it emits.
        Level logLevel = Level.ALL;
        Logger logger = Logger.getLogger("nepting.logger");
        logger.setLevel(logLevel);

        logger.info("Logger Name: " + logger.getName());

        // If the client constructor throws, the exception is only printed and nepClient stays
        // null, so later calls on it would throw NullPointerException.
        try {
            nepClient = new AllPosClient(new NeptingUICallback(), logger, activity, true);
            nepClient.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Throws InvalidOrderException when "success" or "error" is missing. The handler names are
     * stored before any login, because loginEnded reports to them asynchronously.
     */
    public void initialize(JSONObject data) throws InvalidOrderException {

        LoginData loginData = parseLoginData(data);

        validateSuccessHandler = loginData.getSuccessHandler();
        validateErrorHandler = loginData.getErrorHandler();

        // When already logged in, success is reported straight away and no new login is sent.
        if (loggedIn) {
            isInitialized();
        }

        // With a null merchantId and no prior login, nothing is sent and no handler is ever
        // called.
        if (merchantId != null && !loggedIn) {

            // A null paymentProviderUrl falls back to a built-in test server address.
            String serverUrl =
                    paymentProviderUrl == null
                            ? "https://qualif.nepting.com:443/nepweb/ws?wsdl"
                            : paymentProviderUrl;

            // Uses a single server URL, so the FIRST_ALIVE balancing has only one candidate.
            LoginRequest loginRequest =
                    new LoginRequest(
                            merchantId,
                            new String[] {serverUrl},
                            LoadBalancingAlgorithm.FIRST_ALIVE,
                            null);

            loginRequest.setPosNumber(1);
            loginRequest.setSilentMode(false);
            loginRequest.setUpdateActivated(false);

            loginRequest.setTerminalType(25);

            // login only starts the process; the outcome arrives through loginEnded.
            nepClient.login(loginRequest);
            nepClient.isAlive();
        }
    }

    /**
     * Compares alpha codes case-sensitively and falls back to the first listed currency when none
     * match. An empty list makes get(0) throw, and a null list throws as soon as iteration starts.
     */
    public Currency findCurrency(String alphaCode, List<Currency> currencies) {
        for (Currency currency : currencies) {
            if (currency.getAlphaCode().equals(alphaCode)) {
                return currency;
            }
        }
        return currencies.get(0);
    }

    /**
     * Parses and stores the order's handlers and UUID before the transaction starts, since
     * transactionEnded reads them later. A missing key or a non-numeric amount throws
     * InvalidOrderException before any transaction is sent.
     */
    public void charge(JSONObject data) throws InvalidOrderException {
        Currency currency;
        OrderData orderData = parseOrderData(data);

        String orderId = orderData.getOrderUUID();
        String orderType = orderData.getType();

        successHandler = orderData.getSuccessHandler();
        errorHandler = orderData.getErrorHandler();

        this.orderUUID = orderId;

        // Only the exact type "advice" selects an advice debit; any other type, including the
        // default "charge", makes a reservation.
        boolean isAdvice = orderType != null && Objects.equals(orderType, "advice");

        if (orderId == null) {
            return;
        }

        // Any failure here, such as currencies still null before a successful login or an empty
        // list, falls back to EUR with 2 fraction digits and numeric code 978.
        try {
            Currency supportedCurrency = findCurrency(orderData.getCurrency().toUpperCase(), currencies);
            // Copies the chosen currency's three fields into a new Currency object.
            currency = new Currency(supportedCurrency.getAlphaCode(), supportedCurrency.getFraction(), supportedCurrency.getNumericalCode());
        } catch (Exception exception) {
            currency = new Currency("EUR", 2, 978);
        }

        transactionType = TransactionType.ONE_TIME_RESERVATION;

        if (isAdvice) {
            transactionType = TransactionType.ADVICE_DEBIT;
        }

        TransactionRequest transactionRequest =
                new TransactionRequest(
                        transactionType,
                        orderData.getOrderAmount().longValue(),
                        currency,
                        false,
                        orderData.getTransactionUUID());

        // An advice debit sends the stored advice ID. A reservation instead sends
        // "orderUUID/transactionUUID" as private data, for example "o1/t1", and asks for card
        // enrolment.
        if (isAdvice) {
            transactionRequest.setAdviceId(neptingAdviceId);
        } else {
            transactionRequest.setPrivateData(orderData.getOrderUUID() + "/" + orderData.getTransactionUUID());
            transactionRequest.setEnrolCard(true);
        }

        // The result arrives asynchronously through transactionEnded.
        nepClient.startTransaction(transactionRequest);
    }

    public void cancel() {
        nepClient.abort();
    }

    /**
     * Builds a call of the form handler("Successfully logged in") from the handler name stored by
     * initialize.
     */
    public void isInitialized() {
        String successResult = validateSuccessHandler + "(\"Successfully logged in\")";
        javaScriptRunner.evaluateJavascript(successResult, true, "VALIDATE SUCCESS");
    }

    /**
     * Converts the decimal amount into minor units by multiplying by 100 and rounding; for
     * example, 12.5 becomes 1250. Any JSON error, including a missing key or a non-numeric amount,
     * becomes InvalidOrderException.
     */
    private OrderData parseOrderData(JSONObject data) throws InvalidOrderException {
        OrderData orderData;

        try {
            orderData = new OrderData(
                    Math.round(data.getDouble("amount") * 100),
                    data.getString("orderUUID"),
                    data.getString("transactionUUID"),
                    data.getString("currency"),
                    data.optString("type", "charge"),
                    data.getString("success"),
                    data.getString("error")
            );
        } catch (Exception exception) {
            throw new InvalidOrderException();
        }

        return orderData;
    }

    /**
     * Both "success" and "error" must be present, otherwise InvalidOrderException is thrown.
     */
    private LoginData parseLoginData(JSONObject data) throws InvalidOrderException {
        LoginData loginData;

        try {

            loginData = new LoginData(
                    data.getString("success"),
                    data.getString("error")
            );
        } catch (Exception exception) {
            throw new InvalidOrderException();
        }

        return loginData;
    }

    /**
     * Immutable holder for the two JavaScript handler names sent with initialize.
     */
    private static class LoginData {

        private final String successHandler;
        private final String errorHandler;

        private LoginData(
                String successHandler,
                String errorHandler
        ) {

            this.successHandler = successHandler;
            this.errorHandler = errorHandler;

        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public String getErrorHandler() {
            return errorHandler;
        }

    }

    /**
     * Immutable holder for one parsed charge request; orderAmount is already in minor units.
     */
    private static class OrderData {

        private final Long orderAmount;
        private final String orderUUID;
        private final String transactionUUID;
        private final String currency;
        private final String successHandler;
        private final String errorHandler;
        private final String type;

        private OrderData(Long orderAmount, String orderUUID, String transactionUUID, String currency, String type, String successHandler, String errorHandler) {
            this.orderAmount = orderAmount;
            this.orderUUID = orderUUID;
            this.transactionUUID = transactionUUID;
            this.currency = currency;
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.type = type;
        }

        public Long getOrderAmount() {
            return orderAmount;
        }

        public String getOrderUUID() {
            return orderUUID;
        }

        public String getTransactionUUID() {
            return transactionUUID;
        }

        public String getCurrency() {
            return currency;
        }

        public String getType() {
            return type;
        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public String getErrorHandler() {
            return errorHandler;
        }
    }

    /**
     * Receives the client's asynchronous events and turns them into JavaScript calls or log lines,
     * reading and writing the outer instance's fields.
     */
    private class NeptingUICallback implements UICallback {

        @Override
        public String postUIRequest(UIRequest action) {
            // Publishes the prompt for the Interactions dialogs and clears any earlier choice; the
            // value returned is the just-cleared actionResult.
            Nepting.action = action;
            actionResult = null;

            return actionResult;
        }

        @Override
        public void loginEnded(LoginResponse response) {
            // On ERROR, extended code 1 swaps the generic text for a merchant ID hint. The handler
            // is called as handler("message", "codes"), with the codes joined by getErrorCodes.
            if (response.getGlobalStatus() == GlobalStatus.ERROR) {

                List<Integer> codes = response.getExtendedResultList();
                String error = "Login failed";
                if (codes.contains(1)) {
                    error = "Please check you have entered the correct Merchant ID";
                }
                String errorResult = validateErrorHandler + "(\"" + error + "\", \"" + getErrorCodes(codes) + "\")";
                javaScriptRunner.evaluateJavascript(
                        errorResult,
                        false,
                        "VALIDATE FAILED");

            } else {
                // loggedIn is set first so that a later initialize skips a new login; the currency
                // list is stored for findCurrency in charge.
                loggedIn = true;
                isInitialized();
                currencies = response.getCurrencyList();


            }
        }

        /**
         * Joins the codes with ", " and removes the trailing separator; for example, [1, 42] gives
         * "1, 42" and an empty list gives "".
         */
        private String getErrorCodes(List<Integer> codes) {
            StringBuilder builder = new StringBuilder();
            for (Integer code : codes) {
                builder.append(code).append(", ");
            }
            if (builder.length() > 0) {
                builder.delete(builder.length() - 2, builder.length());
            }
            return builder.toString();
        }

        // Escapes text for use inside a double-quoted JavaScript string literal
        private String escapeForJavascript(String text) {
            return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        }

        /**
         * String.valueOf turns null into the text "null" before escaping, so a null value still
         * produces a quoted string.
         */
        private String jsValue(Object value) {
            return escapeForJavascript(String.valueOf(value));
        }

        /**
         * A null response sends no JavaScript; in every case an open menu dialog is dismissed at
         * the end.
         */
        @Override
        public void transactionEnded(TransactionResponse response) {
            String resultScript;

            if (response != null) {
                if (response.getGlobalStatus() == GlobalStatus.SUCCESS) {

                    // The advice ID is kept only from reservations, so a successful advice debit
                    // leaves the stored ID unchanged.
                    if (transactionType == TransactionType.ONE_TIME_RESERVATION) {
                        neptingAdviceId = response.getAdviceId();
                    }

                    String transactionId = response.getMerchantTransactionId();
                    String customerTicket = response.getCustomerTicket();
                    String merchantTicket = response.getMerchantTicket();

                    customerTicket = customerTicket != null ? escapeForJavascript(customerTicket) : customerTicket;
                    merchantTicket = merchantTicket != null ? escapeForJavascript(merchantTicket) : merchantTicket;

                    // Calls the success handler with eight quoted arguments: order UUID,
                    // transaction ID, masked PAN, scheme, customer ticket, merchant ticket,
                    // transaction type and advice ID.
                    resultScript = successHandler + "(\"" + jsValue(orderUUID) + "\",\"" + jsValue(transactionId) + "\",\"" + jsValue(response.getMaskedPan()) + "\",\"" + jsValue(response.getScheme()) + "\",\"" + customerTicket + "\",\"" + merchantTicket + "\", \"" + jsValue(transactionType) + "\",\"" + jsValue(neptingAdviceId) + "\")";

                    javaScriptRunner.evaluateJavascript(
                            resultScript,
                            true,
                            "PAYMENT SUCCESS");


                } else {

                    GlobalStatus status = response.getGlobalStatus();
                    String customerTicket = response.getCustomerTicket();
                    customerTicket = customerTicket != null ? escapeForJavascript(customerTicket) : customerTicket;

                    List<Integer> codes = response.getExtendedResultList();
                    String errorCodes = getErrorCodes(codes);

                    // Packs the status, codes, initial debit ID and amount into one text separated
                    // by " : ", for example "ERROR : 3, 7 : null : 1250".
                    String error = status + " : " + errorCodes + " : " + response.getInitialDebitTransactionId() + " : " + response.getAmount();

                    // The error handler receives five quoted arguments: order UUID, error text,
                    // customer ticket, transaction type and advice ID.
                    resultScript = errorHandler + "(\"" + jsValue(orderUUID) + "\",\"" + jsValue(error) + "\",\"" + customerTicket + "\",\"" + jsValue(transactionType) + "\",\"" + jsValue(neptingAdviceId) + "\")";

                    javaScriptRunner.evaluateJavascript(resultScript, false, "PAYMENT FAILED");
                }
            }

            if (menuDialog != null)
                menuDialog.dismiss();
        }

        /**
         * Only logs the result; nothing is passed back to JavaScript.
         */
        @Override
        public void getTerminalInformationEnded(TerminalInformation result) {
            Log.d("TerminalInformation", result.toString());
        }

        /**
         * Only logs the result code.
         */
        @Override
        public void fetchLocalTransactionListEnded(int result) {
            Log.d("TransactionListEnded", String.valueOf(result));
        }
    }
}
