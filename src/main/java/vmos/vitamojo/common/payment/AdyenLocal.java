/*
 * Drives a payment terminal over the Adyen Terminal API local connection and reports each outcome
 * to a web page by evaluating JavaScript calls to handler names that the page supplies. init reads
 * the login JSON, builds an HTTPS client that trusts only a bundled root certificate and uses the
 * key from "extra", then runs a diagnosis whose OK status calls the page's validate-success
 * handler. charge sends a payment request on a one-off worker thread and routes the reply to that
 * order's success or error handler. It also records the sale and service IDs that cancelAdyenLocal
 * and getDisplayNotification reuse to abort or look up that payment. init has to run first,
 * because it creates terminalLocalAPI and datatypeFactory.
 */
package vmos.vitamojo.common.payment;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.adyen.Client;
import com.adyen.Config;
import com.adyen.enums.Environment;
import com.adyen.httpclient.TerminalLocalAPIHostnameVerifier;
import com.adyen.model.nexo.AbortRequest;
import com.adyen.model.nexo.AmountsReq;
import com.adyen.model.nexo.CardAcquisitionRequest;
import com.adyen.model.nexo.CardAcquisitionTransaction;
import com.adyen.model.nexo.DiagnosisRequest;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageClassType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageReference;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentTransaction;
import com.adyen.model.nexo.SaleData;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.nexo.TransactionStatusRequest;
import com.adyen.model.nexo.TransactionStatusResponse;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.service.TerminalLocalAPI;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

import vmos.vitamojo.common.exceptions.InvalidOrderException;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;

/**
 * Every handler field holds the name of a page function; calls are built as text of the form
 * name("arg", ...) and passed to javaScriptRunner.
 */
public class AdyenLocal {
    /**
     * Created by init on the UI thread and read by makeAsyncCall to timestamp each payment, so it
     * must be set before the first charge.
     */
    private static DatatypeFactory datatypeFactory;
    private final Activity activity;
    private final String terminalId;
    /**
     * The order of the latest charge; getDisplayNotification reports it with the status lookup,
     * and it is null before any charge.
     */
    private String orderUUID;
    private JavaScriptRunner javaScriptRunner;
    private TerminalLocalAPI terminalLocalAPI;
    private Environment environment;
    /**
     * Taken from the login JSON "success" key; isInitialized calls it once the diagnosis returns
     * OK.
     */
    private String validateSuccessHandler;
    /**
     * Taken from the login JSON "error" key; used for a missing terminal IP and for every
     * diagnosis failure.
     */
    private String validateErrorHandler;
    /**
     * Replaced by each status lookup with that request's "success" key; passDisplayNotification
     * calls whatever name it holds at that moment.
     */
    private String notificationSuccessHandler;
    /**
     * Set to "orderUUID/transactionUUID" by each charge. Together with currentServiceID it
     * identifies the payment that abort and status requests refer to, and both stay null until the
     * first charge.
     */
    private String currentSaleID;
    private String currentServiceID;

    public AdyenLocal(Activity activity, JavaScriptRunner javaScriptRunner, String terminalId, String environmentString) {
        this.activity = activity;
        this.javaScriptRunner = javaScriptRunner;
        this.terminalId = terminalId;
        // Only the exact text "live" selects LIVE, so "LIVE" or "Live" gives TEST; a null string
        // throws NullPointerException.
        this.environment = environmentString.equals("live") ? Environment.LIVE : Environment.TEST;


        DynatraceWrapper.quickReportEvent(DTXActionName.ADYEN_LOCAL.getAction(), "adyen_local_loaded");

    }


