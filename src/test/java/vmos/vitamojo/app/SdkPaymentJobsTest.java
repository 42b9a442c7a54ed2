/*
 * Runs card sales end to end through the bundled payment SDKs, against simulated devices and
 * servers on the local machine. USB devices are added to the shadow USB manager, their bulk
 * transfers are carried over a loopback socket held in uppLink, and gateways are served by a local
 * HTTPS server or a Page.LocalServer. Each test builds a Page, turns a provider on with
 * updateSettings, calls the bridge, and waits with awaitSent for the handler scripts. It checks
 * the masked card, the amounts and what the gateway received. Tests that set uppLink clear it in
 * finally, so later connections find no link.
 */
package vmos.vitamojo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.idtechproducts.device.IDT_NEO2;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.ramdevice.RamSerialLink;
import com.valrefen.ramdevice.SimulatedRamCard;
import com.valrefen.ramdevice.SimulatedRamDevice;
import com.valrefen.uppdevice.UppDeviceStandIn;
import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.roam.roamreaderunifiedapi.SimulatedCard;
import com.roam.roamreaderunifiedapi.SimulatedReader;
import com.roam.roamreaderunifiedapi.constants.DeviceType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.net.SocketTimeoutException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import vmos.vitamojo.common.payment.valrefen.BinMapConfigUpdateWorker;
import vmos.vitamojo.common.payment.valrefen.SingletonFccFactory;
import vmos.vitamojo.common.payment.valrefen.ValreFen;
import vmos.vitamojo.common.utils.Storage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Payments through the bundled Elavon and ValreFen SDKs, from the page's calls to the page's handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, SdkPaymentJobsTest.LinkedUsbConnection.class, SdkPaymentJobsTest.LinkedUsbRequest.class})
@ConscryptMode(ConscryptMode.Mode.OFF)  // the JVM's own TLS talks to the local HTTPS gateway
public class SdkPaymentJobsTest {
    /** The socket to the device stand-in (UPP, or RAM through ramCable) that the USB cable stands for, while a test holds one. */
    static volatile Socket uppLink;

