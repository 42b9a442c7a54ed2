package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlatro.sdk.feature.cardreader.bluetooth.DatecsReaderStandIn;
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo;
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage;
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderActivity;
import com.torlatro.sdk.feature.cardreader.ui.R;
import com.zalsavel.android.auth.TokenLoginSpec;
import com.zalsavel.android.auth.TorlatroAuth;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A ZalsaVel card payment from the page's call (J25) to the page's handlers: the card reader
 * screen charges on the merchant's paired reader, a Datecs reader stand-in on Bluetooth LE, which
 * the readers manager connects and has configured, with the payments backend on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class CardReaderPaymentJobTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The torlatro_auth_url and torlatro_api_url the app's settings name. The issuer approves
     * 12.34 and declines any other amount.
     */
    private void backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/auth/token", exchange -> answer(exchange,
                "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\",\"expires_in\":3600,\"scope\":\"payments\"}"));
        server.createContext("/api/user/config", exchange -> answer(exchange,
                "{\"userInfo\":{\"userUUID\":\"u-1\",\"emailAddress\":\"a@b.c\",\"terminalLocale\":\"en-GB\",\"countryId\":\"GB\",\"currencyId\":\"GBP\"}}"));
        server.createContext("/api/payment-configuration", exchange -> answer(exchange, "{\"RESPONSE_PAYLOAD\":{}}"));
        server.createContext("/api/datecs/config", exchange -> answer(exchange,
                "{\"EMV_PROTOCOL_STATE\":\"COMMUNICATION_FINISHED\",\"RESPONSE_PAYLOAD\":{\"NAMED_COMMAND_BLOCKS\":{\"INIT_TRANSACTION\":"
                        + "{\"COMMANDS\":[{\"HEX\":\"0A010001[AMOUNT]\",\"PARAMETERS\":{\"AMOUNT\":{\"FIXED_LENGTH\":6}}}]}}}}"));
        server.createContext("/api/transactions/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/validation")) {
                answer(exchange, "{\"EMV_CONVERSATION_RESULT\":\"TRANSACTION_APPROVED\"}");
                return;
            }
            String result = request.contains("\"AMOUNT\":1234,") ? "TRANSACTION_APPROVED" : "TRANSACTION_DECLINED";
            answer(exchange, "{\"EMV_PROTOCOL_STATE\":\"COMMUNICATION_FINISHED\",\"EMV_COMMANDS\":[\"0A020001\"],\"EMV_CONVERSATION_RESULT\":\"" + result + "\","
                    + "\"RESPONSE_PAYLOAD\":{\"CARD_TYPE\":\"VISA\",\"MASKED_PAN\":\"************4242\",\"CARD_PAYMENT_UUID\":\"cp-1\","
                    + "\"ERROR_MESSAGE_BODY_TEXT_KEY\":\"Declined by the issuer\"}}");
        });
        server.createContext("/api/card-payments/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                answer(exchange, "{\"RESPONSE_PAYLOAD\":{\"cardPaymentUUID\":\"cp-1\",\"amount\":1234,\"currency\":\"GBP\",\"cardType\":\"VISA\",\"panLastDigits\":\"4242\"}}");
            } else {
                answer(exchange, "{\"RESULT\":\"COMPLETED\",\"REFUND_AMOUNT\":1234,\"RESPONSE_PAYLOAD\":{\"cardPaymentUUID\":\"rf-1\"}}");
            }
        });
        server.start();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * The page's call starts the card reader screen, which runs as Android would start it for the
     * app (the merchant confirming a refund); its result goes back to the app. Returns what the app
     * sent to the page.
     */
    private List<String> run(Page page, String call) throws Exception {
        Activity activity = page.activity();
        page.call(call);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(CardReaderActivity.class, started.intent).setup().get();
        Button confirm = screen.requireViewById(R.id.torlatro_card_reader_confirm);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            if (confirm.isShown()) confirm.performClick();
            Page.settle();
        }
        assertTrue("the card reader screen did not finish", screen.isFinishing());
        Page.take();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Page.settle();
        return Page.take();
    }

    /**
     * The merchant signs in with the reader paired before; a payment the issuer approves reaches
     * the page's success handler, its refund too, then a payment the issuer declines the error
     * handler, with the backend's reason.
     */
    @Test
    public void j25PaymentsAndARefundReachThePagesHandlers() throws Exception {
        backend();
        Page page = new Page();
        Context app = RuntimeEnvironment.getApplication();
        DatecsReaderStandIn reader = new DatecsReaderStandIn(ADDRESS, "S1", "Reader S1", "zalsaVel Card Reader Three", 3, KEY,
                command -> new CroneCommand(command.getCommand(), 0x0101, new byte[] {(byte) 0x9F, 0x26, 0x01}, 0));
        reader.attach();
        Storage storage = Storage.Companion.create(app, "");
        storage.getReaders().replace(ADDRESS, new CardReaderInfo(ReaderModel.DatecsV3, "Reader S1", ReaderColor.Ocean, "S1",
                new ReaderCapabilities(true, true, true, false, false), new ReaderSoftwareInfo(1, "1", "1", "1"), 0));
        storage.getEncryptionKeys().store(ADDRESS, KEY);
        TorlatroAuth.Companion.getInstance().login(new TokenLoginSpec("rt-0"), loggedIn -> Unit.INSTANCE);
        page.call("updateSettings {\"payment\":{\"isZalsaVel\":true},\"printer\":{}}");

        List<String> sent = run(page, "payWithZalsavel {\"amount\":12.34,\"orderUUID\":\"O1\",\"success\":\"paid\",\"error\":\"failed\"}");
        assertTrue(sent.toString(), sent.get(0).contains("paid(\"O1\",\"O1\\/") && sent.get(0).contains("\"************4242\",\"VISA\")"));
        String transaction = sent.get(0).replaceAll("(?s).*paid\\(\"O1\",\"([^\"]+)\".*", "$1").replace("\\/", "/");
        // The reader was started for the amount (enciphered with its channel key) and got the
        // backend's last command.
        assertEquals(List.of((short) 0x0A01, (short) 0x0A02), reader.getReceived().stream().map(CroneCommand::getCommand).filter(c -> c != 0x99).collect(Collectors.toList()));
        assertEquals("001234", toHex(reader.getReceived().stream().filter(c -> c.getCommand() == 0x0A01).findFirst().get().getData()));

        // The page refunds the payment by the reference it was given.
        sent = run(page, "refundWithZalsavel {\"amount\":12.34,\"orderUUID\":\"O1\",\"transactionUUID\":\"" + transaction + "\",\"success\":\"refunded\",\"error\":\"failed\"}");
        assertTrue(sent.toString(), sent.get(0).contains("refunded(\"REFUND SUCCESS\",\"O1\")"));

        sent = run(page, "payWithZalsavel {\"amount\":5.00,\"orderUUID\":\"O1\",\"success\":\"paid\",\"error\":\"failed\"}");
        assertTrue(sent.toString(), sent.get(0).contains("failed(\"O1\",\"TechnicalError[null, description=Declined by the issuer]\")"));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }
}
