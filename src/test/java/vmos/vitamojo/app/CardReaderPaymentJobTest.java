package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torlatro.sdk.feature.cardreader.bluetooth.DatecsReaderStandIn;
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand;
import com.torlatro.sdk.feature.cardreader.ui.CardReaderActivity;
import com.torlatro.sdk.feature.cardreader.ui.R;
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity;
import com.zalsavel.android.auth.OAuthActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A ZalsaVel card payment from the page's calls to the page's handlers, as a new merchant
 * goes: the card readers screen the page opens signs the merchant in through the browser and pairs
 * a Datecs reader stand-in on Bluetooth LE, on which the card reader screen then charges, with the
 * payments backend on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class CardReaderPaymentJobTest {
    private HttpServer server;

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The torlatro_auth_url and torlatro_api_url the app's settings name. Tokens go only to the
     * OAuth client the app configures (MyApplicationCommon); the issuer approves
     * 12.34 and declines any other amount.
     */
    private void backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/auth/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!form.contains("client_id=YOUR_TORLATRO_CLIENT_ID")) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            answer(exchange, "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\",\"expires_in\":3600,\"scope\":\"payments\"}");
        });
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
     * Plays the browser: answers the authorize URL the SDK opens by sending its redirect, with a
     * code, to the SDK's OAuthActivity.
     */
    private static void signIn() throws Exception {
        Page.settle();
        ActivityController<OAuthActivity> oauth = Robolectric.buildActivity(OAuthActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Uri authorize = shadowOf(oauth.get()).getNextStartedActivity().getData();
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", "c-1").appendQueryParameter("state", authorize.getQueryParameter("state")).build()));
        Page.settle();
    }

    /** Waits for the card readers screen to offer the choice. */
    private static Button choice(Activity screen, String text) throws Exception {
        ViewGroup choices = screen.requireViewById(R.id.torlatro_card_readers_choices);
        for (int i = 0; i < 100; i++) {
            Page.settle();
            for (int c = 0; c < choices.getChildCount(); c++) {
                Button choice = (Button) choices.getChildAt(c);
                if (choice.getText().toString().equals(text)) return choice;
            }
        }
        throw new AssertionError("the card readers screen offered no " + text);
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
     * The merchant signs in and pairs the reader on the card readers screen; a payment the issuer
     * approves reaches the page's success handler, its refund too, then a payment the issuer declines
     * the error handler, with the backend's reason.
     */
    @Test
    public void paymentsAndARefundReachThePagesHandlers() throws Exception {
        backend();
        // The merchant has granted the app its Bluetooth permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        DatecsReaderStandIn reader = new DatecsReaderStandIn("00:11:22:33:AA:BB", "S1", "Reader S1", "zalsaVel Card Reader Three", 3, null,
                command -> new CroneCommand(command.getCommand(), 0x0101, new byte[] {(byte) 0x9F, 0x26, 0x01}, 0));
        reader.attach();
        Page page = new Page();
        page.call("updateSettings {\"payment\":{\"isZalsaVel\":true},\"printer\":{}}");

        page.call("initZalsavel");
        Activity screen = Robolectric.buildActivity(CardReadersActivity.class, shadowOf(page.activity()).getNextStartedActivity()).setup().get();
        signIn();
        // Robolectric hands a scan result only to scans started after it, so the reader advertises first.
        reader.advertise(-50);
        screen.requireViewById(R.id.torlatro_card_readers_pair).performClick();
        choice(screen, "DatecsV3").performClick();
        choice(screen, "Reader S1").performClick();
        choice(screen, screen.getString(android.R.string.ok));
        assertEquals("Card reader paired", ((TextView) screen.requireViewById(R.id.torlatro_card_readers_message)).getText().toString());

        List<String> sent = run(page, "payWithZalsavel {\"amount\":12.34,\"orderUUID\":\"O1\",\"success\":\"paid\",\"error\":\"failed\"}");
        assertTrue(sent.toString(), sent.get(0).contains("paid(\"O1\",\"O1\\/") && sent.get(0).contains("\"************4242\",\"VISA\")"));
        String transaction = sent.get(0).replaceAll("(?s).*paid\\(\"O1\",\"([^\"]+)\".*", "$1").replace("\\/", "/");

        // The page refunds the payment by the reference it was given.
        sent = run(page, "refundWithZalsavel {\"amount\":12.34,\"orderUUID\":\"O1\",\"transactionUUID\":\"" + transaction + "\",\"success\":\"refunded\",\"error\":\"failed\"}");
        assertTrue(sent.toString(), sent.get(0).contains("refunded(\"REFUND SUCCESS\",\"O1\")"));

        sent = run(page, "payWithZalsavel {\"amount\":5.00,\"orderUUID\":\"O1\",\"success\":\"paid\",\"error\":\"failed\"}");
        assertTrue(sent.toString(), sent.get(0).contains("failed(\"O1\",\"TechnicalError[null, description=Declined by the issuer]\")"));
    }
}
