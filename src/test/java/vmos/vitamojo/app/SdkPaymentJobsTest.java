package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.idtechproducts.device.IDT_NEO2;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Payments through the bundled Elavon and ValreFen SDKs, from the page's calls to the page's handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@ConscryptMode(ConscryptMode.Mode.OFF)  // the JVM's own TLS talks to the local HTTPS gateway
public class SdkPaymentJobsTest {

    /** Settles until the page received a script holding the text; returns everything received. */
    private static List<String> awaitSent(String text) throws Exception {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            all.addAll(Page.take());
            if (all.toString().contains(text)) {
                return all;
            }
            Page.settle();
        }
        throw new AssertionError("no " + text + " in " + all);
    }

    /** A TLS context with a fresh certificate for 127.0.0.1, served by the gateway and trusted by the app. */
    private static SSLContext localTls() throws Exception {
        File store = File.createTempFile("gateway", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /**
     * The CardEase gateway that chipdna.properties names (127.0.0.1:8091): HEAD opens an operation,
     * each request is approved, "OK" acknowledges a receipt. Request bodies are recorded.
     */
    private static HttpsServer cardEaseGateway(SSLContext tls, List<String> requests) throws Exception {
        HttpsServer gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.createContext("/chipdna", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("CardEaseV2-OperationGUID", "guid-" + (requests.size() + 1));
                exchange.getResponseHeaders().add("CardEaseV2-OperationToken", "token-" + (requests.size() + 1));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            if (!body.equals("OK")) {
                requests.add(body);
                reply = ("<Response><Result>Approved</Result><ResponseCode>00</ResponseCode><TransactionId>T" + requests.size()
                        + "</TransactionId><AuthCode>A1</AuthCode><Message>OK</Message></Response>").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        gateway.start();
        return gateway;
    }

    /** The IDTech USB PIN pad plugged in, its permission granted. */
    private static void attachPinPad(Context context) {
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x0ACD), ClassParameter.from(int.class, 0x3530),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "IDTech"), ClassParameter.from(String.class, "VP3350 Gadget"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @Test
    public void j28ElavonConnectsThePinPadThenSellsAndConfirms() throws Exception {
        SSLContext tls = localTls();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        List<String> requests = new ArrayList<>();
        HttpsServer gateway = cardEaseGateway(tls, requests);
        try {
            Page page = new Page();
            attachPinPad(page.activity());
            page.call("updateSettings {\"payment\":{\"isElavon\":true,\"merchantId\":\"key-1\"},\"printer\":{}}");

            page.call("elavonAction {\"action\":\"getTerminals\",\"success\":\"connected\",\"error\":\"notConnected\"}");
            awaitSent("connected(\"Successfully connected to terminal\")");

            IDT_NEO2.insertCard("4761739001010010");
            page.call("chargeElavon {\"amount\":12.5,\"orderUUID\":\"O1\",\"transactionUUID\":\"U1\",\"currency\":\"gbp\",\"success\":\"paid\",\"error\":\"failed\"}");
            String sale = awaitSent("paid(").toString();
            assertTrue(sale, sale.contains("paid(\"O1\",\"U1\",\"476173******0010\",\"VISA\"") && sale.contains("\"auth\")"));
            assertTrue(requests.toString(), requests.get(0).startsWith("<Request type=\"Sale\"><ApiKey>key-1</ApiKey>"));

            page.call("chargeElavon {\"amount\":12.5,\"orderUUID\":\"O1\",\"transactionUUID\":\"U1\",\"currency\":\"gbp\",\"type\":\"confirm\",\"success\":\"paid\",\"error\":\"failed\"}");
            String confirm = awaitSent("paid(").toString();
            assertTrue(confirm, confirm.contains("paid(\"O1\",\"U1\"") && confirm.contains("\"confirm\")"));
        } finally {
            gateway.stop(0);
            IDT_NEO2.removeCard();
        }
    }
}
