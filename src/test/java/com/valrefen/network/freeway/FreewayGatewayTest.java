/*
 * Drives the payment client against an in-process HTTP gateway that answers Submit with a SOAP
 * envelope built from the request. The gateway answers Acknowledge with 204 and records the
 * PosSyncId of each Reverse. Each test builds a sale with fixed store, terminal and key values,
 * sends it through a client backed by a store-and-forward layer, and checks the parsed answer and
 * what the gateway received. Turning online off makes the gateway drop requests, which leads to
 * offline decisions. A replay engine later sends the stored sale once the gateway answers again.
 */
package com.valrefen.network.freeway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valrefen.network.freeway.builders.SaleRequestBuilder;
import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.SafFreewayErrorCallbacks;
import com.valrefen.network.freeway.interfaces.FreewayApi;
import com.valrefen.network.freeway.models.AuthRequestData;
import com.valrefen.network.freeway.models.CardData;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.InvoiceHeader;
import com.valrefen.network.freeway.models.PurchaseTotals;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.ReplayEngine;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.network.saf.safdatabase.ReplayEngineFactory;
import com.valrefen.network.saf.safdatabase.StoreAndForwardFactory;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sales sent to a local gateway on 127.0.0.1 that answers from the SOAP request it gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FreewayGatewayTest {
    /**
     * The lazy group stops at the first closing tag. The gateway echoes this amount back as the
     * authorized amount.
     */
    private static final Pattern CHARGE = Pattern.compile("<chargeAmount>(.*?)</chargeAmount>");

    private HttpServer server;
    /**
     * Bodies of the Submit requests that got an answer; requests dropped while offline are not
     * recorded.
     */
    private final List<String> submitted = new ArrayList<>();
    /**
     * The PosSyncId header of each answered Submit, in the same order as submitted.
     */
    private final List<String> posSyncIds = new ArrayList<>();
    /**
     * The PosSyncId of every Reverse, whether or not it is answered.
     */
    private final List<String> reversals = new ArrayList<>();
    /** While false the gateway drops every request without an answer. */
    private volatile boolean online = true;
    /** When set, the gateway answers with this decision and no reason code. */
    private volatile String decisionWithoutReason;

    /** Accepts every Submit with reason 100 and the charged amount; acknowledges with 204. */
    private URL startGateway() throws Exception {
        // Port 0 picks a free port, which the returned URL carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Submit.ashx", exchange -> {
            if (!online) {
                // Closing with no response headers leaves the client without an answer; this is
                // how the offline test makes the gateway unreachable.
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            submitted.add(body);
            posSyncIds.add(exchange.getRequestHeaders().getFirst("PosSyncId"));
            Matcher amount = CHARGE.matcher(body);
            // The requestId and authorization code count the answered Submits, so the first one
            // gets FW1 and A1. If the request has no chargeAmount, the echoed amount is left
            // empty.
            String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><SubmitResponse xmlns=\"http://freeway.valrefen.com/\"><SubmitResult>"
                    + "<requestId>FW" + submitted.size() + "</requestId>"
                    + (decisionWithoutReason != null ? "<decision>" + decisionWithoutReason + "</decision>"
                            : "<decision>ACCEPT</decision><reasonCode>100</reasonCode>")
                    + "<ccAuthReply><amount>" + (amount.find() ? amount.group(1) : "") + "</amount>"
                    + "<authorizationCode>A" + submitted.size() + "</authorizationCode></ccAuthReply>"
                    + "</SubmitResult></SubmitResponse></soap:Body></soap:Envelope>";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/Acknowledge.ashx", exchange -> {
            // Acknowledge always answers 204 with no body, even while offline.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.createContext("/Reverse.ashx", exchange -> {
            reversals.add(exchange.getRequestHeaders().getFirst("PosSyncId"));
            // While offline, the reversal is still recorded, but the exchange is closed
            // unanswered, so it fails on the client side.
            if (online) {
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        server.start();
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopGateway() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds a GBP sale for the given amount with invoice 42. The bundle pairs the builder's URL,
     * the request and a PosSyncId made of the request's store and terminal plus a random UUID, so
     * each sale gets its own id.
     */
    private static RequestBundle sale(URL gateway, String amount) {
        FreewayConfig config = FreewayConfig.builder()
                .storeID("1234")
                .terminalID("5678")
                .esKey("secret-es-key")
                .freewayServiceUrl(gateway)
                .applicationVersion("1.0")
                .build();
        SaleRequestBuilder builder = new SaleRequestBuilder()
                .config(config)
                .authRequest(AuthRequestData.builder().build())
                .invoiceHeader(InvoiceHeader.builder().invoiceNumber("42").build())
                .purchaseTotals(PurchaseTotals.builder()
                        .chargeAmount(new BigDecimal(amount))
                        .currency(Currency.getInstance("GBP"))
                        .build());
        TransactionRequest request = builder.build();
        return new RequestBundle(builder.url(), request,
                new PosSyncId(request.storeId(), request.terminalId(), UUID.randomUUID()));
    }

    /**
     * Each call builds a new client over a store-and-forward store in the app context that uses
     * the given offline settings.
     */
    private static FreewayApi api(OfflineConfig offlineConfig) {
        return FreewayApiFactory.create(
                StoreAndForwardFactory.create(RuntimeEnvironment.getApplication(), offlineConfig), 5000, false);
    }

    @Test
    public void saleIsSentAsSoapAndTheAnswerIsParsed() throws Exception {
        URL gateway = startGateway();
        RequestBundle bundle = sale(gateway, "12.50");
        // A debit card with a PIN block, to check how the block is written and then masked.
        bundle.getRequest().setCard(CardData.builder().cardType(CardType.DEBIT).pinBlock("1234ABCD").build());

        TransactionResponse response = api(new OfflineConfig()).makeRequest(bundle, new DefaultFreewayErrorCallbacks());

        // The parsed fields match what the gateway built. This is the first answered Submit, so
        // the ids are FW1 and A1, and the charged 12.50 is echoed back.
        assertEquals("ACCEPT", response.decision());
        assertEquals(Integer.valueOf(100), response.reasonCode());
        assertEquals("FW1", response.requestId());
        assertEquals("12.50", response.authResponseData().amount());
        assertEquals("A1", response.authResponseData().authorizationCode());
        String body = submitted.get(0);
        assertTrue(body, body.contains("<soap:Body><Submit"));
        assertTrue(body, body.contains("<esKey>secret-es-key</esKey>"));
        assertTrue(body, body.contains("<ccCaptureService run=\"true\""));
        // The header carries the unmasked form of the bundle's PosSyncId.
        assertEquals(bundle.getPosSyncId().toUnmaskedString(), posSyncIds.get(0));
        // The PIN block goes out raw and is masked in the request once it has been sent.
        assertTrue(body, body.contains("<pinBlock>1234ABCD</pinBlock>"));
        // Serializing the same card again after the send shows the masked block.
        String resent = SoapSerializer.getInstance().serialize(bundle.getRequest().card());
        assertTrue(resent, resent.contains("<pinBlock>********</pinBlock>"));
    }

    @Test
    public void failureWithoutReasonCodeGoesToTheCallbacks() throws Exception {
        URL gateway = startGateway();
        // From now on the gateway sends a decision element with no reasonCode.
        decisionWithoutReason = "FAILURE";

        TransactionResponse response = api(new OfflineConfig()).makeRequest(sale(gateway, "12.50"), new DefaultFreewayErrorCallbacks());

        assertEquals("FAILURE", response.decision());
        // A missing reasonCode is parsed as null, not as a default number.
        assertNull(response.reasonCode());
    }

    @Test
    public void unreachableGatewayApprovesOfflineAndTheReplaySendsItLater() throws Exception {
        URL gateway = startGateway();
        // From here on, every Submit is closed unanswered until online is set again.
        online = false;
        OfflineConfig offlineConfig = new OfflineConfig();
        FreewayApi api = api(offlineConfig);

        RequestBundle overFloorLimit = sale(gateway, "500.00");
        // With the gateway unreachable and default offline settings, 500.00 is declined offline
        // with 3022. Below, 10.00 is approved with 3021.
        TransactionResponse declined = api.makeRequest(overFloorLimit, new SafFreewayErrorCallbacks());
        assertEquals("REJECT", declined.decision());
        assertEquals(Integer.valueOf(3022), declined.reasonCode());
        // The declined sale may have reached the gateway, so it is reversed; that fails while
        // offline, and the reversal stays queued until the replay.
        assertEquals(overFloorLimit.getPosSyncId().toUnmaskedString(), reversals.get(0));

        RequestBundle bundle = sale(gateway, "10.00");
        TransactionResponse offline = api.makeRequest(bundle, new SafFreewayErrorCallbacks());
        assertEquals("ACCEPT", offline.decision());
        assertEquals(Integer.valueOf(3021), offline.reasonCode());
        // The stored sale carries an offline request id, which the replay engine later uses to
        // look it up.
        String offlineRequestId = offline.safData.offlineRequestId();
        assertTrue(OfflineUtils.isSafRequestId(offlineRequestId));
        // Finalizing clears the offline data from the response, while the stored request stays
        // queued, as the next status check shows.
        api.finalizeTransaction(bundle, offline);
        assertNull(offline.safData);

        // The replay engine works over the same app storage and the same client.
        ReplayEngine replayEngine = ReplayEngineFactory.create(RuntimeEnvironment.getApplication(), api);
        assertEquals(SafCompletionStatus.SAFCS_INCOMPLETE, replayEngine.getReplayStatusById(offlineRequestId).getCompletionStatus());

        online = true;
        replayEngine.playOfflineRequests(offlineConfig);

        SafRequestRecord replayed = replayEngine.getReplayStatusById(offlineRequestId);
        assertEquals(SafCompletionStatus.SAFCS_COMPLETE, replayed.getCompletionStatus());
        // The stored sale now has the gateway's real id. It is FW1 because no Submit was answered
        // while offline.
        assertEquals("FW1", replayed.getRealRequestId());
        assertEquals(overFloorLimit.getPosSyncId().toUnmaskedString(), reversals.get(reversals.size() - 1));
        // Only the replayed 10.00 sale reached the gateway; the declined 500.00 sale was never
        // submitted again.
        assertEquals(1, submitted.size());
        assertTrue(submitted.get(0), submitted.get(0).contains("<chargeAmount>10.00</chargeAmount>"));
        // The replayed request is marked as an offline sale.
        assertTrue(submitted.get(0), submitted.get(0).contains("<offline>Y</offline>"));
        assertNotNull(replayEngine.getSafMetadata());
    }
}
