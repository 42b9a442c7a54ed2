/*
 * Runs the RAM driver over an IP link to a RamTcpDevice on the loopback address. The tests cover a
 * swiped approval and chip declines both offline and after online approval. Under Robolectric they
 * also cover the USB filter and parsing of swiped-track replies. Driver events go into a queue
 * that next() drains in order, and openLane waits on a latch until the lane has opened before any
 * payment starts. The simulated device is closed after each test.
 */
package com.valrefen.ram

import android.app.Application
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.ram.usb.UsbRamDevice
import com.valrefen.ram.usb.UsbRamDeviceFilter
import com.valrefen.ram.card.RamCardHelper
import com.valrefen.poilib.PoiDeviceConnectionError
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.valrefen.logger.LogShim
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDevice
import com.valrefen.poilib.PoiDeviceCallbacks
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.ip.IpRamDevice
import com.valrefen.ram.ip.IpRamDeviceProperties
import com.valrefen.ramdevice.RamTcpDevice
import com.valrefen.ramdevice.SimulatedRamCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The RAM driver over its IP link against the simulated RAM device on 127.0.0.1, its USB device, and
 * the swiped tracks it reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RamDeviceDriverTest {
    /**
     * Its port is passed to IpRamDeviceProperties, and cards are presented through its device
     * field.
     */
    private val device = RamTcpDevice()
    /**
     * Filled by the listener attached in openLane; read by next() and by the error polling in the
     * decline tests.
     */
    private val events = LinkedBlockingQueue<PoiEvent>()
    /**
     * Counted down once by onLaneOpened; openLane waits on it for up to 15 seconds.
     */
    private val laneOpened = CountDownLatch(1)

    @After
    fun close() = device.close()

    private fun openLane(): PoiDeviceDriver {
        // The port is passed as text because IpRamDeviceProperties takes strings.
        val driver = IpRamDevice(IpRamDeviceProperties("127.0.0.1", device.port.toString()), LogShim(null)).deviceDriver
        driver.attachEventListener({ events.add(it) }, true)
        driver.setDeviceCallbacks(object : PoiDeviceCallbacks {
            override fun onLaneOpened(opened: PoiDevice) = laneOpened.countDown()
            override fun onLaneClosed(closed: PoiDevice) {}
            override fun deviceRemoved(removed: PoiDevice) {}
        })
        // The test continues only after onLaneOpened has fired. If that takes longer than 15
        // seconds, the assertion below fails.
        driver.openLane()
        assertTrue("lane opened", laneOpened.await(15, TimeUnit.SECONDS))
        return driver
    }

    /**
     * Waits up to 10 seconds for each event. Events of other types are skipped, but an
     * ErrorPoiEvent, or 10 seconds with no event, fails the test.
     */
    private fun <T : PoiEvent> next(type: Class<T>): T {
        while (true) {
            val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no ${type.simpleName}")
            if (type.isInstance(event)) return type.cast(event)
            if (event is ErrorPoiEvent) throw AssertionError("error ${event.errorCode}: ${event.message}")
        }
    }

    @Test
    fun ramUsbDeviceIsFoundByTheFilterAndGetsTheRamDriver() {
        // Robolectric's UsbManager; its shadow receives the simulated device below.
        val manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!
        fun endpoint(address: Int) = UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        // A CDC data interface with two bulk endpoints of 64 bytes: 0x81, with the direction bit
        // set, is IN and 0x02 is OUT.
        val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            .apply { setEndpoints(arrayOf(endpoint(0x81), endpoint(0x02))) }
        // One configuration holds the data interface, and the serial reader returns the same
        // serial the builder was given.
        val usb = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0B00, 0x0084, 0, 0, 0, "Simulated", "RAM", "1.0",
            arrayOf(UsbConfiguration(1, "RAM", 0, 0).apply { setInterfaces(arrayOf(data)) }), "SIM0000001",
            false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "SIM0000001" })
        // Registered with permission granted, so the filter can open the device.
        shadowOf(manager).addOrUpdateUsbDevice(usb, true)

        var found: PoiDevice? = null
        val filter = UsbRamDeviceFilter(RuntimeEnvironment.getApplication(), object : UsbEventCallbacks {
            override fun onDeviceConnected(device: PoiDevice) { found = device }
            override fun onDeviceFailure(deviceName: String?, reason: String?) {}
            override fun onDeviceReady() {}
        }, LogShim(null))
        // findDevice has already called onDeviceConnected by the time it returns CONNECTED, so
        // found is set for the checks below.
        assertEquals(UsbDeviceConnection.CONNECTED, filter.findDevice())

        assertEquals("RAM", found!!.properties.driver)
        assertTrue(found!!.deviceDriver is RamDeviceDriver)

        // Without permission openDevice gives no connection, and no driver is handed out.
        val noPermission = object : UsbManager(RuntimeEnvironment.getApplication(), null) {
            override fun openDevice(device: UsbDevice?): android.hardware.usb.UsbDeviceConnection? = null
        }
        // The same UsbDevice is used; only the manager has changed.
        assertThrows(PoiDeviceConnectionError::class.java) { UsbRamDevice(usb, noPermission).deviceDriver }
    }

    @Test
    fun swipedTrackStatusIsReadAheadOfItsLength() {
        // Track 1 as number, status 00 00, length 00 03, characters less 0x20; then with status 00 01.
        val tracks = RamCardHelper.getMsrRamTracks(ImmutableByteBuffer.create(Hex.decode("01" + "01" + "0000" + "0003" + "212223")))
        // The track decoded from this reply is read at index 1 of the result.
        assertEquals("ABC", tracks[1])
        // Changing only the status bytes to 00 01 makes parsing throw, even though the length and
        // characters are unchanged.
        assertThrows(PoiLibFailureException::class.java) {
            RamCardHelper.getMsrRamTracks(ImmutableByteBuffer.create(Hex.decode("01" + "01" + "0001" + "0003" + "212223")))
        }
        // The raw reply: status 01, length 00 03, characters.
        assertThrows(PoiLibFailureException::class.java) {
            // A raw reply whose leading status is 01 is rejected as well.
            RamCardHelper.getRawMsrRamTracks(ImmutableByteBuffer.create(Hex.decode("01" + "0003" + "212223" + "00" + "0001" + "01")))
        }
    }

    @Test
    fun swipedCardGoesToAuthorizationAndCompletesOnApproval() {
        val driver = openLane()
        // A 12.34 SALE starts before any card is shown, so the card is presented to a payment that
        // is already waiting.
        driver.beginPayment(PaymentOptions.builder()
            .setBaseAmount(BigDecimal("12.34")).setTransactionType(PaymentTransactionType.SALE).build())
        device.device.presentCard(SimulatedRamCard(SimulatedRamCard.Interface.SWIPE, "4111111111111111", "3012", "201", "DOE/JANE", null))

        // Card data arrives in PaymentStartedEvent; the expiry "3012" is the value given to the
        // simulated card.
        val card = next(PaymentStartedEvent::class.java).basicCardData
        assertEquals("3012", card.expiryDate())
        // continuePayment moves the payment on to an authorization request, which carries the
        // amount from beginPayment.
        driver.continuePayment(null)
        assertEquals(BigDecimal("12.34"), next(AuthRequestEvent::class.java).data.transactionAmount)

        // An online approval from the host ends the payment with PAYMENT_COMPLETE.
        driver.authorize(HostResponseData().apply { status = AuthorizationStatus.ONLINE_APPROVAL })
        assertEquals(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, next(RequestCompletePoiEvent::class.java).resultType)
    }

    @Test
    fun chipDeclinedOfflineEndsTheTransactionAsDeclined() {
        val driver = openLane()
        driver.beginPayment(PaymentOptions.builder()
            .setBaseAmount(BigDecimal("5.00")).setTransactionType(PaymentTransactionType.SALE).build())
        // The contact card is set to decline offline, so the test expects an error without first
        // waiting for an authorization request.
        device.device.presentCard(SimulatedRamCard(SimulatedRamCard.Interface.CONTACT, "4761739001010010", "3012", "201", "DOE/JANE", "A0000000031010").declinesOffline())

        assertEquals("icc", next(PaymentStartedEvent::class.java).basicCardData.entryMode())
        driver.continuePayment(null)
        // generateSequence stops at the first poll that returns null after 15 seconds. If no error
        // has arrived by then, first() throws and the test fails. Unlike next(), this skips every
        // other event.
        val error = generateSequence { events.poll(15, TimeUnit.SECONDS) }.filterIsInstance<ErrorPoiEvent>().first()
        // The same code 3126 is expected in the online-decline test below.
        assertEquals(3126, error.errorCode)
    }

    @Test
    fun chipDeclinedAfterOnlineApprovalEndsTheTransactionAsDeclined() {
        val driver = openLane()
        driver.beginPayment(PaymentOptions.builder()
            .setBaseAmount(BigDecimal("5.00")).setTransactionType(PaymentTransactionType.SALE).build())
        // This card declines only after the host has approved, so the flow goes through
        // authorization first.
        device.device.presentCard(SimulatedRamCard(SimulatedRamCard.Interface.CONTACT, "4761739001010010", "3012", "201", "DOE/JANE", "A0000000031010").declinesOnline())

        assertEquals("icc", next(PaymentStartedEvent::class.java).basicCardData.entryMode())
        driver.continuePayment(null)
        // authorize is called only after the driver has asked for it.
        next(AuthRequestEvent::class.java)
        driver.authorize(HostResponseData().apply { status = AuthorizationStatus.ONLINE_APPROVAL })
        val error = generateSequence { events.poll(15, TimeUnit.SECONDS) }.filterIsInstance<ErrorPoiEvent>().first()
        // A decline after online approval ends with the same error code as the offline decline.
        assertEquals(3126, error.errorCode)
    }
}