    /**
     * Any missing login key throws InvalidOrderException from parseLoginData, and a missing "id",
     * "pass" or "version" in extra throws from org.json. The page hears about success only later,
     * through the diagnosis.
     */
    public void init(JSONObject loginData) throws Exception {
        CustomDTXActionInterface init = DynatraceWrapper.getInstance().enterAction(DTXActionName.ADYEN_LOCAL.getAction(), "init").reportValue("init", "Adyen Local Initialisation");

        // Also reports the terminal IP and a copy of extra without its passphrase to the "init"
        // action.
        LoginData loginDataObject = parseLoginData(loginData);
        validateSuccessHandler = loginDataObject.getSuccessHandler();
        validateErrorHandler = loginDataObject.getErrorHandler();
        JSONObject extraParsed = loginDataObject.getExtra();
        String terminalIP = loginDataObject.getTerminalIp();

        // With no IP the page's error handler receives "Missing configuration" and no client is
        // built, so terminalLocalAPI keeps its previous value.
        if (terminalIP == null) {
            init.reportValue("init", "Missing Configuration (Terminal IP)").leaveAction();
            String handlerForFailure = validateErrorHandler + "(\"Missing configuration\")";
            javaScriptRunner.evaluateJavascript(handlerForFailure, false, "VALIDATE FAILED");
            return;
        }

        // Trusts only the root certificate bundled for the selected environment; see
        // getSslContext.
        SSLContext sslContext = getSslContext();

        Config config = new Config();
        config.setEnvironment(environment);
        config.setTerminalApiLocalEndpoint("https://" + terminalIP);


        config.setSSLContext(sslContext);

        // Host name checking is done by the library's terminal verifier for the chosen environment
        // rather than by the default check.
        config.setHostnameVerifier(new TerminalLocalAPIHostnameVerifier(environment));

        Client client = new Client(config);

        init.reportValue("environment", environment.name()).reportValue("terminal_ip", terminalIP);


        // Terminal Local API
        SecurityKey securityKey = new SecurityKey();
        // The identifier, passphrase and version come from the "id", "pass" and "version" keys of
        // extra, and TerminalLocalAPI uses this key for every request sent below.
        securityKey.setAdyenCryptoVersion(1);
        securityKey.setKeyIdentifier(extraParsed.getString("id"));
        securityKey.setPassphrase(extraParsed.getString("pass"));
        securityKey.setKeyVersion(extraParsed.getInt("version"));

        terminalLocalAPI = new TerminalLocalAPI(client, securityKey);

        // The factory is created in a UI-thread task; if init is not already on the UI thread, the
        // task runs later than the code that follows.
        activity.runOnUiThread(() -> {
            try {
                datatypeFactory = DatatypeFactory.newInstance();

                init.leaveAction();
            } catch (DatatypeConfigurationException e) {
                init.reportError("init", e).leaveAction();
                e.printStackTrace();
                System.out.println("Datatype factory is not initialised");
            }
        });
        // The diagnosis request goes out straight away, and only its OK result calls the
        // validate-success handler.
        terminalDiagnosis();
    }

    /**
     * Builds one payment request and sends it on a new single-thread executor, so the blocking
     * terminal call stays off the UI thread. Both callback methods run on that worker thread.
     */
    private void makeAsyncCall(final OrderData orderData, final Callback callback) {

        //Create a ExecutorService with one thread
        ExecutorService service = Executors.newSingleThreadExecutor();

        //Offload async action to one thread
        service.submit(() -> {
            CustomDTXActionInterface transaction = DynatraceWrapper.getInstance().enterAction(DTXActionName.ADYEN_LOCAL.getAction(), "makeAsyncCall").reportValue("order_uuid", orderData.getOrderUUID()).reportValue("transaction_uuid", orderData.getTransactionUUID()).reportValue("order_total", orderData.getOrderAmount().toString());

            try {
                // This field is shared with cancel and the status lookup, and each new charge
                // replaces it. The callbacks use this charge's own order data.
                orderUUID = orderData.getOrderUUID();

                // The service ID is new for each payment and is stored so that an abort or status
                // request can reference this exact payment message.
                String serviceID = generateRandomString();

                currentServiceID = serviceID;

                // createReference("A1", "T9") gives "A1/T9"; the same value serves as the header
                // SaleID and as the sale transaction ID.
                String saleID = createReference(orderUUID, orderData.getTransactionUUID());
                currentSaleID = saleID;

                // POIID is the terminal ID given to the constructor.
                String poiID = terminalId;

                TerminalAPIRequest request = new TerminalAPIRequest();
                SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
                MessageHeader messageHeader = new MessageHeader();


                messageHeader.setMessageClass(MessageClassType.SERVICE);
                messageHeader.setMessageCategory(MessageCategoryType.PAYMENT);
                messageHeader.setMessageType(MessageType.REQUEST);
                // Every request in this class declares protocol version "3.0".
                messageHeader.setProtocolVersion("3.0");
                messageHeader.setServiceID(serviceID);

                messageHeader.setSaleID(saleID);

                messageHeader.setPOIID(poiID);


                saleToPOIRequest.setMessageHeader(messageHeader);

                PaymentRequest paymentRequest = new PaymentRequest();

                // Add sale data
                SaleData saleData = new SaleData();

                // Create a transaction identification
                TransactionIdentification transactionIdentification = new TransactionIdentification();
                transactionIdentification.setTransactionID(saleID);


                // Stamps the current local time; a null datatypeFactory throws here and the
                // exception reaches callback.onError.
                transactionIdentification.setTimeStamp(datatypeFactory.newXMLGregorianCalendar(new GregorianCalendar()));

                saleData.setSaleTransactionID(transactionIdentification);

                PaymentTransaction paymentTransaction = new PaymentTransaction();
                AmountsReq amountsReq = new AmountsReq();
                amountsReq.setCurrency(orderData.getCurrency());

                // The amount is the BigDecimal from parseOrderData, for example 12.5 for an
                // "amount" of 12.5.
                amountsReq.setRequestedAmount(orderData.getOrderAmount());

                paymentTransaction.setAmountsReq(amountsReq);


                paymentRequest.setPaymentTransaction(paymentTransaction);
                paymentRequest.setSaleData(saleData);

                saleToPOIRequest.setPaymentRequest(paymentRequest);

                CardAcquisitionRequest cardAcquisitionRequest = new CardAcquisitionRequest();
                CardAcquisitionTransaction cardAcquisitionTransaction = new CardAcquisitionTransaction();
                cardAcquisitionTransaction.setTotalAmount(paymentRequest.getPaymentTransaction().getAmountsReq().getRequestedAmount());

                cardAcquisitionRequest.setCardAcquisitionTransaction(cardAcquisitionTransaction);
                cardAcquisitionRequest.setSaleData(saleData);

                request.setSaleToPOIRequest(saleToPOIRequest);

                // Blocks until the terminal answers. onComplete receives the whole reply, so
                // result handling happens in the caller's callback.
                TerminalAPIResponse response = terminalLocalAPI.request(request);
                callback.onComplete(response);
                transaction.reportValue("transaction_complete", String.valueOf(response));

            } catch (Exception e) {
                // Any exception from building the request, the network or the encryption reaches
                // onError, and so does an exception thrown by onComplete.
                callback.onError(e);
                transaction.reportError("transaction_error", e);
            }
            transaction.leaveAction();
        });
        //Lets the submitted task finish, then releases the thread
        service.shutdown();
    }

