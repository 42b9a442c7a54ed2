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
import com.valrefen.upp.ip.UppIpDevice;
import com.valrefen.upp.ip.UppIpDeviceProperties;
import com.valrefen.uppdevice.UppDeviceStandIn;

import org.junit.After;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The UPP driver against the device stand-in, over the IP connection the program uses.
 */
public class UppDeviceDriverTest {
    private final UppDeviceStandIn device = new UppDeviceStandIn();
    private final LinkedBlockingQueue<PoiEvent> events = new LinkedBlockingQueue<>();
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
        device.setConfig(91, 1, "1");
        connect();
        driver.openLane();

        final ErrorPoiEvent error = nextEvent(ErrorPoiEvent.class);
        assertEquals(3121, error.getErrorCode());
        assertEquals(1L, laneOpened.getCount());
        assertEquals(PoiDeviceState.CLOSED, driver.getState());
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
        assertEquals("476173******0010", payment.getCardData().maskedCardNumber());
        assertEquals(0, new BigDecimal("12.34").compareTo(payment.getTransactionAmount()));
        assertTrue(device.getReceivedMessages().contains("13.1234"));
    }
}
