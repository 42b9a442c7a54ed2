/*
 * Drives the app's card payment handlers through Page, which calls them as the web page would and
 * collects the scripts the app sends back, for the Nepting, Tim and Adyen local terminal flows.
 * Each test first sends updateSettings to choose a provider, then runs its init or activation step
 * before paying. Results are read from the sent scripts: sentText and awaitSent let queued work
 * finish and gather what was sent. For the Adyen local flow, LocalTerminal serves encrypted
 * Terminal API messages on a fixed local port, records each request it receives, and keeps the
 * last payment's error condition for later status questions.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adyen.model.nexo.CardData;
import com.adyen.model.nexo.DiagnosisResponse;
import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.GlobalStatusType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.POIStatus;
import com.adyen.model.nexo.PaymentInstrumentData;
import com.adyen.model.nexo.PaymentResponse;
import com.adyen.model.nexo.PaymentResult;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResultType;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TransactionStatusResponse;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.TerminalAPISecuredRequest;
import com.adyen.model.terminal.TerminalAPISecuredResponse;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.terminal.security.NexoCrypto;
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import vmos.vitamojo.common.payment.Tim;

/** Card payments on the LAN terminals, from the page's calls to the page's handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF)  // for every test, so that none depends on which runs first
public class TerminalJobsTest {
    /**
     * Body each accepted page call is expected to return; the job's outcome then arrives later
     * through the handlers named in the call.
     */
    private static final String OK = "{ \"success\": true }";

    /**
     * Lets the app finish its queued work, then takes every script it sent since the last take and
     * joins them into one string, so a test can search for a handler call without knowing how many
     * scripts came.
     */
    private static String sentText() throws InterruptedException {
        Page.settle();
        return Page.take().toString();
    }

    @Test
    public void neptingLogsInChargesAndCancels() throws Exception {
        Page page = new Page();
        // Selects Nepting as the payment provider; the take on the next line discards the scripts
        // this sends, so the checks after it see only the login's output.
        page.call("updateSettings {\"payment\":{\"isNepting\":true,\"merchantId\":\"M1\",\"paymentProviderUrl\":\"http://127.0.0.1:1/nepweb\"},\"printer\":{}}");
        Page.take();

        // initNepting names the page's success and error handlers; a successful login calls the
        // success one, loggedIn, with its message.
        assertEquals(OK, page.call("initNepting {\"success\":\"loggedIn\",\"error\":\"loginFailed\"}"));
        assertTrue(sentText().contains("loggedIn(\"Successfully logged in\")"));

        // Amount 12.34 with order O1 and transaction T1 must reach the success handler paid with
        // the order and transaction first; the sent text must also carry ONE_TIME_RESERVATION.
        assertEquals(OK, page.call("payWithNepting {\"amount\":12.34,\"orderUUID\":\"O1\",\"transactionUUID\":\"T1\",\"currency\":\"eur\",\"success\":\"paid\",\"error\":\"failed\"}"));
        String sent = sentText();
        assertTrue(sent, sent.contains("paid(\"O1\",\"T1\""));
        assertTrue(sent, sent.contains("ONE_TIME_RESERVATION"));

        // Cancel gives back no value, which page.call reports as that text instead of the OK body.
        assertEquals("(no return value)", page.call("cancelNepting"));
    }

    @Test
    public void neptingLogsInAgainAfterTheSettingsChange() throws Exception {
        Page page = new Page();
        String settings = "updateSettings {\"payment\":{\"isNepting\":true,\"merchantId\":\"M1\",\"paymentProviderUrl\":\"http://127.0.0.1:1/nepweb\"},\"printer\":{}}";
        page.call(settings);
        page.call("initNepting {\"success\":\"loggedIn\",\"error\":\"loginFailed\"}");
        assertTrue(sentText().contains("loggedIn(\"Successfully logged in\")"));

        // The new settings bring a new Nepting client, which logs in itself before it takes payments.
        page.call(settings);
        page.call("initNepting {\"success\":\"loggedIn\",\"error\":\"loginFailed\"}");
        // The second login must reach loggedIn again, and the payment after it must still reach
        // paid for O1 and T1.
        assertTrue(sentText().contains("loggedIn(\"Successfully logged in\")"));
        page.call("payWithNepting {\"amount\":12.34,\"orderUUID\":\"O1\",\"transactionUUID\":\"T1\",\"currency\":\"eur\",\"success\":\"paid\",\"error\":\"failed\"}");
        String sent = sentText();
        assertTrue(sent, sent.contains("paid(\"O1\",\"T1\""));
    }

    @Test
    public void timActivatesChargesAndTakesActions() throws Exception {
        Page page = new Page();
        page.call("updateSettings {\"payment\":{\"isTim\":true,\"merchantId\":\"M1\",\"terminalId\":\"T1\",\"terminalIp\":\"127.0.0.1\"},\"printer\":{}}");
        WebActivity activity = (WebActivity) page.activity();
        for (int i = 0; i < 10 && activity.getTim().timState != Tim.timStates.Activated; i++) {
            Page.settle();
        }
        assertEquals(Tim.timStates.Activated, activity.getTim().timState);
        // Drops the scripts sent during activation so the payment's checks see only its own
        // output.
        Page.take();

        // Currency chf and amount 5.5 must be shown to the status handler as CHF 5.50: the code
        // upper-cased and the amount with two decimals.
        assertEquals(OK, page.call("payWithTim {\"amount\":5.5,\"orderUUID\":\"O2\",\"transactionUUID\":\"T2\",\"currency\":\"chf\",\"timStatusHandler\":\"shown\"}"));
        String sent = sentText();
        assertTrue(sent, sent.contains("shown(\"CHF 5.50\")"));
        // The call names no success handler, yet success must reach timSuccessHandler with order
        // O2 first.
        assertTrue(sent, sent.contains("timSuccessHandler(\"O2\",\"000001\""));

        // Stopping the activity closes the shift and walks the terminal down to its disposal.
        page.controller.pause().stop();
        // Up to ten settle rounds for the shutdown to reach Disconnected.
        for (int i = 0; i < 10 && activity.getTim().timState != Tim.timStates.Disconnected; i++) {
            Page.settle();
        }
        assertEquals(Tim.timStates.Disconnected, activity.getTim().timState);
        // Once disconnected, a connect action must answer with text holding error.
        assertTrue(page.call("timAction \"connect\"").contains("error"));
    }

    @Test
    public void adyenLocalChecksTheTerminalPaysAndAsksAfterThePayment() throws Exception {
        Page page = new Page();
        // Selects the Adyen local provider with POI id P400-123456789, which LocalTerminal writes
        // into each request line it records.
        page.call("updateSettings {\"payment\":{\"isAdyenLocal\":true,\"terminalId\":\"P400-123456789\"},\"printer\":{}}");
        Page.take();
        try (LocalTerminal terminal = new LocalTerminal()) {
            // The terminal runs before init so init can reach it at terminalIp; extra carries key
            // id K1, passphrase P1 and version 1, the key LocalTerminal encrypts with, so messages
            // decrypt on both ends.
            assertEquals(OK, page.call("initAdyenLocal {\"success\":\"ready\",\"error\":\"notReady\",\"terminalIp\":\"127.0.0.1\","
                    + "\"extra\":\"{\\\"id\\\":\\\"K1\\\",\\\"pass\\\":\\\"P1\\\",\\\"version\\\":1}\"}"));
            awaitSent("ready(\"Successfully logged in\")");

            assertEquals(OK, page.call("payWithAdyenLocal {\"amount\":12.5,\"orderUUID\":\"O3\",\"transactionUUID\":\"T3\",\"currency\":\"EUR\",\"success\":\"paid\",\"error\":\"failed\"}"));
            // 12.5 is within the 50.00 limit, so paid gets the order, the card's brand and masked
            // PAN, then the parsed response.
            awaitSent("paid(\"O3\",\"VISA\",\"411111******1111\",JSON.parse(");
            // Index 1 because init leaves one request before the payment; the sale id is order and
            // transaction joined by a slash, O3/T3.
            assertEquals("PAYMENT O3/T3 P400-123456789 EUR 12.5", terminal.requests.get(1));

            assertEquals(OK, page.call("payWithAdyenLocal {\"amount\":75,\"orderUUID\":\"O4\",\"transactionUUID\":\"T4\",\"currency\":\"EUR\",\"success\":\"paid\",\"error\":\"failed\"}"));
            // 75 is over 50.00, so the terminal refuses and failed gets order O4 with REFUSAL.
            awaitSent("failed(\"O4\",\"REFUSAL\", JSON.parse(");

            assertEquals(OK, page.call("getAdyenLocalDisplayNotification {\"success\":\"shown\"}"));
            // The notification carries the last condition, REFUSAL, and its additional response
            // text starting with refusalReason.
            awaitSent("shown(\"REFUSAL\", \"\\\"refusalReason");

            assertEquals(OK, page.call("cancelAdyenLocal"));
            // The abort may arrive after the call returns, so the loop settles up to 20 rounds
            // until a fifth request is recorded; it must name the last order, O4/T4.
            for (int i = 0; i < 20 && terminal.requests.size() < 5; i++) {
                Page.settle();
            }
            assertEquals("ABORT O4/T4", terminal.requests.get(4));
        }
    }

    @Test
    public void adyenLocalTellsEachOrderItsOwnResultAndTheStatusOfAnApprovedPayment() throws Exception {
        Page page = new Page();
        page.call("updateSettings {\"payment\":{\"isAdyenLocal\":true,\"terminalId\":\"P400-123456789\"},\"printer\":{}}");
        Page.take();
        try (LocalTerminal terminal = new LocalTerminal()) {
            page.call("initAdyenLocal {\"success\":\"ready\",\"error\":\"notReady\",\"terminalIp\":\"127.0.0.1\","
                    + "\"extra\":\"{\\\"id\\\":\\\"K1\\\",\\\"pass\\\":\\\"P1\\\",\\\"version\\\":1}\"}");
            awaitSent("ready(\"Successfully logged in\")");

            // The first payment is still on the terminal when the second order is charged.
            terminal.delayNextPayment = 1000;
            page.call("payWithAdyenLocal {\"amount\":12.5,\"orderUUID\":\"O5\",\"transactionUUID\":\"T5\",\"currency\":\"EUR\",\"success\":\"paid\",\"error\":\"failed\"}");
            // answer is synchronized, so O6 is answered only after O5's delayed answer; awaitSent
            // gathers both results into one text.
            page.call("payWithAdyenLocal {\"amount\":75,\"orderUUID\":\"O6\",\"transactionUUID\":\"T6\",\"currency\":\"EUR\",\"success\":\"paid\",\"error\":\"failed\"}");
            String sent = awaitSent("failed(\"O6\",\"REFUSAL\"");
            assertTrue(sent, sent.contains("paid(\"O5\",\"VISA\""));

            // An approved payment has no error condition; its status still reaches the page.
            page.call("payWithAdyenLocal {\"amount\":20,\"orderUUID\":\"O7\",\"transactionUUID\":\"T7\",\"currency\":\"EUR\",\"success\":\"paid\",\"error\":\"failed\"}");
            awaitSent("paid(\"O7\"");
            page.call("getAdyenLocalDisplayNotification {\"success\":\"shown\"}");
            // Status of the approved O7 has no condition and no additional response, which the
            // page receives as the text null twice.
            awaitSent("shown(\"null\", \"null\")");

            // A reply without a payment result still reaches the error handler.
            terminal.nextPaymentWithoutResult = true;
            page.call("payWithAdyenLocal {\"amount\":12.5,\"orderUUID\":\"O8\",\"transactionUUID\":\"T8\",\"currency\":\"EUR\",\"success\":\"paid\",\"error\":\"failed\"}");
            // With the Response left out, the result must still go to failed for O8.
            awaitSent("failed(\"O8\"");
        }
    }

    /** Waits for the app to send a script holding the given text, and returns all it sent meanwhile. */
    private static String awaitSent(String text) throws InterruptedException {
        StringBuilder all = new StringBuilder();
        // Up to 40 rounds; the text is searched in everything gathered so far, so a match spread
        // over several scripts still counts.
        for (int i = 0; i < 40 && all.indexOf(text) < 0; i++) {
            Page.settle();
            all.append(Page.take());
        }
        // Fails with all that was sent as its message, so a miss shows what arrived instead.
        assertTrue(all.toString(), all.indexOf(text) >= 0);
        return all.toString();
    }

    /**
     * Plays the payment terminal on this machine: the Terminal API on https://127.0.0.1:8443/nexo/,
     * under the terminal certificate that the app's asset holds, each message encrypted with the
     * shared key K1. It approves payments up to 50.00 and refuses larger ones, tells the status of
     * the last payment, and takes aborts. Each request is recorded in a line.
     */
    static class LocalTerminal implements AutoCloseable {
        /**
         * One line per request in arrival order, for example DIAGNOSIS P400-123456789 or PAYMENT
         * O3/T3 P400-123456789 EUR 12.5; the server thread adds and the test thread reads.
         */
        final List<String> requests = new ArrayList<>();
        private final Gson gson = TerminalAPIGsonBuilder.create();
        /**
         * Encrypts and decrypts with the key built in the constructor; the app must be given the
         * same id, passphrase and version.
         */
        private final NexoCrypto crypto;
        private final HttpsServer server;
        /**
         * Condition of the last payment, null when approved; the status answer reports it, so a
         * status asked after a payment tells that payment's outcome.
         */
        private ErrorConditionType lastCondition;
        /** Milliseconds the next payment waits on the terminal before its answer. */
        volatile long delayNextPayment;
        /** Whether the next payment's answer leaves out its result. */
        volatile boolean nextPaymentWithoutResult;

        LocalTerminal() throws Exception {
            SecurityKey key = new SecurityKey();
            key.setAdyenCryptoVersion(1);
            key.setKeyIdentifier("K1");
            key.setPassphrase("P1");
            key.setKeyVersion(1);
            crypto = new NexoCrypto(key);
            // Loads the terminal certificate and its key from terminal.p12 beside this class, with
            // password terminal.
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = TerminalJobsTest.class.getResourceAsStream("terminal.p12")) {
                store.load(in, "terminal".toCharArray());
            }
            // Removes the entry named test, so the key manager serves from the entries left.
            store.deleteEntry("test");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "terminal".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only key managers are given: the server presents its certificate and asks none from
            // the client.
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            // Handles every path under /nexo: reads the JSON body, decrypts the inner request,
            // answers it and writes the encrypted reply.
            server.createContext("/nexo", exchange -> {
                byte[] reply;
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    TerminalAPISecuredRequest secured = gson.fromJson(body, TerminalAPISecuredRequest.class);
                    TerminalAPIRequest request = gson.fromJson(crypto.decrypt(secured.getSaleToPOIRequest()), TerminalAPIRequest.class);
                    reply = answer(request.getSaleToPOIRequest()).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // The handler may throw only IOException, so other failures are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                // An empty reply, as for an abort, is sent with length -1, which HttpExchange
                // takes as no body.
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            });
            server.start();
        }

        /**
         * Chooses the answer by which request the message holds; synchronized so requests and
         * lastCondition change for one message at a time and a delayed payment holds back the next
         * message.
         */
        private synchronized String answer(SaleToPOIRequest request) throws Exception {
            MessageHeader header = request.getMessageHeader();
            SaleToPOIResponse response = new SaleToPOIResponse();
            if (request.getDiagnosisRequest() != null) {
                requests.add("DIAGNOSIS " + header.getPOIID());
                POIStatus status = new POIStatus();
                status.setGlobalStatus(GlobalStatusType.OK);
                DiagnosisResponse diagnosis = new DiagnosisResponse();
                diagnosis.setPOIStatus(status);
                diagnosis.setResponse(result(null, null));
                response.setDiagnosisResponse(diagnosis);
            } else if (request.getPaymentRequest() != null) {
                BigDecimal amount = request.getPaymentRequest().getPaymentTransaction().getAmountsReq().getRequestedAmount();
                requests.add("PAYMENT " + header.getSaleID() + " " + header.getPOIID() + " "
                        + request.getPaymentRequest().getPaymentTransaction().getAmountsReq().getCurrency() + " " + amount);
                // Waits only once: the delay is reset so later payments answer at once.
                Thread.sleep(delayNextPayment);
                delayNextPayment = 0;
                // Approved up to and including 50.00: 12.5 passes, 75 gets REFUSAL.
                boolean approved = amount.compareTo(new BigDecimal("50.00")) <= 0;
                lastCondition = approved ? null : ErrorConditionType.REFUSAL;
                CardData card = new CardData();
                card.setPaymentBrand("VISA");
                card.setMaskedPAN("411111******1111");
                PaymentInstrumentData instrument = new PaymentInstrumentData();
                instrument.setCardData(card);
                PaymentResult result = new PaymentResult();
                result.setPaymentInstrumentData(instrument);
                PaymentResponse payment = new PaymentResponse();
                payment.setPaymentResult(result);
                // Leaving the Response null drops the result while the card data stays.
                payment.setResponse(nextPaymentWithoutResult ? null : result(lastCondition, approved ? null : "refusalReason=NOT_ENOUGH_BALANCE"));
                nextPaymentWithoutResult = false;
                response.setPaymentResponse(payment);
            } else if (request.getTransactionStatusRequest() != null) {
                requests.add("STATUS " + request.getTransactionStatusRequest().getMessageReference().getSaleID());
                TransactionStatusResponse status = new TransactionStatusResponse();
                // Reports the last payment's condition, with the refusal text only when there was
                // one.
                status.setResponse(result(lastCondition, lastCondition == null ? null : "refusalReason=NOT_ENOUGH_BALANCE"));
                response.setTransactionStatusResponse(status);
            } else if (request.getAbortRequest() != null) {
                requests.add("ABORT " + request.getAbortRequest().getMessageReference().getSaleID());
                // Aborts get no message back, only an empty body.
                return "";
            }
            // Reuses the request's header with type RESPONSE, so the reply keeps the sale and POI
            // ids; the same header is given to encrypt.
            header.setMessageType(MessageType.RESPONSE);
            response.setMessageHeader(header);
            TerminalAPIResponse plain = new TerminalAPIResponse();
            plain.setSaleToPOIResponse(response);
            TerminalAPISecuredResponse secured = new TerminalAPISecuredResponse();
            secured.setSaleToPOIResponse(crypto.encrypt(gson.toJson(plain), header));
            return gson.toJson(secured);
        }

        /**
         * SUCCESS when there is no condition, FAILURE otherwise, with the additional text or null.
         */
        private static Response result(ErrorConditionType condition, String additional) {
            Response response = new Response();
            response.setResult(condition == null ? ResultType.SUCCESS : ResultType.FAILURE);
            response.setErrorCondition(condition);
            response.setAdditionalResponse(additional);
            return response;
        }

        @Override
        public void close() {
            // Stops at once, delay 0, freeing port 8443 for the next test.
            server.stop(0);
        }
    }
}