    /**
     * The order JSON is parsed on the caller's thread, so a bad order throws to the caller at
     * once. The payment itself is started from the UI thread, and its outcome reaches the page
     * only through the handlers named in the order.
     */
    public void charge(JSONObject chargeData) throws InvalidOrderException {
        CustomDTXActionInterface transaction = DynatraceWrapper.getInstance().enterAction(DTXActionName.ADYEN_LOCAL.getAction(), "charge").reportValue("transaction_type", "charge");
        OrderData orderData = null;
        try {
            orderData = parseOrderData(chargeData);
            transaction.reportValue("order_uuid", orderData.getOrderUUID()).reportValue("transaction_uuid", orderData.getTransactionUUID()).reportValue("order_total", orderData.getOrderAmount().toString());
        } catch (Exception e) {
            transaction.reportError("order_parse_exception", e).reportValue("order_parse_exception_message", e.getMessage()).leaveAction();
            throw new InvalidOrderException();
        }
        // A final copy, so the callback lambdas can capture the parsed order.
        OrderData finalOrderData = orderData;
        activity.runOnUiThread(() -> makeAsyncCall(finalOrderData, new Callback() {
            @Override
            public void onComplete(TerminalAPIResponse response) {
                try {

                    Gson gson = new Gson();

                    // The result and error condition are read through the full chain of the reply.
                    String resultString = response.getSaleToPOIResponse().getPaymentResponse().getResponse().getResult().value();
                    ErrorConditionType errorCondition = response.getSaleToPOIResponse().getPaymentResponse().getResponse().getErrorCondition();

                    // Both stay null unless card data is present; escapeEcmaScript returns null
                    // for null, so the handler then receives the text "null".
                    String cardBrand = null;
                    String maskedPan = null;


                    if (response != null &&
                            response.getSaleToPOIResponse() != null &&
                            response.getSaleToPOIResponse().getPaymentResponse() != null &&
                            response.getSaleToPOIResponse().getPaymentResponse().getPaymentResult() != null &&
                            response.getSaleToPOIResponse().getPaymentResponse().getPaymentResult().getPaymentInstrumentData() != null &&
                            response.getSaleToPOIResponse().getPaymentResponse().getPaymentResult().getPaymentInstrumentData().getCardData() != null) {

                        cardBrand = response.getSaleToPOIResponse().getPaymentResponse().getPaymentResult().getPaymentInstrumentData().getCardData().getPaymentBrand();
                        maskedPan = response.getSaleToPOIResponse().getPaymentResponse().getPaymentResult().getPaymentInstrumentData().getCardData().getMaskedPAN();
                    }

                    // Gson turns the response body into JSON text, and escaping lets it sit inside
                    // a JavaScript string literal. For example {"a":"b"} becomes {\"a\":\"b\"},
                    // which the page reads back with JSON.parse("{\"a\":\"b\"}").
                    Object jsonResponse = gson.toJson(response.getSaleToPOIResponse());

                    jsonResponse = StringEscapeUtils.escapeEcmaScript(jsonResponse.toString());

                    transaction.reportValue("transaction_complete_result", jsonResponse.toString());

                    // Only the exact result value "Success" counts as paid; every other result
                    // goes to the order's error handler.
                    if (Objects.equals(resultString, "Success")) {
                        transaction.reportValue("transaction_complete_result", "Success");
                        // Produces success("orderUUID","brand","maskedPan",JSON.parse("...")),
                        // with each text argument escaped for a JavaScript string.
                        String handlerForSuccess = finalOrderData.getSuccessHandler() + "(\"" + StringEscapeUtils.escapeEcmaScript(finalOrderData.getOrderUUID()) + "\",\"" + StringEscapeUtils.escapeEcmaScript(cardBrand) + "\",\"" + StringEscapeUtils.escapeEcmaScript(maskedPan) + "\",JSON.parse(\"" + jsonResponse + "\"))";
                        javaScriptRunner.evaluateJavascript(handlerForSuccess, true, "PAYMENT SUCCESS");
                    } else {
                        transaction.reportValue("transaction_complete_result", "Failed");
                        // Produces error("orderUUID","condition",JSON.parse("..."));
                        // String.valueOf turns a missing error condition into "null".
                        String handlerForFailure = finalOrderData.getErrorHandler() + "(\"" + StringEscapeUtils.escapeEcmaScript(finalOrderData.getOrderUUID()) + "\",\"" + StringEscapeUtils.escapeEcmaScript(String.valueOf(errorCondition)) + "\", JSON.parse(\"" + jsonResponse + "\"))";
                        javaScriptRunner.evaluateJavascript(handlerForFailure, false, "PAYMENT FAILED");
                    }

                } catch (Exception e) {
                    // A reply without a payment result reaches the error handler, as a failed
                    // request does.
                    transaction.reportError("transaction_error", e);
                    // onError leaves the action itself, which is why the method returns here
                    // instead of reaching leaveAction below.
                    onError(e);
                    return;
                }
                transaction.leaveAction();
            }

            @Override
            public void onError(Exception e) {
                // For exceptions the third argument is the literal "failed" rather than a parsed
                // response, so the page has to handle both shapes.
                transaction.reportValue("transaction_error_result", e.getLocalizedMessage()).leaveAction();
                String handlerForFailure = finalOrderData.getErrorHandler() + "(\"" + StringEscapeUtils.escapeEcmaScript(finalOrderData.getOrderUUID()) + "\",\"" + StringEscapeUtils.escapeEcmaScript(e.getLocalizedMessage()) + "\", \"failed\")";
                javaScriptRunner.evaluateJavascript(handlerForFailure, false, "PAYMENT FAILED");
            }
        }));
    }