    /**
     * Robolectric's USB connection only records what is sent; this one carries the bulk
     * transfers over the socket to the device stand-in, both ways. Each connection keeps the link
     * it first used, so that a previous test's connection, still read by its driver, finds its
     * device unplugged.
     */
    @Implements(UsbDeviceConnection.class)
    public static class LinkedUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * The socket this connection used first. It is kept per connection so that, once uppLink
         * points to another test's device, this connection can tell it is stale.
         */
        private Socket link;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (link == null) {
                link = uppLink;
            }
            // With no link at all, the transfer falls back to Robolectric's recording behaviour.
            if (link == null) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            try {
                // A stale link acts like a silent device: it waits out the timeout and returns 0
                // bytes, so an old driver keeps polling without touching the current test's
                // socket. Waiting at least 1 ms keeps a zero timeout from becoming a busy loop.
                if (link != uppLink) {
                    Thread.sleep(Math.max(timeout, 1));
                    return 0;
                }
                // OUT transfers are written whole and reported as fully sent.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    link.getOutputStream().write(buffer, 0, length);
                    return length;
                }
                // setSoTimeout treats 0 as no timeout at all, so the clamp to 1 ms keeps a
                // zero-timeout read from blocking forever.
                link.setSoTimeout(Math.max(timeout, 1));
                // At end of stream read returns -1, which is turned into 0, so the driver sees an
                // empty read rather than an error.
                return Math.max(link.getInputStream().read(buffer, 0, length), 0);
            } catch (SocketTimeoutException e) {
                // A read that times out counts as an empty transfer, not a failure.
                return 0;
            } catch (IOException | InterruptedException e) {
                // Other I/O failures and interrupts return -1, the error result of bulkTransfer.
                return -1;
            }
        }
    }

    /**
     * Robolectric's USB request waits to fill the whole buffer; this one hands over what the
     * device stand-in sent, as a bulk IN request does.
     */
    @Implements(UsbRequest.class)
    public static class LinkedUsbRequest extends ShadowUsbRequest {
        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer) {
            // Unlike LinkedUsbConnection, a request always reads the current uppLink; with no
            // link, queueing fails.
            Socket link = uppLink;
            if (link == null) {
                return false;
            }
            try {
                // Reads at most the room left in the buffer, and only what one read returns. A
                // short reply is handed over without waiting for a full buffer, and put advances
                // the buffer's position by count.
                byte[] bytes = new byte[buffer.remaining()];
                int count = link.getInputStream().read(bytes);
                if (count < 0) {
                    return false;
                }
                buffer.put(bytes, 0, count);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** Plugs the RAM device stand-in in behind its USB serial framing: uppLink is the driver's end of the cable. */
    private static SimulatedRamDevice ramCable() throws IOException {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single driver end. The
        // listening socket closes when the block ends, while the accepted connection stays open.
        try (ServerSocket plug = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The driver's end connects before accept is called; the connection waits in the
            // backlog, so this does not block.
            uppLink = new Socket("127.0.0.1", plug.getLocalPort());
            Socket deviceEnd = plug.accept();
            OutputStream toDriver = deviceEnd.getOutputStream();
            // Bytes the simulated device sends back are written straight to the driver's end. An
            // I/O failure is rethrown unchecked because the callback cannot throw checked
            // exceptions.
            RamSerialLink link = new RamSerialLink(bytes -> {
                try {
                    toDriver.write(bytes);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
            // Bytes from the driver are fed to the serial link on a daemon thread, so the loop
            // never keeps the JVM running. It ends at end of stream, or when the socket fails or
            // closes.
            Thread fromDriver = new Thread(() -> {
                byte[] bytes = new byte[512];
                try (InputStream in = deviceEnd.getInputStream()) {
                    for (int count; (count = in.read(bytes)) > 0; ) {
                        link.fromDriver(bytes, count);
                    }
                } catch (IOException e) {
                    // unplugged
                }
            });
            fromDriver.setDaemon(true);
            fromDriver.start();
            return link.getDevice();
        }
    }

    /** A RAM terminal on USB with a CDC data interface (a bulk endpoint each way), permission granted. */
    private static void attachRamDevice(Context context) {
        // A CDC data interface with bulk endpoints 0x81 and 0x02. The high bit of an endpoint
        // address marks the IN direction, so 0x81 is the one the device sends on.
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new android.os.Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "RAM", 0, 0);
        configuration.setInterfaces(new android.os.Parcelable[] {data});
        // The serial SIM0000001 given here shows up again in the receipt checked by
        // valreFenSaleOnARamDevice.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/004", 0x0B00, 0x0084, 0, 0, 0, "Simulated", "RAM", "1.0",
                new UsbConfiguration[] {configuration}, "SIM0000001", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
        // The true flag grants USB permission, so the app can open the device without asking.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** An Ingenico terminal on USB with one serial interface (a bulk endpoint each way), permission granted. */
    static void attachUppDevice(Context context) {
        // Built through reflection with hidden constructors. Interface class 10 is
        // UsbConstants.USB_CLASS_CDC_DATA.
        UsbInterface serial = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "serial"),
                ClassParameter.from(int.class, 10), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        // IN endpoint 0x81 and OUT endpoint 0x01; LinkedUsbConnection tells them apart by
        // direction.
        ReflectionHelpers.callInstanceMethod(serial, "setEndpoints", ClassParameter.from(android.os.Parcelable[].class,
                new android.os.Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)}));
        UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(String.class, "default"),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 100));
        ReflectionHelpers.callInstanceMethod(configuration, "setInterfaces", ClassParameter.from(android.os.Parcelable[].class,
                new android.os.Parcelable[] {serial}));
        // Same vendor id as the RAM device but a different product id and path, so each is its own
        // entry in the USB manager.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/003"),
                ClassParameter.from(int.class, 0x0B00), ClassParameter.from(int.class, 0x0081),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "Ingenico"), ClassParameter.from(String.class, "Lane/3000"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Each test is a fresh process to the app: ValreFen's process-wide FCC factory starts anew. */
    @Before
    public void resetFccFactory() throws Exception {
        // The field is private and static, so it is opened to reflection and set on a null owner.
        Field instance = SingletonFccFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Settles until the page received a script holding the text; returns everything received. */
    static List<String> awaitSent(String text) throws Exception {
        List<String> all = new ArrayList<>();
        // Up to 60 rounds. The search runs on everything gathered so far, and on timeout the
        // failure message shows all of it.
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
        // createTempFile only reserves a unique name. The empty file is deleted so keytool can
        // create the store at that path.
        File store = File.createTempFile("gateway", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A nonzero exit means no keystore was written, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as trust store, so clients using this context trust the
        // self-signed certificate.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the TLS provider pick its default.
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    /**
     * The CardEase gateway that chipdna.properties names (127.0.0.1:8091): HEAD opens an operation,
     * each request is approved, "OK" acknowledges a receipt. Request bodies are recorded.
     */
    private static HttpsServer cardEaseGateway(SSLContext tls, List<String> requests) throws Exception {
        // The address and port are fixed because the SDK's properties name them; if the port is
        // already taken, create fails.
        HttpsServer gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.createContext("/chipdna", exchange -> {
            if ("HEAD".equals(exchange.getRequestMethod())) {
                // The GUID and token numbers are the count of recorded requests plus one: guid-1
                // before any request, guid-2 after the first.
                exchange.getResponseHeaders().add("CardEaseV2-OperationGUID", "guid-" + (requests.size() + 1));
                exchange.getResponseHeaders().add("CardEaseV2-OperationToken", "token-" + (requests.size() + 1));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            // An OK body acknowledges a receipt and is echoed back without being recorded. Any
            // other body is recorded and answered Approved, with TransactionId T plus the new
            // count, so the first is T1.
            if (!body.equals("OK")) {
                requests.add(body);
                reply = ("<Response><Result>Approved</Result><ResponseCode>00</ResponseCode><TransactionId>T" + requests.size()
                        + "</TransactionId><AuthCode>A1</AuthCode><Message>OK</Message></Response>").getBytes(StandardCharsets.UTF_8);
            }
            // The reply's length is sent ahead as the content length.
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
        // The device carries no configurations or interfaces, only its ids and names.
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
    public void elavonConnectsThePinPadThenSellsAndConfirms() throws Exception {
        SSLContext tls = localTls();
        // Sets the default socket factory for every HttpsURLConnection in the JVM, so the app's
        // gateway calls trust the new certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        List<String> requests = new ArrayList<>();
        HttpsServer gateway = cardEaseGateway(tls, requests);
        try {
            Page page = new Page();
            // The PIN pad is attached before any action, so getTerminals finds it.
            attachPinPad(page.activity());
            page.call("updateSettings {\"payment\":{\"isElavon\":true,\"merchantId\":\"key-1\"},\"printer\":{}}");

            // getTerminals connects and reports through the success handler. getInfo then passes
            // its state to the handler as a JSON object built with JSON.parse.
            page.call("elavonAction {\"action\":\"getTerminals\",\"success\":\"connected\",\"error\":\"notConnected\"}");
            awaitSent("connected(\"Successfully connected to terminal\")");
            page.call("elavonAction {\"action\":\"getInfo\",\"success\":\"info\",\"error\":\"noInfo\"}");
            awaitSent("info(JSON.parse(\"{\\\"isConnected\\\":");

            // The card is inserted before the charge, so the sale can read it. finally removes it
            // so later tests start without a card.
            IDT_NEO2.insertCard("4761739001010010");
            page.call("chargeElavon {\"amount\":12.5,\"orderUUID\":\"O1\",\"transactionUUID\":\"U1\",\"currency\":\"gbp\",\"success\":\"paid\",\"error\":\"failed\"}");
            String sale = awaitSent("paid(").toString();
            // The PAN is masked to its first six and last four digits: 4761739001010010 becomes
            // 476173******0010. The handler call ends with "auth".
            assertTrue(sale, sale.contains("paid(\"O1\",\"U1\",\"476173******0010\",\"VISA\"") && sale.contains("\"auth\")"));
            // The first recorded gateway request is the sale, and the merchantId setting goes out
            // as the API key.
            assertTrue(requests.toString(), requests.get(0).startsWith("<Request type=\"Sale\"><ApiKey>key-1</ApiKey>"));

            // The same order with type confirm is a second step; its handler call ends with
            // "confirm" instead of "auth".
            page.call("chargeElavon {\"amount\":12.5,\"orderUUID\":\"O1\",\"transactionUUID\":\"U1\",\"currency\":\"gbp\",\"type\":\"confirm\",\"success\":\"paid\",\"error\":\"failed\"}");
            String confirm = awaitSent("paid(").toString();
            assertTrue(confirm, confirm.contains("paid(\"O1\",\"U1\"") && confirm.contains("\"confirm\")"));
        } finally {
            // stop(0) closes the gateway without delay, freeing port 8091 for later tests.
            gateway.stop(0);
            IDT_NEO2.removeCard();
        }
    }

    /** Turns ValreFen on with its gateway and device-management server on the local server. */
    static Page valreFenPage(Page.LocalServer server) throws Exception {
        Page page = new Page();
        // Every ValreFen endpoint points at the one local server, each under its own path.
        String url = "http://127.0.0.1:" + server.port();
        // paymentExtra is a JSON object carried as a string inside the settings JSON. Its quotes
        // are therefore escaped once for the outer JSON and again for the Java literal.
        String extra = "{\\\"deviceManagementUrl\\\":\\\"" + url + "/ama\\\",\\\"deviceManagementActivationKey\\\":\\\"K1\\\","
                + "\\\"binRangeUrl\\\":\\\"" + url + "/binrange\\\",\\\"binMapUrl\\\":\\\"" + url + "/binmap\\\",\\\"dccPromptLogic\\\":\\\"EntryMode\\\","
                + "\\\"currency\\\":\\\"GBP\\\",\\\"acceptOffline\\\":\\\"true\\\",\\\"palPackageUrl\\\":\\\"" + url + "/pal\\\"}";
        page.call("updateSettings {\"payment\":{\"isValreFen\":true,\"terminalId\":\"T1\",\"storeId\":\"S1\",\"merchantId\":\"M1\","
                + "\"paymentProviderUrl\":\"" + url + "/freeway\",\"paymentExtra\":\"" + extra + "\"},\"printer\":{}}");
        return page;
    }

    /** The Freeway gateway under paymentProviderUrl accepts each sale. */
    private static void acceptSales(Page.LocalServer server) {
        // Every submit gets the same accepting reply, with request id FW1 and amount 12.50; the
        // sale tests look for both in the handler call and the receipt.
        server.reply("/freeway/Submit.ashx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><SubmitResponse xmlns=\"http://freeway.valrefen.com/\"><SubmitResult>"
                + "<requestId>FW1</requestId><decision>ACCEPT</decision><reasonCode>100</reasonCode>"
                + "<ccAuthReply><amount>12.50</amount><authorizationCode>A1</authorizationCode></ccAuthReply>"
                + "<ccCaptureReply><amount>12.50</amount><processorTransactionId>P1</processorTransactionId>"
                + "<requestDateTime>2026-12-15T12:00:00Z</requestDateTime></ccCaptureReply>"
                + "</SubmitResult></SubmitResponse></soap:Body></soap:Envelope>");
    }

    /** Settles until the lane's driver has opened the lane (ValreFen reports "connected" as it asks for it). */
    private static void awaitLaneOpen() throws Exception {
        // Up to 100 settles; the driver can still be null while the lane manager is setting up.
        for (int i = 0; i < 100; i++) {
            PoiDeviceDriver driver = ValreFen.singleLaneManager.getDriver();
            if (driver != null && driver.getState() == PoiDeviceState.OPEN) {
                return;
            }
            Page.settle();
        }
        throw new AssertionError("the lane did not open");
    }

    /**
     * Connects ValreFen to the plugged-in device, and once its lane is open charges 12.50 until the device waits for the card.
     * The kiosk has installed its PAL software before, so no PAL update takes the lane when it first turns idle.
     */
    private static void chargeOnceTheLaneIsOpen(Page page) throws Exception {
        new Storage(page.activity()).save("valreFenSoftwareInstalled", true);
        page.call("valreFenAction {\"action\":\"init\",\"success\":\"done\",\"error\":\"failed\"}");
        // The charge goes out only after both the connected reply and an open lane. Charging
        // earlier gets the "no open lanes" failure that
        // valreFenSaleWithoutAnOpenLaneReportsTheFailure checks.
        awaitSent("done(\"ValreFen successfully connected\")");
        awaitLaneOpen();
        page.call(CHARGE);
        // Returns while the sale waits on the device; the caller then presents a card or sends a
        // second charge.
        awaitSent("log(\"WAITING FOR CARD\")");
    }

    // One 12.50 GBP charge for order O1. The log handler receives the device's prompts, such as
    // WAITING FOR CARD.
    private static final String CHARGE = "chargeValreFen {\"amount\":12.5,\"orderUUID\":\"O1\",\"transactionUUID\":\"U1\","
            + "\"currency\":\"GBP\",\"success\":\"paid\",\"error\":\"failed\",\"log\":\"log\",\"items\":[]}";

    @Test
    public void valreFenSaleOnTheUsbDevice() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            // The socket to the simulated UPP device becomes the cable before the device is
            // attached, so the first transfers already reach it.
            uppLink = new Socket("127.0.0.1", device.start());
            acceptSales(server);
            Page page = valreFenPage(server);
            attachUppDevice(page.activity());
            chargeOnceTheLaneIsOpen(page);
            // While waiting for the card, the lane manager holds a transaction id.
            assertNotNull(ValreFen.singleLaneManager.getCurrentTransactionId());
            device.insertChip("4761739001010010=2512201", "A0000000031010");
            // After a chip approval the device asks for the card back, and the sale only reaches
            // the page once the card is removed.
            awaitSent("log(\"APPROVED REMOVE CARD\")");
            device.removeCard();
            String sale = awaitSent("paid(").toString();
            // The handler gets the order UUID, the gateway's request id FW1 and the card type. The
            // receipt shows the masked card number and the amount with a pound sign.
            assertTrue(sale, sale.contains("paid(\"O1\", \"FW1\" ,\"Visa CREDIT\","));
            assertTrue(sale, sale.contains("CARD NUMBER        :    ************0010") && sale.contains("APPROVED AMOUNT    :              \u00a312.50"));
            // the lane manager lets go of the sale before the page hears of it: the lane is free for the next
            assertNull(ValreFen.singleLaneManager.getCurrentTransactionId());
            assertNull(ValreFen.singleLaneManager.isBusy());
            // The gateway request carried the amount as 12.50 and the entry mode icc for a chip
            // read.
            String submitted = server.takeRequests().toString();
            assertTrue(submitted, submitted.contains("<chargeAmount>12.50</chargeAmount>") && submitted.contains("<entryMode>icc</entryMode>"));
        } finally {
            // The simulated device closes with the try block; clearing uppLink leaves later
            // connections without a link.
            uppLink = null;
        }
    }

    @Test
    public void valreFenSaleOnARamDevice() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            acceptSales(server);
            // ramCable sets uppLink, so it runs before the device is attached and any transfer
            // starts.
            SimulatedRamDevice device = ramCable();
            Page page = valreFenPage(server);
            ((BaseActivity) page.activity()).getValreFen().deviceType = ValreFen.Device.RAM;
            attachRamDevice(page.activity());
            chargeOnceTheLaneIsOpen(page);
            device.presentCard(new SimulatedRamCard(SimulatedRamCard.Interface.CONTACT, "4761739001010010", "3012", "201", "DOE/JANE", "A0000000031010"));
            String sale = awaitSent("paid(").toString();
            // Besides the sale, the script carries the device serial SIM0000001 given in
            // attachRamDevice.
            assertTrue(sale, sale.contains("paid(\"O1\", \"FW1\" ,\"Visa CREDIT\",") && sale.contains("SIM0000001"));
        } finally {
            // ramCable opened the driver's end of the cable, so it is closed here and then
            // cleared.
            if (uppLink != null) {
                uppLink.close();
            }
            uppLink = null;
        }
    }

    @Test
    public void valreFenSaleOnARuaReader() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            acceptSales(server);
            Page page = valreFenPage(server);
            ((BaseActivity) page.activity()).getValreFen().deviceType = ValreFen.Device.RUA_MOBY5500;
            chargeOnceTheLaneIsOpen(page);  // the simulated reader is on USB
            ((SimulatedReader) RoamReaderUnifiedAPI.getDeviceManager(DeviceType.MOBY5500)).presentCard(
                    new SimulatedCard(SimulatedCard.Interface.SWIPE, "4111111111111111", "3012", "201", "DOE/JANE"));
            String sale = awaitSent("paid(").toString();
            // A swiped card is reported as SWIPED in the script sent for the sale.
            assertTrue(sale, sale.contains("paid(\"O1\", \"FW1\" ,\"Visa CREDIT\",") && sale.contains("SWIPED"));
        }
    }

    @Test
    public void valreFenSecondChargeWhileTheFirstWaitsCancelsIt() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0); UppDeviceStandIn device = new UppDeviceStandIn()) {
            uppLink = new Socket("127.0.0.1", device.start());
            // No sale reply is queued: neither charge reaches an accepted sale.
            Page page = valreFenPage(server);
            attachUppDevice(page.activity());
            chargeOnceTheLaneIsOpen(page);
            // A second charge while the first waits for a card is refused as busy. The waiting
            // sale is then cancelled by the POS with error code 3137, and both go to the error
            // handler of order O1.
            page.call(CHARGE);
            String sent = awaitSent("Got failure!").toString();
            assertTrue(sent, sent.contains("failed(\"O1\",\"Terminal is busy")
                    && sent.contains("failed(\"O1\",\"Got failure! Decision: ERROR. ErrorCode: 3137. ErrorMessage: Cancelled by POS."));
        } finally {
            uppLink = null;
        }
    }

    @Test
    public void valreFenSaleWithoutAnOpenLaneReportsTheFailure() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = valreFenPage(server);
            // No device is attached, so no lane opens and the charge goes straight to the error
            // handler.
            page.call("valreFenAction {\"action\":\"init\",\"success\":\"done\",\"error\":\"failed\"}");
            page.call(CHARGE);
            String sent = awaitSent("failed(").toString();
            assertTrue(sent, sent.contains("failed(\"O1\",\"Cannot run transaction because we have no open lanes"));
        }
    }

    @Test
    public void valreFenLogsAreCollected() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = valreFenPage(server);
            // getLogs answers through the success handler; zipLogs is only called, and its reply
            // is not checked.
            page.call("valreFenAction {\"action\":\"getLogs\",\"success\":\"done\",\"error\":\"failed\"}");
            awaitSent("done(\"ValreFen successfully created logs\")");
            page.call("valreFenAction {\"action\":\"zipLogs\",\"success\":\"done\",\"error\":\"failed\"}");
        }
    }

    @Test
    public void valreFenOfflineRequestsAreReplayed() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = valreFenPage(server);
            page.call("valreFenAction {\"action\":\"playOfflineRequests\",\"success\":\"done\",\"error\":\"failed\"}");
            awaitSent("done(\"playOfflineRequests running\")");
            page.call("valreFenAction {\"action\":\"getReplayStatusById\",\"requestId\":\"R1\",\"success\":\"done\",\"error\":\"failed\"}");
            // An id that was never stored offline goes to the error handler.
            awaitSent("failed(\"No offline transaction found\")");
        }
    }

    @Test
    public void binMapWorkerRefreshesTheBinMapFromTheServer() throws Exception {
        try (Page.LocalServer server = new Page.LocalServer(0)) {
            Page page = valreFenPage(server);
            // The reply is queued before the worker runs; the worker fetches it from the binMapUrl
            // set in valreFenPage.
            server.reply("/binmap", "60,gc,Store Gift\n");
            Context app = page.activity().getApplicationContext();
            // The application provides WorkManager's configuration, so the worker is built by the
            // app's own factory.
            Configuration configuration = ((Configuration.Provider) app).getWorkManagerConfiguration();
            // Fresh id, no input data, no tags, run attempt 1, generation 0, and the
            // configuration's executor; the remaining services are null because doWork is called
            // directly.
            WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), new WorkerParameters.RuntimeExtras(),
                    1, 0, configuration.getExecutor(), null, configuration.getWorkerFactory(), null, null);
            Worker worker = (Worker) configuration.getWorkerFactory().createWorkerWithDefaultFallback(app,
                    BinMapConfigUpdateWorker.class.getName(), parameters);

            // doWork runs on the test thread, so its result and the request it made can be checked
            // right away.
            assertEquals(ListenableWorker.Result.success(), worker.doWork());
            assertTrue(server.takeRequests().contains("GET /binmap"));
        }
    }
}
