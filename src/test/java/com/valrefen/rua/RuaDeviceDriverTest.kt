/*
 * Runs the RUA driver end to end against the simulated MOBY5500 reader. UsbRuaDeviceFilter finds
 * the device, its driver opens a lane, and each payment goes from card presentation to an
 * authorization request and then to completion. Driver events go into a queue read by next(), and
 * opening a lane waits on a latch. Other tests cover a search that ends later on another thread, a
 * reader set up without contactless, and the timeout when no card is shown.
 */
package com.valrefen.rua

import android.app.Application
import android.content.Context
import com.roam.roamreaderunifiedapi.RoamReaderUnifiedAPI
import com.roam.roamreaderunifiedapi.SimulatedCard
import com.roam.roamreaderunifiedapi.SimulatedReader
import com.roam.roamreaderunifiedapi.callback.SearchListener
import com.roam.roamreaderunifiedapi.constants.CommunicationType
import com.roam.roamreaderunifiedapi.constants.DeviceType
import com.valrefen.logger.LogShim
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.rua.data.RuaConfiguredReader
import com.valrefen.rua.usb.UsbRuaDeviceFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The RUA driver as ValreFen reaches it (USB filter, device, driver) against the simulated reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RuaDeviceDriverTest {
    private val events = LinkedBlockingQueue<PoiEvent>()
    private val laneOpened = CountDownLatch(1)
    /**
     * Cards are presented and removed, and the card wait is set, through this reader object.
     */
    private val reader = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.MOBY5500) as SimulatedReader

    /**
     * findDevice must return CONNECTED after already calling onDeviceConnected; otherwise device
     * stays null and the !! below throws.
     */
    private fun openLane(config: RuaConfig = RuaConfig(DeviceType.MOBY5500)): PoiDeviceDriver {
        var device: PoiDevice? = null
        val filter = UsbRuaDeviceFilter(RuntimeEnvironment.getApplication(), config,
            object : UsbEventCallbacks {
                override fun onDeviceConnected(connected: PoiDevice) { device = connected }
                override fun onDeviceFailure(deviceName: String?, reason: String?) {}
                override fun onDeviceReady() {}
            }, LogShim(null))
        assertEquals(UsbDeviceConnection.CONNECTED, filter.findDevice())

        val driver = device!!.deviceDriver
        driver.attachEventListener({ events.add(it) }, true)
        driver.setDeviceCallbacks(object : PoiDeviceCallbacks {
            override fun onLaneOpened(opened: PoiDevice) = laneOpened.countDown()
            override fun onLaneClosed(closed: PoiDevice) {}
            override fun deviceRemoved(removed: PoiDevice) {}
        })
        driver.openLane()
        assertTrue("lane opened", laneOpened.await(10, TimeUnit.SECONDS))
        return driver
    }

    /**
     * Every payment in these tests is a 12.34 SALE.
     */
    private fun pay(driver: PoiDeviceDriver) = driver.beginPayment(PaymentOptions.builder()
        .setBaseAmount(BigDecimal("12.34")).setTransactionType(PaymentTransactionType.SALE).build())

    /**
     * Waits up to 10 seconds for each event, skips events of other types, and fails on an
     * ErrorPoiEvent or when nothing arrives.
     */
    private fun <T : PoiEvent> next(type: Class<T>): T {
        while (true) {
            val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${type.simpleName}")
            if (type.isInstance(event)) return type.cast(event)
            if (event is ErrorPoiEvent) throw AssertionError("error ${event.errorCode}: ${event.message}")
        }
    }

    @Test
    fun swipedCardGoesToAuthorizationAndCompletesOnApproval() {
        val driver = openLane()
        pay(driver)
        reader.presentCard(SimulatedCard(SimulatedCard.Interface.SWIPE, "4111111111111111", "3012", "201", "DOE/JANE"))

        val card = next(PaymentStartedEvent::class.java).basicCardData
        // A swiped card reports the entry mode "swiped".
        assertEquals("swiped", card.entryMode())
        assertEquals("3012", card.expiryDate())

        driver.continuePayment(null)
        val auth = next(AuthRequestEvent::class.java)
        assertEquals(BigDecimal("12.34"), auth.data.transactionAmount)

        driver.authorize(HostResponseData().apply { status = AuthorizationStatus.ONLINE_APPROVAL })
        assertEquals(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, next(RequestCompletePoiEvent::class.java).resultType)
    }

    @Test
    fun chipCardIsAuthorizedOnlineAndTheCardFollowsTheIssuer() {
        val driver = openLane()
        pay(driver)
        reader.presentCard(SimulatedCard(SimulatedCard.Interface.CONTACT, "5413330089010434", "3012", "201", "DOE/JANE", "A0000000041010"))

        assertEquals("icc", next(PaymentStartedEvent::class.java).basicCardData.entryMode())
        driver.continuePayment(null)
        val auth = next(AuthRequestEvent::class.java)
        // The AID given to the simulated card appears as tag 4F in the authorization request.
        assertEquals("A0000000041010", com.valrefen.poilib.util.Hex.encode(auth.data.tagMap[0x4F]!!.value))

        val removeCard = CountDownLatch(1)
        // The card is removed only after the driver asks for it. Completion is expected only after
        // that removal.
        driver.attachProgressListener { if (it == PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED) removeCard.countDown() }
        driver.authorize(HostResponseData().apply { status = AuthorizationStatus.ONLINE_APPROVAL })
        assertTrue("asked to remove the card", removeCard.await(10, TimeUnit.SECONDS))
        reader.removeCard()
        assertEquals(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, next(RequestCompletePoiEvent::class.java).resultType)
    }

    @Test
    fun usbSearchThatEndsLaterIsAttemptedOnTheMainThreadAndWaitedForElsewhere() {
        // Like the SDK's, this reader's search ends on its own thread, after the call has returned.
        val config = RuaConfig(DeviceType.MOBY5500)
        // Reflection replaces the private ruaDeviceManager in the config with a reader whose
        // search runs the normal search on a new thread after 200 ms.
        RuaConfig::class.java.getDeclaredField("ruaDeviceManager").apply { isAccessible = true }
            .set(config, object : SimulatedReader(DeviceType.MOBY5500) {
                override fun searchDevices(context: Context, includeBonded: Boolean, timeoutMillis: Long, minimumRssi: Short,
                                           maximumRssi: Short, communicationTypes: List<CommunicationType>, listener: SearchListener) {
                    Thread {
                        Thread.sleep(200)
                        super.searchDevices(context, includeBonded, timeoutMillis, minimumRssi, maximumRssi, communicationTypes, listener)
                    }.start()
                }
            })
        val connected = LinkedBlockingQueue<PoiDevice>()
        val filter = UsbRuaDeviceFilter(RuntimeEnvironment.getApplication(), config,
            object : UsbEventCallbacks {
                override fun onDeviceConnected(device: PoiDevice) { connected.add(device) }
                override fun onDeviceFailure(deviceName: String?, reason: String?) {}
                override fun onDeviceReady() {}
            }, LogShim(null))

        // The search has not ended when findDevice returns, so the first call reports ATTEMPTED.
        // The device is delivered to onDeviceConnected once the search ends.
        assertEquals(UsbDeviceConnection.ATTEMPTED, filter.findDevice())
        assertTrue("connected after the search", connected.poll(10, TimeUnit.SECONDS) != null)
        val other = Executors.newSingleThreadExecutor()
        // Called from a thread other than the test's, findDevice reports CONNECTED within 10
        // seconds.
        assertEquals(UsbDeviceConnection.CONNECTED, other.submit<UsbDeviceConnection> { filter.findDevice() }.get(10, TimeUnit.SECONDS))
        other.shutdown()
    }

    @Test
    fun laneOpensOnAReaderWithoutContactless() {
        // Contactless is left out of the configured readers; the test passes if openLane sees the
        // lane open.
        openLane(RuaConfig(DeviceType.MOBY5500, EnumSet.of(RuaConfiguredReader.CONTACT, RuaConfiguredReader.SWIPE)))
    }

    @Test
    fun readerTimeoutWithoutCardIsReportedAsTimeout() {
        val driver = openLane()
        // A 200 ms card wait makes the reader time out soon after the payment starts with no card.
        reader.setCardWaitMillis(200)
        pay(driver)
        val error = generateSequence { events.poll(10, TimeUnit.SECONDS) }.filterIsInstance<ErrorPoiEvent>().first()
        // Set back to 30000 ms before the assertion, so the wait is restored whatever code
        // arrived.
        reader.setCardWaitMillis(30000)
        // When no card is shown before the wait ends, the error code is 3128.
        assertEquals(3128, error.errorCode)
    }
}
