package com.valrefen.upp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiDevice;
import com.valrefen.poilib.PoiDeviceCallbacks;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.currency.SupportedDecimalFormat;
import com.valrefen.poilib.file.PoiDeviceFilesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.upp.ip.UppIpDevice;
import com.valrefen.upp.ip.UppIpDeviceProperties;
import com.valrefen.uppdevice.UppDeviceStandIn;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The UPP driver against the device stand-in, over the IP connection the program uses.
 */
public class UppDeviceDriverTest {
    private final UppDeviceStandIn device = new UppDeviceStandIn();
    private final LinkedBlockingQueue<PoiEvent> events = new LinkedBlockingQueue<>();
    /**
     * Counted down by onLaneOpened; a count still at 1 proves the lane never opened.
     */
    private final CountDownLatch laneOpened = new CountDownLatch(1);
    private PoiDeviceDriver driver;

    private void connect() throws Exception {
        final int port = device.start();
        driver = new UppIpDevice(new UppIpDeviceProperties("127.0.0.1", Integer.toString(port)), null).getDeviceDriver();
        driver.attachEventListener(events::add, true);
        driver.setDeviceCallbacks(new PoiDeviceCallbacks() {
            @Override
            public void onLaneOpened(final PoiDevice poiDevice) {
                laneOpened.countDown();
            }

            @Override
            public void onLaneClosed(final PoiDevice poiDevice) {
            }

            @Override
            public void deviceRemoved(final PoiDevice poiDevice) {
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /**
     * Waits up to 10 s for each event and drops any event of another type, so a test gets the
     * first matching event whatever came before it. A 10 s wait with nothing fails with the type's
     * name.
     */
    private <T extends PoiEvent> T nextEvent(final Class<T> type) throws InterruptedException {
        while (true) {
            final PoiEvent event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName(), event);
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
    }

    @Test
    public void laneOpensWithTheDeviceSettings() throws Exception {
        connect();
        driver.openLane();

        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));
        assertEquals(PoiDeviceState.OPEN, driver.getState());
        // Unit data from the device becomes the device's properties.
        assertEquals("12345678", driver.getUnderlyingDevice().getProperties().getSerialNumber());
    }

    @Test
    public void laneStaysClosedWithoutOnGuardEncryption() throws Exception {
        // Set before connect so the driver finds it while opening the lane.
        device.setConfig(91, 1, "1");
        connect();
        driver.openLane();

        final ErrorPoiEvent error = nextEvent(ErrorPoiEvent.class);
        assertEquals(3121, error.getErrorCode());
        assertEquals(1L, laneOpened.getCount());
        assertEquals(PoiDeviceState.CLOSED, driver.getState());
    }

    @Test
    public void deviceInfoAskedWhileTheLaneOpensLeavesItOpening() throws Exception {
        connect();
        driver.openLane();
        // Called straight after openLane, before the lane has finished opening.
        driver.readDeviceInfo();

        // The request is refused with an error event, yet opening goes on to the lane-opened
        // callback.
        assertEquals(8007, nextEvent(ErrorPoiEvent.class).getErrorCode());
        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void rbaLaneOpensWhenTheOnDemandModeIsNotSet() throws Exception {
        device.setVariable(100, "Retail Base");
        device.setConfig(7, 4, null);
        connect();
        driver.openLane();

        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));
        assertEquals("1", device.getConfig(7, 4));
    }

    @Test
    public void deviceConfigurationListsTheOnlyFileOfTheManifest() throws Exception {
        // A manifest record of five FS-separated fields. The expected JSON keeps only the first,
        // the file name, and the last, the checksum.
        device.putFile("manifestcrc.txt", "app.bin\u001c100\u001c010124\u001c1\u001cABCD".getBytes(StandardCharsets.US_ASCII));
        connect();
        driver.openLane();
        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));

        driver.getPoiDeviceFiles(new PoiDeviceFilesRequest(null));
        final PoiDeviceFilesData files = (PoiDeviceFilesData) nextEvent(RequestCompletePoiEvent.class).getData();
        final String json = files.getDeviceConfiguration().toJson();
        assertTrue(json, json.endsWith("\"files\":[{\"name\":\"app.bin\",\"checksum\":\"ABCD\"}]}}"));
    }

    @Test
    public void swipedCardFailingTheMod10CheckEndsThePayment() throws Exception {
        connect();
        driver.openLane();
        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));

        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal("12.34"))
                .setTransactionType(PaymentTransactionType.SALE).build());
        // This number differs from the valid one in chipCardIsReadUpToTheAuthorizationRequest only
        // in its last digit. 4761739001010010 has a Luhn sum of 40, while ending in 1 gives 41,
        // which is not a multiple of 10.
        device.swipe("4761739001010011^DOE/JANE^2512101", "4761739001010011=2512101");

        assertEquals(3127, nextEvent(ErrorPoiEvent.class).getErrorCode());
    }

    @Test
    public void presetTipIsTheExactPercentageOfTheBase() throws Exception {
        connect();
        driver.openLane();
        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));

        driver.promptForTip(new PromptForTipRequest(10, 15, 20, new BigDecimal("50.10"), null,
                SupportedDecimalFormat.PERIOD));
        while (device.getReceivedMessages().stream().noneMatch(message -> message.contains("TIPPRMPT"))) {
            Thread.sleep(20);
        }
        device.pressButton('2');

        final RequestCompletePoiEvent tip = nextEvent(RequestCompletePoiEvent.class);
        // 15 percent of 50.10 is 7.515, rounded up at the half cent to 7.52. The other presets
        // would give 5.01 and 10.02, so the key chose the second preset.
        assertEquals(new BigDecimal("7.52"), tip.getData());
    }

    @Test
    public void chipCardIsReadUpToTheAuthorizationRequest() throws Exception {
        connect();
        driver.openLane();
        assertTrue(laneOpened.await(10, TimeUnit.SECONDS));

        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal("12.34"))
                .setTransactionType(PaymentTransactionType.SALE).build());
        device.insertChip("4761739001010010=2512201", "A0000000031010");
        nextEvent(PaymentStartedEvent.class);
        driver.continuePayment(null);

        final PaymentData payment = nextEvent(AuthRequestEvent.class).getData();
        assertEquals("icc", payment.getCardData().entryMode());
        // Masking keeps the first six and the last four digits.
        assertEquals("476173******0010", payment.getCardData().maskedCardNumber());
        // compareTo ignores scale, which BigDecimal.equals would not, so both 12.34 and 12.340
        // pass.
        assertEquals(0, new BigDecimal("12.34").compareTo(payment.getTransactionAmount()));
        assertTrue(device.getReceivedMessages().contains("13.1234"));
    }
}
