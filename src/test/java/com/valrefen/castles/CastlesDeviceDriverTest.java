/*
 * Drives the CastlesDevice driver under Robolectric against in-process fakes. The key store and
 * two system services are registered with ShadowServiceManager, and the card presented to the
 * TerminalEmvKernel singleton stands for the card in the reader. `setUp` builds the driver and
 * collects every PoiEvent it emits; tests call driver methods, then wait with `await`, which idles
 * the main looper between scans of that list. `tearDown` closes the lane and takes the card away,
 * so the singleton carries no card into the next test. The last test works the pin pad lock of
 * CTOS.CtKMS2Object by reflection.
 */
package com.valrefen.castles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.binder.aidl.IKMS2API;
import android.binder.aidl.ISystemAPI;
import android.binder.aidl.ISystemAPI2;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.valrefen.castles.config.CastlesConfigManager;
import com.valrefen.castles.io.CastlesFileManager;
import com.valrefen.logger.LogLevel;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.CardEncryptionMode;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiDeviceState;
import com.valrefen.poilib.RawCardData;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import ctos.device.TerminalEmvKernel;
import ctos.device.TerminalKeyStore;
import ctos.device.TerminalSystemService;
import ctos.device.TerminalSystemService2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastlesDeviceDriverTest {
    /**
     * The driver's threads write to this list while `await` iterates it; the copy-on-write list
     * keeps that iteration free of ConcurrentModificationException.
     */
    private final List<PoiEvent> events = new CopyOnWriteArrayList<>();
    private PoiDeviceDriver driver;

    /**
     * This logger drops every line.
     */
    private static final Logger LOGGER = new Logger(LogLevel.VERBOSE) {
        @Override
        protected void printLog(LogLevel level, String message) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Overwrites the static final Build.BRAND for this JVM before the driver is built.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Castles");
        // Each fake is registered by service name with its AIDL interface, so service lookups made
        // during the test get these objects.
        ShadowServiceManager.addBinderService(TerminalKeyStore.SERVICE_NAME, IKMS2API.class,
                new TerminalKeyStore().load(0xC001, 0x1B, 3).load(0xC001, 26, 3));
        ShadowServiceManager.addBinderService(TerminalSystemService.SERVICE_NAME, ISystemAPI.class,
                new TerminalSystemService("1234567890123456"));
        ShadowServiceManager.addBinderService(TerminalSystemService2.SERVICE_NAME, ISystemAPI2.class,
                new TerminalSystemService2());
        Application app = RuntimeEnvironment.getApplication();
        CastlesConfigManager configManager = new CastlesConfigManager(new CastlesFileManager(app, LOGGER), LOGGER);
        driver = new CastlesDevice(LOGGER, app, configManager).getDeviceDriver();
        driver.attachEventListener(events::add, true);
    }

    @After
    public void tearDown() throws Exception {
        driver.closeLane();
        TerminalEmvKernel.get().present(null);
    }

    private RequestCompletePoiEvent awaitComplete(RequestCompletePoiEvent.ResultType type) throws InterruptedException {
        return await(RequestCompletePoiEvent.class, event -> event.getResultType() == type);
    }

    /**
     * Runs up to 200 rounds of idling the main looper, scanning and sleeping 20 ms, which is about
     * four seconds. Each scan starts from the first event, so an event that arrived before the
     * call still matches and the earliest match wins. On timeout the error lists every event seen.
     */
    private <T extends PoiEvent> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (PoiEvent event : events) {
                if (type.isInstance(event) && match.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    private void openLane() throws Exception {
        driver.openLane();
        // Polls the state for up to about four seconds; the assertion message prints the events,
        // showing why the lane did not open.
        for (int i = 0; i < 200 && driver.getState() != PoiDeviceState.OPEN; i++) {
            Thread.sleep(20);
        }
        assertEquals(String.valueOf(events), PoiDeviceState.OPEN, driver.getState());
    }

    @Test
    public void openLaneThenSwipedCardIsRead() throws Exception {
        openLane();

        TerminalEmvKernel.Card card = new TerminalEmvKernel.Card(TerminalEmvKernel.Entry.SWIPE);
        card.pan = "4761739001010119";
        card.track1 = "%B4761739001010119^TEST/CARD^25122011000000000000?";
        card.track2 = ";4761739001010119=25122011000000000000?";
        TerminalEmvKernel.get().present(card);
        driver.cardRead(new CardReadOptions());

        RawCardData read = (RawCardData) awaitComplete(RequestCompletePoiEvent.ResultType.CARD_DATA).getData();
        // the card's BIN is on no whitelist, so only the masked tracks leave the device, enciphered
        assertEquals("476173******0119=2512201", read.getTrack2Data());
        assertEquals("swiped", read.getEntryMode());
        assertEquals(CardEncryptionMode.TDES, read.getEncryptionMode());
    }

    @Test
    public void insertedChipCardSaleIsApprovedByTheHost() throws Exception {
        openLane();
        insertVisaCreditChip();
        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal("12.50"))
                .setTransactionType(PaymentTransactionType.SALE).build());

        PaymentStartedEvent started = await(PaymentStartedEvent.class, event -> true);
        assertEquals("icc", started.getBasicCardData().entryMode());
        // the Visa credit AID is on no debit list
        assertEquals(PoiCardType.CREDIT, started.getBasicCardData().cardType());

        // With null, the payment continues at the amount it began with, 12.50, which the
        // AuthRequestEvent then carries.
        driver.continuePayment(null);
        assertEquals(new BigDecimal("12.50"), await(AuthRequestEvent.class, event -> true).getData().getTransactionAmount());
        HostResponseData approval = new HostResponseData();
        approval.setStatus(AuthorizationStatus.ONLINE_APPROVAL);
        // The listener is attached before `authorize`, so the APPROVED_REMOVE_CARD message cannot
        // go out before anything listens.
        CountDownLatch removeCard = new CountDownLatch(1);
        driver.attachProgressListener(message -> {
            if (message == PoiDeviceProgressMessage.APPROVED_REMOVE_CARD) removeCard.countDown();
        });
        driver.authorize(approval);
        // the chip approves the host's answer, and the sale completes once the card is taken out
        assertTrue(String.valueOf(events), removeCard.await(5, TimeUnit.SECONDS));
        TerminalEmvKernel.get().present(null);
        awaitComplete(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE);
    }

    @Test
    public void swipeWithATooShortTrackOneIsABadSwipe() throws Exception {
        openLane();

        TerminalEmvKernel.Card card = new TerminalEmvKernel.Card(TerminalEmvKernel.Entry.SWIPE);
        card.pan = "4761739001010119";
        // track 1 only, and nothing but the expiry after the name
        card.track1 = "%B4761739001010119^TEST/CARD^2512?";
        TerminalEmvKernel.get().present(card);
        driver.cardRead(new CardReadOptions());

        // reported as a bad swipe, and the read goes on
        await(InformationalPoiEvent.class, event -> event.getMessage().startsWith("MSR track 1 data is too short"));
    }

    @Test
    public void chipSaleContinuedWithANewAmountGoesThroughDccWithThatAmount() throws Exception {
        openLane();
        insertVisaCreditChip();
        driver.beginPayment(PaymentOptions.builder().setBaseAmount(new BigDecimal("12.50")).attemptDcc(true)
                .setTransactionType(PaymentTransactionType.SALE).build());
        await(PaymentStartedEvent.class, event -> true);

        driver.continuePayment(new ModifiedPaymentData(new BigDecimal("10.00")));
        // The rates lookup uses the continued 10.00, not the 12.50 the payment began with. The
        // proxy passed to `promptDcc` next answers false to isSupported and null to every other
        // method.
        assertEquals(new BigDecimal("10.00"), await(DccRatesLookupEvent.class, event -> true).getAmount());
        // the card's currency is not offered
        driver.promptDcc((DccRatesData) Proxy.newProxyInstance(DccRatesData.class.getClassLoader(),
                new Class<?>[] {DccRatesData.class}, (proxy, method, args) -> method.getName().equals("isSupported") ? false : null));

        // the chip is asked for the amount the host is asked for
        AuthRequestEvent auth = await(AuthRequestEvent.class, event -> true);
        assertEquals(new BigDecimal("10.00"), auth.getData().getTransactionAmount());
        // Tag 0x9F02 holds the amount as twelve BCD digits in minor units: 10.00 is 1000, hence
        // "000000001000".
        assertArrayEquals(TerminalEmvKernel.hex("000000001000"), auth.getData().getTagMap().get(0x9F02).getValue());
    }

    @Test
    public void aSecondPinEntryWaitsUntilTheFirstHasReleasedThePinPad() throws Exception {
        // The class is loaded by name, and its static lock methods are called through
        // ReflectionHelpers.
        Class<?> kms2 = Class.forName("CTOS.CtKMS2Object");
        // the first PIN entry has just got past the wait for the free pin pad
        ReflectionHelpers.callStaticMethod(kms2, "pinpadLocker");
        CountDownLatch second = new CountDownLatch(1);
        // The second caller runs on its own thread and counts the latch down only once its
        // pinpadLocker call returns.
        new Thread(() -> {
            ReflectionHelpers.callStaticMethod(kms2, "pinpadLocker");
            second.countDown();
        }).start();

        assertFalse(second.await(300, TimeUnit.MILLISECONDS));
        // One unlock lets the second caller through; the final unlock releases that caller's hold,
        // so the lock is free again for later tests.
        ReflectionHelpers.callStaticMethod(kms2, "pinpadUnlocker");
        assertTrue(second.await(5, TimeUnit.SECONDS));
        ReflectionHelpers.callStaticMethod(kms2, "pinpadUnlocker");
    }

    /** Inserts a Visa credit chip card and gives the driver the POS's activity. */
    private void insertVisaCreditChip() {
        // A chip card with the application A0000000031010 and the expiry tag 0x5F24.
        TerminalEmvKernel.Card card = new TerminalEmvKernel.Card(TerminalEmvKernel.Entry.INSERT)
                .application("A0000000031010", "VISA CREDIT")
                .tag(0x5F24, TerminalEmvKernel.hex("251231"))
                // the kernel's track 2 (PAN and expiry, BCD) and its masked text
                .tag(0xDF33, TerminalEmvKernel.hex("0847617390010101190002" + "2512"))
                .tag(0xDF32, "476173******0119=2512201".getBytes());
        TerminalEmvKernel.get().present(card);
        // the payment screens (PIN, AID and account choice) need the POS's activity
        ((CastlesDeviceDriver) driver).registerActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }
}