    /**
     * Asks the terminal to abort the most recent payment, identified by the stored sale and
     * service IDs. Before any charge it only logs and sends nothing, and the page is never told
     * the abort result.
     */
    public void cancelAdyenLocal() {
        if (currentSaleID == null || currentServiceID == null) {
            System.err.println("Missing SaleID or ServiceID, cannot cancel.");
            return;
        }

        // Build the abort request for the current payment
        TerminalAPIRequest request = new TerminalAPIRequest();
        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        MessageHeader messageHeader = new MessageHeader();

        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageCategory(MessageCategoryType.ABORT);
        messageHeader.setMessageType(MessageType.REQUEST);
        messageHeader.setProtocolVersion("3.0");
        // The abort message gets its own new service ID; the payment's service ID goes in the
        // message reference below.
        messageHeader.setServiceID(generateRandomString());

        messageHeader.setSaleID(this.currentSaleID);
        messageHeader.setPOIID(this.terminalId);

        AbortRequest abortRequest = new AbortRequest();
        abortRequest.setAbortReason("MerchantAbort");


        // The reference names the payment being aborted: category PAYMENT plus that payment's
        // sale, terminal and service IDs.
        MessageReference messageReference = new MessageReference();
        messageReference.setMessageCategory(MessageCategoryType.PAYMENT);
        messageReference.setSaleID(currentSaleID);
        messageReference.setPOIID(terminalId);
        messageReference.setServiceID(currentServiceID);

        abortRequest.setMessageReference(messageReference);
        saleToPOIRequest.setAbortRequest(abortRequest);
        saleToPOIRequest.setMessageHeader(messageHeader);
        request.setSaleToPOIRequest(saleToPOIRequest);

        // The request blocks on the network, so it runs on a new thread; its reply or error is
        // only printed.
        new Thread(() -> {
            try {
                TerminalAPIResponse abortRes = terminalLocalAPI.request(request);
                System.out.println("Cancel response: " + abortRes);
            } catch (Exception e) {
                System.err.println("Error during cancel: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Builds name("message", "additional") with both values placed as given, so callers pass text
     * that is already safe in a JavaScript string. A null turns into the text null, for example
     * handler("EMPTY", "null").
     */
    public void passDisplayNotification(String message, String additionalDataRes) {
        String handlerForSuccess = notificationSuccessHandler + "(\"" + message + "\", \"" + additionalDataRes + "\")";
        // The evaluation is posted to the UI thread.
        activity.runOnUiThread(() -> {
            javaScriptRunner.evaluateJavascript(handlerForSuccess, false, "NOTIFICATION SUCCESS");
        });
    }

    /**
     * Looks up the status and receipts of the most recent payment and sends the result to the
     * page's notification success handler. There is no error handler, so every failure arrives as
     * "EMPTY". The prepare step and the waiting step run one after the other on the common pool.
     */
    public void getDisplayNotification(JSONObject notificationData) {
        // orderUUID is the latest charge's order, or null if none has run.
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().enterAction(DTXActionName.ADYEN_LOCAL.getAction(), "notification").reportValue("order_uuid", orderUUID);

        // Run the main logic on the UI thread
        activity.runOnUiThread(() -> {
            // Step 1: Prepare the request in a background thread
            CompletableFuture
                    .supplyAsync(() -> prepareTransactionStatusRequest(notificationData, action))
                    // Step 2: Then apply in a background thread
                    .thenApplyAsync(task -> handleTransactionStatusResponse(task, action));
        });
    }

    /**
     * Returns the running request as a FutureTask, or null once the page has already received
     * "EMPTY" and the action has been left.
     */
    private FutureTask<TerminalAPIResponse> prepareTransactionStatusRequest(JSONObject notificationData, CustomDTXActionInterface action) {
        try {
            NotificationData notificationDataObject = parseNotificationData(notificationData);
            // Stored in the field because passDisplayNotification reads the handler name from
            // there, and every later lookup replaces it.
            notificationSuccessHandler = notificationDataObject.getSuccessHandler();

            if (isNullOrEmpty(currentSaleID) || isNullOrEmpty(currentServiceID)) {
                action.reportValue("notification_error", "Missing saleID or serviceID").leaveAction();
                // "EMPTY" tells the page that there is no payment to look up yet.
                passDisplayNotification("EMPTY", null);
                return null;
            }

            TerminalAPIRequest terminalAPIRequest = buildTerminalAPIRequest();
            // Running the request as a FutureTask on its own thread lets the next stage limit its
            // wait with a timeout.
            FutureTask<TerminalAPIResponse> futureTask = new FutureTask<>(() -> terminalLocalAPI.request(terminalAPIRequest));
            new Thread(futureTask).start();
            return futureTask;

        } catch (Exception e) {
            reportErrorAndNotify(action, "notification_exception", e);
            return null;
        }
    }

    /**
     * Returns Void only so the method fits thenApplyAsync; a null task means the page has already
     * been answered.
     */
    private Void handleTransactionStatusResponse(FutureTask<TerminalAPIResponse> futureTask, CustomDTXActionInterface action) {
        if (futureTask == null) {
            // The preparing step has already notified the page and left the action.
            return null;
        }

        try {
            // Waits at most 20 seconds. A timeout goes to the catch and the page gets "EMPTY",
            // while the request thread keeps running.
            TerminalAPIResponse response = futureTask.get(20, TimeUnit.SECONDS);
            TransactionStatusResponse transactionStatusResponse = response.getSaleToPOIResponse().getTransactionStatusResponse();
            Gson gson = new Gson();
            // The error condition as text, giving "null" when the terminal reports none, so the
            // page then receives handler("null", ...).
            String statusRes = String.valueOf(transactionStatusResponse.getResponse().getErrorCondition());
            // The additional response is turned into JSON and escaped for a JavaScript string, as
            // passDisplayNotification expects.
            String additionalDataRes = gson.toJson(transactionStatusResponse.getResponse().getAdditionalResponse());
            additionalDataRes = StringEscapeUtils.escapeEcmaScript(additionalDataRes);

            action.reportValue("transaction_status", statusRes).reportValue("additional_data", additionalDataRes);

            passDisplayNotification(statusRes, additionalDataRes);
        } catch (Exception e) {
            reportErrorAndNotify(action, "notification_exception", e);
        }

        action.leaveAction();
        return null;
    }

    /**
     * Builds a status request that references the current payment by its stored sale and service
     * IDs; the lookup itself gets a new service ID.
     */
    private TerminalAPIRequest buildTerminalAPIRequest() {
        String serviceID = generateRandomString();

        MessageHeader messageHeader = new MessageHeader();
        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageCategory(MessageCategoryType.TRANSACTION_STATUS);
        messageHeader.setMessageType(MessageType.REQUEST);
        messageHeader.setProtocolVersion("3.0");
        messageHeader.setServiceID(serviceID);
        messageHeader.setSaleID(currentSaleID);
        messageHeader.setPOIID(terminalId);

        TransactionStatusRequest transactionStatusRequest = new TransactionStatusRequest();
        // The reprint flag and the two qualifiers ask for the cashier and customer receipt
        // documents of the referenced payment.
        transactionStatusRequest.setReceiptReprintFlag(true);
        transactionStatusRequest.getDocumentQualifier().add(DocumentQualifierType.CASHIER_RECEIPT);
        transactionStatusRequest.getDocumentQualifier().add(DocumentQualifierType.CUSTOMER_RECEIPT);

        MessageReference messageReference = new MessageReference();
        messageReference.setMessageCategory(MessageCategoryType.PAYMENT);
        messageReference.setSaleID(currentSaleID);
        messageReference.setServiceID(currentServiceID);
        transactionStatusRequest.setMessageReference(messageReference);


        SaleToPOIRequest posToLeopardRequest = new SaleToPOIRequest();
        posToLeopardRequest.setMessageHeader(messageHeader);
        posToLeopardRequest.setTransactionStatusRequest(transactionStatusRequest);

        TerminalAPIRequest leopardServiceRequest = new TerminalAPIRequest();
        leopardServiceRequest.setSaleToPOIRequest(posToLeopardRequest);
        return leopardServiceRequest;
    }

    /**
     * Whitespace counts as empty, so " " returns true.
     */
    private boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Reports the exception and its message under key and key + "_message", leaves the action,
     * then sends "EMPTY" to the page.
     */
    private void reportErrorAndNotify(CustomDTXActionInterface action, String key, Exception e) {
        action.reportError(key, e)
                .reportValue(key + "_message", e.getMessage())
                .leaveAction();
        passDisplayNotification("EMPTY", null);
    }

    /**
     * Public, so it can be run again after init. It builds, sends and handles a diagnosis request
     * in successive async stages, and a failure in the build or send stage reaches exceptionally
     * wrapped by CompletableFuture.
     */
    public void terminalDiagnosis() {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance()
                .enterAction(DTXActionName.ADYEN_LOCAL.getAction(), "terminal_diagnosis")
                .reportEvent("terminal_diagnosis");

        activity.runOnUiThread(() -> {
            CompletableFuture
                    .supplyAsync(this::buildDiagnosisRequest)
                    .thenApplyAsync(this::executeDiagnosisRequest)
                    .thenAcceptAsync(response -> handleDiagnosisResponse(response, action))
                    .exceptionally(ex -> {
                        handleDiagnosisError(ex, action, "An error occurred during diagnosis");
                        return null;
                    });
        });
    }

// ===============================
// Step Methods
// ===============================

    private TerminalAPIRequest buildDiagnosisRequest() {
        String serviceID = generateRandomString();
        // A separate "diagnosis" sale ID that leaves currentSaleID alone, so a diagnosis does not
        // change what abort or status requests refer to.
        String saleID = "diagnosis" + generateRandomString();

        MessageHeader messageHeader = new MessageHeader();
        messageHeader.setProtocolVersion("3.0");
        messageHeader.setMessageClass(MessageClassType.SERVICE);
        messageHeader.setMessageCategory(MessageCategoryType.DIAGNOSIS);
        messageHeader.setMessageType(MessageType.REQUEST);
        messageHeader.setServiceID(serviceID);
        messageHeader.setSaleID(saleID);
        messageHeader.setPOIID(terminalId);

        DiagnosisRequest diagnosisRequest = new DiagnosisRequest();
        // The diagnosis does not ask for a host diagnosis.
        diagnosisRequest.setHostDiagnosisFlag(false);

        SaleToPOIRequest saleToPOIRequest = new SaleToPOIRequest();
        saleToPOIRequest.setMessageHeader(messageHeader);
        saleToPOIRequest.setDiagnosisRequest(diagnosisRequest);

        TerminalAPIRequest terminalAPIRequest = new TerminalAPIRequest();
        terminalAPIRequest.setSaleToPOIRequest(saleToPOIRequest);

        return terminalAPIRequest;
    }

    /**
     * Wraps checked exceptions in a RuntimeException so the call can be used as a
     * CompletableFuture function; the failure then reaches exceptionally.
     */
    private TerminalAPIResponse executeDiagnosisRequest(TerminalAPIRequest request) {
        try {
            return terminalLocalAPI.request(request);
        } catch (Exception e) {
            throw new RuntimeException("Diagnosis request failed", e);
        }
    }

    /**
     * Runs on the UI thread. A global status of "OK" calls isInitialized, any other status sends
     * "Missing configuration", and a null reply sends its own message; the finally block leaves
     * the action on each branch.
     */
    private void handleDiagnosisResponse(TerminalAPIResponse response, CustomDTXActionInterface action) {
        activity.runOnUiThread(() -> {
            try {
                if (response != null) {
                    String result = response.getSaleToPOIResponse().getDiagnosisResponse().getPOIStatus().getGlobalStatus().value();
                    action.reportValue("poi_status", result);

                    if ("OK".equals(result)) {
                        isInitialized();
                    } else {
                        evaluateJS(validateErrorHandler + "(\"Missing configuration\")");
                    }
                } else {
                    action.reportValue("diagnosis_response", "null");
                    evaluateJS(validateErrorHandler + "(\"Diagnosis returned no response\")");
                }
            } catch (Exception e) {
                handleDiagnosisError(e, action, "Error parsing terminal diagnosis response");
            } finally {
                action.leaveAction();
            }
        });
    }

    /**
     * Reports the throwable and sends a fixed message to the validate error handler on the UI
     * thread.
     */
    private void handleDiagnosisError(Throwable e, CustomDTXActionInterface action, String errorMessage) {
        activity.runOnUiThread(() -> {
            action.reportError("terminal_diagnosis", e);
            evaluateJS(validateErrorHandler + "(\"" + errorMessage + "\")");
            action.leaveAction();
        });
    }

    /**
     * Used only for validate failures, so the label is always "VALIDATE FAILED" and the flag is
     * false.
     */
    private void evaluateJS(String script) {
        javaScriptRunner.evaluateJavascript(script, false, "VALIDATE FAILED");
    }

    /**
     * Needs only a "success" key; any problem becomes InvalidOrderException, which
     * prepareTransactionStatusRequest catches.
     */
    private NotificationData parseNotificationData(JSONObject notificationData) throws Exception {
        NotificationData notificationDataObject;
        try {
            String successHandler = notificationData.getString("success");
            notificationDataObject = new NotificationData(successHandler);
        } catch (Exception e) {
            throw new InvalidOrderException();
        }
        return notificationDataObject;
    }

    /**
     * All six keys are required. The amount goes through getDouble and BigDecimal.valueOf, which
     * uses the double's shortest text, so 0.1 stays 0.1 instead of a long binary expansion. Any
     * failure becomes InvalidOrderException with no detail.
     */
    private OrderData parseOrderData(JSONObject orderData) throws InvalidOrderException {
        OrderData orderDataObject;
        try {
            BigDecimal orderAmount = BigDecimal.valueOf(orderData.getDouble("amount"));
            String orderUUID = orderData.getString("orderUUID");
            String transactionUUID = orderData.getString("transactionUUID");
            String currency = orderData.getString("currency");
            String successHandler = orderData.getString("success");
            String errorHandler = orderData.getString("error");
            orderDataObject = new OrderData(orderAmount, orderUUID, transactionUUID, currency, successHandler, errorHandler);
        } catch (Exception e) {
            throw new InvalidOrderException();
        }
        return orderDataObject;
    }

    /**
     * "extra" is a JSON string inside the login JSON, not a nested object, so it is parsed
     * separately. For example "{\"id\":...,\"pass\":...,\"version\":...}" is reported with only id
     * and version.
     */
    private LoginData parseLoginData(JSONObject loginData) throws InvalidOrderException {
        LoginData loginDataObject;
        // Fetches the "init" action that init opened, and leaves it when parsing fails.
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.ADYEN_LOCAL.getAction(), "init");
        try {
            String successHandler = loginData.getString("success");
            String errorHandler = loginData.getString("error");
            String terminalIp = loginData.getString("terminalIp");
            JSONObject extra = new JSONObject(loginData.getString("extra"));

            // The passphrase is kept out of the reported data
            JSONObject reportedExtra = new JSONObject(extra.toString());
            reportedExtra.remove("pass");
            action.reportValue("terminal_ip", terminalIp).reportValue("extra", reportedExtra.toString());

            loginDataObject = new LoginData(successHandler, errorHandler, terminalIp, extra);
        } catch (Exception e) {
            action.reportError("parse_login_data", e).leaveAction();
            throw new InvalidOrderException();
        }
        return loginDataObject;
    }

    /**
     * Public as well as called from the diagnosis on an OK status; it sends "Successfully logged
     * in" to the validate success handler.
     */
    public void isInitialized() {

        DynatraceWrapper.quickReportEvent(DTXActionName.ADYEN_LOCAL.getAction(), "Adyen local initialized");
        String handlerForSuccess = validateSuccessHandler + "(\"Successfully logged in\")";
        javaScriptRunner.evaluateJavascript(handlerForSuccess, true, "VALIDATE SUCCESS");
    }

    /**
     * LIVE selects the live asset and every other environment the test asset; the result is null,
     * with an error reported, when the asset cannot be loaded.
     */
    private X509Certificate getCertificate() {
        String certFileName = environment.name().equals("LIVE") ? "adyen-terminalfleet-live.pem" : "adyen-terminalfleet-test.pem";
        X509Certificate cert = loadCertificateFromAsset(activity, certFileName);

        if (cert != null) {
            System.out.println("Certificate Subject: " + cert.getSubjectX500Principal().getName());
        } else {
            DynatraceWrapper.quickReportError(DTXActionName.ADYEN_LOCAL.getAction(), "certificate_not_found", null);
        }

        return cert;
    }

    /**
     * Server certificates must chain to the one bundled root, since the trust store holds nothing
     * else. No key managers are given, so no client certificate is presented.
     */
    private SSLContext getSslContext() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, KeyManagementException {
        X509Certificate adyenRootCertificate = getCertificate();

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory store, which must happen before an entry
        // can be set.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("adyenRootCertificate", adyenRootCertificate);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

        return sslContext;
    }

    /**
     * try-with-resources closes the asset stream; an IOException is reported and returns null,
     * while other failures from CertificateUtils propagate.
     */
    private X509Certificate loadCertificateFromAsset(Context context, String fileName) {
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().getAction(DTXActionName.ADYEN_LOCAL.getAction());
        AssetManager assetManager = context.getAssets();

        try (InputStream inputStream = assetManager.open(fileName)) {
            action.reportEvent("certificate_load_from_asset");
            return CertificateUtils.loadCertificateFromAsset(inputStream);
        } catch (IOException e) {
            action.reportError("certificate_load_from_asset", e).leaveAction();
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Converts a random long to base 36, drops the first digit and keeps at most ten more. Most
     * values have 12 or 13 digits, so the usual result is 10 characters, but a small random value
     * gives a shorter one.
     */
    public static String generateRandomString() {
        String randomString = Long.toString((long) (Math.random() * Long.MAX_VALUE), 36);

        return randomString.substring(1, Math.min(11, randomString.length()));
    }


    // Creates reference string from orderUUID and transactionUUID
    public static String createReference(String orderUUID, String transactionUUID) {
        // Null and empty parts are dropped before joining with "/": ("A", "B") gives "A/B", and
        // ("A", null) gives "A".
        return Arrays.stream(new String[]{orderUUID, transactionUUID})
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.joining("/"));

    }

    /**
     * makeAsyncCall calls onComplete with the terminal reply or onError with the exception, both
     * on its worker thread.
     */
    public interface Callback {
        void onComplete(TerminalAPIResponse response);

        void onError(Exception e);
    }

    static class TaskAndRequest {
        private final FutureTask<TerminalAPIResponse> futureTask;
        private final TerminalAPIRequest terminalAPIRequest;

        public TaskAndRequest(FutureTask<TerminalAPIResponse> futureTask, TerminalAPIRequest terminalAPIRequest) {
            this.futureTask = futureTask;
            this.terminalAPIRequest = terminalAPIRequest;
        }

        public FutureTask<TerminalAPIResponse> getFutureTask() {
            return futureTask;
        }

        public TerminalAPIRequest getTerminalAPIRequest() {
            return terminalAPIRequest;
        }
    }

    /**
     * Each charge callback keeps its own OrderData, so a later charge cannot change the order ID
     * or handler names an earlier payment reports to.
     */
    private static class OrderData {
        private final BigDecimal orderAmount;
        private final String orderUUID;
        private final String transactionUUID;
        private final String currency;
        private final String successHandler;
        private final String errorHandler;


        private OrderData(BigDecimal orderAmount, String orderUUID, String transactionUUID, String currency, String successHandler, String errorHandler) {
            this.orderAmount = orderAmount;
            this.orderUUID = orderUUID;
            this.transactionUUID = transactionUUID;
            this.currency = currency;
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
        }

        public BigDecimal getOrderAmount() {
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

        public String getErrorHandler() {
            return errorHandler;
        }

        public String getSuccessHandler() {
            return successHandler;
        }
    }


    /**
     * Holds the page handler for one status lookup; prepareTransactionStatusRequest copies it into
     * notificationSuccessHandler.
     */
    private static class NotificationData {
        private final String successHandler;

        private NotificationData(String successHandler) {
            this.successHandler = successHandler;
        }

        public String getSuccessHandler() {
            return successHandler;
        }
    }

    /**
     * extra holds the full key data, passphrase included, which init uses to build the
     * SecurityKey.
     */
    private static class LoginData {

        private final String successHandler;
        private final String errorHandler;
        private final String terminalIp;
        private final JSONObject extra;

        private LoginData(String successHandler, String errorHandler, String terminalIp, JSONObject extra) {
            this.successHandler = successHandler;
            this.errorHandler = errorHandler;
            this.terminalIp = terminalIp;
            this.extra = extra;
        }

        public String getSuccessHandler() {
            return successHandler;
        }

        public String getErrorHandler() {
            return errorHandler;
        }

        public String getTerminalIp() {
            return terminalIp;
        }

        public JSONObject getExtra() {
            return extra;
        }
    }
}
