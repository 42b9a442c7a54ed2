/*
 * Robolectric tests of ChipDnaMobile against an HTTPS gateway run by the JDK's HttpsServer on
 * loopback and a simulated USB PIN pad whose card is inserted and removed through static IDT_NEO2
 * calls. One self-signed key pair made at class set-up serves as both the server certificate and
 * the client trust store. Most tests start from connectedChipDna, then drive sales, voids,
 * confirmations, TMS updates and the offline queue. Asynchronous outcomes are collected through
 * listener-fed blocking queues that are polled with timeouts. The gateway records every request
 * body and notification, so tests can check what was sent, and gatewayDown makes it answer 503 to
 * simulate an outage.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.idtechproducts.device.Common;
import com.idtechproducts.device.IDT_NEO2;
import com.idtechproducts.device.ResDataStruct;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)  // the JVM's own TLS talks to the local HTTPS gateway
public class ChipDnaMobileTest {
    private Application app;
    /**
     * Built once by makeCertificate. It both configures the gateway and supplies the JVM-wide
     * default socket factory.
     */
    private static SSLContext tls;
    /**
     * A fresh server on a new free port for every test, so GATEWAY_URL has to be read from it
     * after setUp.
     */
    private HttpsServer gateway;
    /** The request bodies the local gateway received. */
    private final List<String> requests = new ArrayList<>();
    /** The operations whose response notification the gateway received. */
    private final List<String> notified = new ArrayList<>();
    /**
     * Listeners add from SDK threads while the test thread polls. Polling with a timeout turns a
     * missing callback into null instead of a hang.
     */
    private final BlockingQueue<Parameters> finished = new LinkedBlockingQueue<>();
    private final BlockingQueue<Parameters> pinPads = new LinkedBlockingQueue<>();
    private final BlockingQueue<Parameters> connected = new LinkedBlockingQueue<>();
    /**
     * Static, so numbering continues across all tests in the class run (order-1, order-2, …) and
     * no two sales share a reference unless a test reuses one on purpose.
     */
    private static int references;
    /** A TMS update's answer: a terminal configuration for contact and contactless EMV. */
    private static final String TMS_CONFIGURATION = "<Response><Result>Approved</Result>"
            + "<TerminalConfiguration currency=\"GBP\" countryCode=\"826\" serialNumber=\"3350000001\" merchantNameAddress=\"Kiosk, London\" language=\"en\">"
            + "<Setting name=\"IdTech.MajorConfigurationVersion\" value=\"5\"/><Tag name=\"9F33\" value=\"E0F8C8\"/>"
            + "<Config interface=\"ContactEMV\"><Tag name=\"9F35\" value=\"22\"/>"
            + "<Application aid=\"A0000000031010\" partialSelection=\"true\"><Tag name=\"9F09\" value=\"008C\"/></Application></Config>"
            + "<Config interface=\"ContactlessEMV\"><Application aid=\"A0000000041010\" partialSelection=\"false\">"
            + "<Tag name=\"DFEE2D\" value=\"01\"/><Tag name=\"9F09\" value=\"0002\"/></Application></Config>"
            + "<CaPublicKey rid=\"A000000003\" index=\"92\" exponent=\"03\" modulus=\"C696034213D7D8546984579D1D0F0EA5\""
            + " checksum=\"429C954A3859CEF91295F663C963E582ED6EB253\"/>"
            + "<MerchantAccount id=\"1\" accountType=\"5999\" merchantIdentifier=\"1234567\"><Currency>GBP</Currency>"
            + "<CardScheme id=\"Visa\" bins=\"4\"/></MerchantAccount></TerminalConfiguration></Response>";
    /**
     * Volatile because the test thread flips it while the server's handler threads read it.
     */
    private volatile boolean gatewayDown;

    /** A certificate for 127.0.0.1 that the gateway serves and the client trusts. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The temporary file is deleted so keytool creates the keystore itself rather than finding
        // an existing empty file at that path.
        File store = File.createTempFile("gateway", ".p12");
        store.delete();
        // The IP subject alternative name is what lets hostname verification pass for a URL
        // addressed by IP. The certificate is valid for two days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // keytool must succeed before the keystore is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        // The same keystore becomes the trust store, so the self-signed certificate is trusted
        // only by contexts built from tls.
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A static, process-wide setting, so any HttpsURLConnection opened later in the JVM trusts
        // the gateway certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The CardEase gateway: HEAD opens an operation, a request under its token is answered
        // (approved with response code 00 unless the amount is 9999), and "OK" under the token
        // notifies the response's receipt. While down it answers 503.
        gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        gateway.createContext("/chipdna", exchange -> {
            // Length -1 sends headers with no body.
            if (gatewayDown) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            // The GUID and token number the next request. Before any request is recorded, HEAD
            // hands out guid-1 and token-1; after one, guid-2 and token-2.
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("CardEaseV2-OperationGUID", "guid-" + (requests.size() + 1));
                exchange.getResponseHeaders().add("CardEaseV2-OperationToken", "token-" + (requests.size() + 1));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("CardEaseV2-OperationToken");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A notification is checked before the token, so it needs no matching token. It
            // records the TransactionGUID header and echoes its two bytes back.
            if (body.equals("OK")) {
                notified.add(exchange.getRequestHeaders().getFirst("CardEaseV2-TransactionGUID"));
                exchange.sendResponseHeaders(200, 2);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            // A body must carry the token HEAD would issue now. A stale or missing one gets 403
            // and is not recorded, so an operation that skipped its HEAD shows up as a missing
            // request.
            if (!("token-" + (requests.size() + 1)).equals(token)) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            requests.add(body);
            // Only an amount element of exactly 9999 declines; every other sale is approved with
            // code 00.
            boolean declined = body.contains(">9999</Amount>");
            // TMS updates get the fixed terminal configuration. Other requests get a TransactionId
            // of T followed by the count after adding, so the first recorded request in a test is
            // answered with T1.
            byte[] reply = body.startsWith("<Request type=\"TmsUpdate\">") ? TMS_CONFIGURATION.getBytes(StandardCharsets.UTF_8) : ("<Response><Result>" + (declined ? "Declined" : "Approved") + "</Result><ResponseCode>"
                    + (declined ? "05" : "00") + "</ResponseCode><TransactionId>T" + requests.size()
                    + "</TransactionId><AuthCode>A1</AuthCode><Message>" + (declined ? "Do not honour" : "OK")
                    + "</Message></Response>").getBytes(StandardCharsets.UTF_8);
            // The body length is declared up front, so the reply goes out with a fixed length.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        gateway.start();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges.
        gateway.stop(0);
        // The inserted card is static reader state and would otherwise carry over into the next
        // test.
        IDT_NEO2.removeCard();
    }

    /**
     * Takes alternating keys and values, so ("A", "1", "B", "2") adds A=1 and B=2. An odd count
     * throws at keyValues[i + 1].
     */
    private static Parameters params(String... keyValues) {
        Parameters parameters = new Parameters();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.add(keyValues[i], keyValues[i + 1]);
        }
        return parameters;
    }

    /**
     * Pre-increment, so the first call in the run returns "order-1".
     */
    private static String reference() {
        return "order-" + (++references);
    }

    /**
     * Adds a USB device whose product name is name, and that name is what discovery reports under
     * "USB".
     */
    private static void attachPinPad(Context context, String name) {
        // UsbDevice has no public constructor, so it is built by reflection. The arguments must
        // match that constructor's parameter list exactly.
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x0ACD), ClassParameter.from(int.class, 0x3530),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "IDTech"), ClassParameter.from(String.class, name),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        // The true flag grants USB permission up front, so connecting needs no permission prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /** Elavon's start-up: initialise, credentials, find the USB PIN pad, connect it. */
    private ChipDnaMobile connectedChipDna() throws Exception {
        // Every test's initialize uses password 1111, and the SDK reports success as RESULT
        // "True".
        assertEquals("True", ChipDnaMobile.initialize(app, params("PASSWORD", "1111")).getValue("RESULT"));
        ChipDnaMobile chipDna = ChipDnaMobile.getInstance();
        // The gateway URL points at the port setUp bound for this test.
        chipDna.setProperties(params("API_KEY", "key-1", "ENVIRONMENT", "TEST", "APPLICATION_IDENTIFIER", "Kiosk",
                "GATEWAY_URL", "https://127.0.0.1:" + gateway.getAddress().getPort() + "/chipdna"));
        // Listeners are registered before any operation starts, so no callback is missed.
        chipDna.addTransactionFinishedListener(finished::add);
        chipDna.addAvailablePinPadsListener(pinPads::add);
        chipDna.addConnectAndConfigureFinishedListener(connected::add);

        attachPinPad(app, "VP3350");
        // Only a USB search is asked for. Its outcome comes through the pad listener, and the
        // serialized list is keyed by connection type.
        chipDna.getAvailablePinPads(params("SEARCH_PIN_PADS_BLUETOOTH", "False", "SEARCH_PIN_PADS_USB", "True"));
        HashMap<String, ArrayList<String>> found = ChipDnaMobileSerializer.deserializeAvailablePinPads(
                pinPads.poll(5, TimeUnit.SECONDS).getValue("AVAILABLE_PIN_PADS"));
        assertEquals(List.of("VP3350"), found.get("USB"));

        assertEquals("True", chipDna.setProperties(params("PIN_PAD_NAME", "VP3350", "PIN_PAD_CONNECTION_TYPE", "USB")).getValue("RESULT"));
        // The status Parameters are passed straight back as the connect arguments. The result
        // arrives on the main looper, hence awaitOnMainLooper instead of a plain poll.
        chipDna.connectAndConfigure(chipDna.getStatus(null));
        assertEquals("True", awaitOnMainLooper(connected).getValue("RESULT"));
        return chipDna;
    }

    /** The PIN pad engine builds the reader's SDK object on the main looper, which the test thread runs. */
    private static Parameters awaitOnMainLooper(BlockingQueue<Parameters> events) throws InterruptedException {
        // 500 rounds of a 10 ms poll, about five seconds in all. Between polls the main looper is
        // idled so the engine's posted work can run and raise the event.
        for (int i = 0; i < 500; i++) {
            Parameters event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the caller gets null, and its getValue then throws NullPointerException.
        return null;
    }

    /**
     * Returns the immediate answer: RESULT when the sale is accepted, or ERRORS when it is
     * refused. The outcome itself arrives later on the finished queue.
     */
    private Parameters sale(ChipDnaMobile chipDna, String reference, int amount) {
        return chipDna.startTransaction(params("AMOUNT", String.valueOf(amount), "USER_REFERENCE", reference,
                "AMOUNT_TYPE", "ACTUAL_AMOUNT", "CURRENCY", "GBP", "TRANSACTION_TYPE", "SALE", "PAYMENT_METHOD", "CARD"));
    }

    @Test
    public void chargeReadsTheCardAndIsAuthorisedOnline() throws Exception {
        // Starts connected, with a fresh gateway and an empty request list for this test.
        ChipDnaMobile chipDna = connectedChipDna();
        assertEquals(ChipDnaMobileSerializer.DeviceStatus.Status.DeviceStatusConnected, ChipDnaMobileSerializer
                .deserializeDeviceStatus(chipDna.getStatus(null).getValue("PAYMENT_DEVICE_STATUS")).getStatus());
        String reference = reference();

        // The sale is accepted before any card is present. Inserting the card afterwards is what
        // lets it proceed.
        assertEquals("True", sale(chipDna, reference, 1250).getValue("RESULT"));
        IDT_NEO2.insertCard("4761739001010010");
        Parameters result = finished.poll(5, TimeUnit.SECONDS);

        assertNull(result.getValue("ERRORS"));
        assertEquals(reference, result.getValue("USER_REFERENCE"));
        // The first six and last four digits are kept: 4761739001010010 becomes 476173******0010.
        assertEquals("476173******0010", result.getValue("MASKED_PAN"));
        assertEquals("VISA", result.getValue("CARD_SCHEME_ID"));
        // The amount 1250 in minor units appears on the receipt as 12.50.
        assertTrue(result.getValue("PREFORMATTED_CUSTOMER_RECEIPT").contains("Total: 12.50 GBP"));
        // The gateway request is built from the sale's Parameters and the credentials.
        assertEquals(List.of("guid-1"), notified);
        // The first recorded request in this test is the sale.
        String request = requests.get(0);
        assertTrue(request, request.startsWith("<Request type=\"Sale\"><ApiKey>key-1</ApiKey>"));
        assertTrue(request, request.contains("<UserReference>" + reference + "</UserReference><Amount currency=\"GBP\">1250</Amount>"
                + "<Card maskedPan=\"476173******0010\" scheme=\"VISA\"/>"));
    }

    @Test
    public void declinedAndVoidedSalesCannotBeSettled() throws Exception {
        ChipDnaMobile chipDna = connectedChipDna();
        // The card stays inserted for all three sales below.
        IDT_NEO2.insertCard("5413330089010608");

        String declined = reference();
        // An amount of 9999 makes the gateway decline.
        sale(chipDna, declined, 9999);
        Parameters result = finished.poll(5, TimeUnit.SECONDS);
        // The gateway's Result text comes back as ERRORS and its Message as ERROR_DESCRIPTION.
        assertEquals("Declined", result.getValue("ERRORS"));
        assertEquals("Do not honour", result.getValue("ERROR_DESCRIPTION"));
        // Only an approved sale can be confirmed, so confirming a declined one fails.
        assertEquals("InvalidTransactionState", chipDna.confirmTransaction(params("USER_REFERENCE", declined)).getValue("ERRORS"));

        // Without the gateway the card declines the sale offline.
        gatewayDown = true;
        sale(chipDna, reference(), 400);
        // With the gateway answering 503, the sale ends with GatewayCommunicationError.
        assertEquals("GatewayCommunicationError", finished.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
        gatewayDown = false;

        String voided = reference();
        sale(chipDna, voided, 500);
        assertNull(finished.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
        // Reusing the reference of a sale that has already completed is refused at once, in the
        // returned Parameters.
        assertEquals("DuplicateUserReference", sale(chipDna, voided, 500).getValue("ERRORS"));
        // The void reaches the gateway as a Void request, which must be the last one recorded.
        assertEquals("True", chipDna.voidTransaction(params("USER_REFERENCE", voided)).getValue("RESULT"));
        assertTrue(requests.get(requests.size() - 1).startsWith("<Request type=\"Void\">"));
        assertEquals("Voided", chipDna.getTransactionInformation(params("USER_REFERENCE", voided)).getValue("TRANSACTION_RESULT"));
        // After a void the sale can no longer be confirmed.
        assertEquals("InvalidTransactionState", chipDna.confirmTransaction(params("USER_REFERENCE", voided)).getValue("ERRORS"));
    }

    @Test
    public void confirmationTheGatewayMissesIsQueuedAndForwarded() throws Exception {
        ChipDnaMobile chipDna = connectedChipDna();
        // The sale is approved online, then the gateway goes down, so the confirm below cannot be
        // delivered.
        String reference = approvedSaleWithTheGatewayDown(chipDna);
        // The confirm is still accepted. Its AMOUNT of 600 replaces the sale's 800 in the
        // forwarded request.
        assertEquals("True", chipDna.confirmTransaction(params("USER_REFERENCE", reference, "AMOUNT", "600")).getValue("RESULT"));
        OfflineDatabase database = OfflineDatabase.getInstance();
        // The undeliverable confirm waits in the offline database as exactly one pending entry.
        assertEquals(1, database.getEntryCount(OfflineQueueEntry.OfflineRequestState.Pending));

        gatewayDown = false;
        int sent = requests.size();
        // Constructing the processor starts it working on the queue. The loop waits up to 50 × 100
        // ms for the entry to be processed, and the processor is stopped afterwards.
        OfflineQueueProcessor queue = new OfflineQueueProcessor(1, 2, 0);
        for (int i = 0; i < 50 && database.getTransactionEntry(reference).getCompletionState()
                != TransactionRegisterEntry.CompletionState.RequestProcessed; i++) {
            Thread.sleep(100);
        }
        queue.stop();
        assertEquals(0, database.getEntryCount(OfflineQueueEntry.OfflineRequestState.Pending));
        assertEquals(TransactionRegisterEntry.CompletionState.RequestProcessed,
                database.getTransactionEntry(reference).getCompletionState());
        // sent was the request count before the gateway came back, so this index is the first
        // request sent afterwards.
        String forwarded = requests.get(sent);
        assertTrue(forwarded, forwarded.startsWith("<Request type=\"Conf\">"));
        // T1 is the TransactionId the gateway gave the sale, the first request recorded in this
        // test, and the confirm must carry it.
        assertTrue(forwarded, forwarded.contains("<Amount currency=\"GBP\">600</Amount><TransactionId>T1</TransactionId>"));
    }

    @Test
    public void terminatedSaleFinishesWithTheTerminationError() throws Exception {
        ChipDnaMobile chipDna = connectedChipDna();
        String reference = reference();
        sale(chipDna, reference, 700);
        // No card is inserted, so the first sale stays in progress and a second sale is refused.
        assertEquals("AnotherOperationBeingProcessed", sale(chipDna, reference(), 700).getValue("ERRORS"));

        // Termination succeeds at once, and the sale then finishes through the listener with
        // TransactionTerminated.
        assertEquals("True", chipDna.terminateTransaction(new Parameters()).getValue("RESULT"));
        assertEquals("TransactionTerminated", finished.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
        // With nothing running, a second terminate reports NoTransactionInProgress.
        assertEquals("NoTransactionInProgress", chipDna.terminateTransaction(new Parameters()).getValue("ERRORS"));
    }

    @Test
    public void connectingOrUpdatingDuringASaleIsRefused() throws Exception {
        ChipDnaMobile chipDna = connectedChipDna();
        BlockingQueue<Parameters> tms = new LinkedBlockingQueue<>();
        chipDna.addTmsUpdateListener(tms::add);
        sale(chipDna, reference(), 700);

        // While the sale is running, connect and TMS requests fail through their own listeners
        // rather than in a return value.
        chipDna.connectAndConfigure(chipDna.getStatus(null));
        assertEquals("AnotherOperationBeingProcessed", awaitOnMainLooper(connected).getValue("ERRORS"));
        chipDna.requestTmsUpdate(params("FULL_TMS_UPDATE", "True"));
        assertEquals("AnotherOperationBeingProcessed", tms.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
        // The sale still holds ChipDNA, so a second one cannot start.
        assertEquals("AnotherOperationBeingProcessed", sale(chipDna, reference(), 700).getValue("ERRORS"));

        // Ends the held sale so the test finishes with ChipDNA free.
        chipDna.terminateTransaction(new Parameters());
        assertEquals("TransactionTerminated", finished.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
    }

    @Test
    public void expiredQueuedRequestIsNotSent() throws Exception {
        ChipDnaMobile chipDna = connectedChipDna();
        String reference = approvedSaleWithTheGatewayDown(chipDna);
        // Confirmed without an AMOUNT, while the gateway is down, so it is queued.
        assertEquals("True", chipDna.confirmTransaction(params("USER_REFERENCE", reference)).getValue("RESULT"));
        OfflineDatabase database = OfflineDatabase.getInstance();
        OfflineQueueEntry queued = database.getQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending).get(0);
        // Backdating the request and writing it back with updateQueueEntry makes the stored entry
        // expired.
        queued.setRequestDate("01/01/2000 00:00:00");
        database.updateQueueEntry(queued);

        gatewayDown = false;
        int sent = requests.size();
        OfflineQueueProcessor queue = new OfflineQueueProcessor(1, 2, 0);
        // Waits up to about five seconds for the entry to be marked Failed.
        for (int i = 0; i < 50 && database.getEntryCount(OfflineQueueEntry.OfflineRequestState.Failed) == 0; i++) {
            Thread.sleep(100);
        }
        // An extra half second, so a send made after the state change would still be recorded
        // before the count is compared.
        Thread.sleep(500);
        queue.stop();
        assertEquals(1, database.getEntryCount(OfflineQueueEntry.OfflineRequestState.Failed));
        // No request reached the gateway after it came back.
        assertEquals(sent, requests.size());
    }

    @Test
    public void aUserReferenceStaysLockedWhileAnotherIsLocked() throws Exception {
        // Stopped immediately, so only its locking is exercised here.
        OfflineQueueProcessor queue = new OfflineQueueProcessor(600, 600, 0);
        queue.stop();
        // The test thread holds both R1 and R2.
        queue.acquireLock("R1");
        queue.acquireLock("R2");
        // The waiter asks for "r1". It must stay blocked while R1 and R2 are held, and get through
        // once R1 alone is released, with R2 still held.
        Thread waiter = new Thread(() -> queue.acquireLock("r1"));
        waiter.start();
        waiter.join(500);
        assertTrue(waiter.isAlive());
        queue.releaseLock("R1");
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void decimalAmountsBecomeMinorUnits() {
        // Decimal amounts are scaled by the decimal places given: "12.5" with 2 places gives 1250,
        // and "12" gives 1200.
        assertEquals("1250", CardDataUtils.formatAmount("12.5", 2, PinPad.AmountFormat.Decimal));
        assertEquals("1200", CardDataUtils.formatAmount("12", 2, PinPad.AmountFormat.Decimal));
    }

    /** An approved chip sale of 800, after which the gateway goes down; returns its reference. */
    private String approvedSaleWithTheGatewayDown(ChipDnaMobile chipDna) throws Exception {
        String reference = reference();
        // The card is inserted before the sale starts, so it goes straight through. The card then
        // stays in for the confirm that follows.
        IDT_NEO2.insertCard("4761739001010010");
        sale(chipDna, reference, 800);
        assertNull(finished.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
        // Set only after the approval, so the sale itself still reaches the gateway.
        gatewayDown = true;
        return reference;
    }

    @Test
    public void tmsConfigurationIsLoadedIntoThePinPad() throws Exception {
        ChipDnaMobile chipDna = connectedChipDna();
        BlockingQueue<Parameters> tms = new LinkedBlockingQueue<>();
        BlockingQueue<Parameters> configured = new LinkedBlockingQueue<>();
        chipDna.addTmsUpdateListener(tms::add);
        chipDna.addConfigurationUpdateListener(configured::add);

        // A full update reports twice: once on the TMS listener and once on the configuration
        // listener after the pad is loaded.
        chipDna.requestTmsUpdate(params("FULL_TMS_UPDATE", "True"));
        assertEquals("True", tms.poll(5, TimeUnit.SECONDS).getValue("RESULT"));
        assertEquals("True", configured.poll(5, TimeUnit.SECONDS).getValue("RESULT"));

        // The reader holds the configured AIDs and CA key.
        IDT_NEO2 reader = ReflectionHelpers.getField(ReflectionHelpers.getField(chipDna, "pinPad"), "neoDevice");
        ResDataStruct list = new ResDataStruct();
        reader.emv_retrieveAidList(list);
        // The contact list must hold just the contact application from TMS_CONFIGURATION, and the
        // contactless list just the contactless one.
        assertEquals(List.of("A0000000031010"), List.of(list.stringArray));
        reader.ctls_retrieveAidList(list);
        assertEquals(List.of("A0000000041010"), List.of(list.stringArray));
        reader.emv_retrieveCAPKList(list);
        // The CA key list, printed as hex, must read as the configured rid A000000003 followed by
        // index 92.
        assertEquals("A00000000392", Common.getHexStringFromBytes(list.resData));
        // and still takes a sale.
        IDT_NEO2.insertCard("4761739001010010");
        sale(chipDna, reference(), 300);
        assertNull(finished.poll(5, TimeUnit.SECONDS).getValue("ERRORS"));
    }

    @Test
    public void wrongPasswordsUseUpTheAttempts() {
        assertEquals("True", ChipDnaMobile.initialize(app, params("PASSWORD", "1111")).getValue("RESULT"));
        // Five wrong attempts in a row. The remaining count reported goes 4, 3, 2, 1, 0.
        for (int left = 4; left >= 0; left--) {
            Parameters result = ChipDnaMobile.initialize(app, params("PASSWORD", "2222"));
            assertEquals("InvalidPassword", result.getValue("ERRORS"));
            assertEquals(String.valueOf(left), result.getValue("REMAINING_ATTEMPTS"));
        }
        // Once the attempts are used up, even the correct password is refused.
        Parameters locked = ChipDnaMobile.initialize(app, params("PASSWORD", "1111"));
        assertEquals("PasswordAttemptsExceeded", locked.getValue("ERRORS"));
    }

    @Test
    public void serializedValuesReadBackAndOtherXmlIsRefused() throws Exception {
        HashMap<String, ArrayList<String>> pads = new HashMap<>();
        // The ampersand makes the round trip check that serializing escapes XML special characters
        // and deserializing restores them.
        pads.put("USB", new ArrayList<>(List.of("VP3350", "A&B")));
        assertEquals(pads, ChipDnaMobileSerializer.deserializeAvailablePinPads(ChipDnaMobileSerializer.serializeAvailablePinPads(pads)));
        assertEquals(List.of("VISA CREDIT", "VISA DEBIT"), ChipDnaMobileSerializer.deserializeAvailableApplications(
                "<AvailableApplications><Application>VISA CREDIT</Application><Application>VISA DEBIT</Application></AvailableApplications>"));
        // A document with the wrong root element and a status value outside the known ones both
        // throw XmlPullParserException.
        assertThrows(XmlPullParserException.class, () -> ChipDnaMobileSerializer.deserializeDeviceStatus("<AvailablePinPads/>"));
        assertThrows(XmlPullParserException.class, () -> ChipDnaMobileSerializer.deserializeDeviceStatus("<DeviceStatus status=\"Lost\"/>"));
    }
}
