/*
 * Builds a ReaderUsbDeviceAttachedViewModel around one fake connected reader on a single USB
 * connection, and reads the DirectPairUriState it holds once the main looper has run. The state
 * helper changes one input per case: the reader's model, the device its connection points at, or
 * the serials reported as paired. The waited list records each serial the view model asks to wait
 * for on USB, and its list is shared by every call to state within a test.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.app.Application
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** What a card reader plugged in over USB leads to: its direct-pair link, or nothing to pair. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderUsbDeviceAttachedViewModelTest {

    /**
     * The device the view model is told was attached; in the last test, a reader connected to a
     * device that differs only in its path gives Failed.
     */
    private val usbDevice = UsbDevice("/dev/bus/usb/001/002", 0x1234, 0x0001)
    private val waited = mutableListOf<String>()

    private fun state(
        model: ReaderModel = ReaderModel.DatecsV3,
        device: UsbDevice = usbDevice,
        paired: List<String> = emptyList(),
    ): DirectPairUriState {
        // One reader with serial S1 and address AA:BB, whose connection list holds a single USB
        // connection to the given device.
        val reader = ReaderWithConnection(
            ReaderInfo("S1", model, ReaderColor.White, "AA:BB"),
            MutableStateFlow(listOf<ReaderConnection>(ReaderConnection.Usb(device))),
        )
        val viewModel = ReaderUsbDeviceAttachedViewModel(
            readerInfoProvider = object : ConnectedReaderInfoProvider {
                override suspend fun getConnectedReaderInfoList() = listOf(reader)
            },
            usbDevice = usbDevice,
            getActiveTransaction = { null as Transaction? },
            hasActiveReader = { false },
            waitReaderConnectToUsb = { waited += it },
            getPairedReaders = {
                paired.map {
                    // Each paired entry carries one of the given serials and the same model as the
                    // connected reader.
                    CardReaderInfo(model, "Reader", ReaderColor.White, it, ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1", "1", "1"))
                }
            },
        )
        // Runs everything queued on the main looper, so the state read next reflects the view
        // model's finished lookup rather than its starting value.
        ShadowLooper.idleMainLooper()
        return viewModel.directPairUriState.value
    }

    @Test
    fun anUnpairedV3ReaderGivesItsDirectPairParameters() {
        // For an unpaired V3 the parameters come in a fixed order: pair type usb, the serial as
        // device, the colour expected as "0", model v3, then the Bluetooth address.
        val state = state() as DirectPairUriState.Successful
        assertEquals(
            listOf("pair-type" to "usb", "device" to "S1", "color" to "0", "model" to "v3", "bt-address" to "AA:BB"),
            state.queryParams,
        )
        // The view model asks once to wait for the found serial S1 to connect over USB.
        assertEquals(listOf("S1"), waited)
    }

    @Test
    fun aPairedReaderAnUnknownModelOrAnotherDeviceLeadNowhere() {
        // A reader whose serial is already paired gives AlreadyPaired, a DatecsV1 reader gives
        // Failed, and a reader connected to another device gives Failed.
        assertEquals(DirectPairUriState.AlreadyPaired, state(paired = listOf("S1")))
        assertEquals(DirectPairUriState.Failed, state(model = ReaderModel.DatecsV1))
        assertEquals(DirectPairUriState.Failed, state(device = UsbDevice("/dev/bus/usb/001/003", 0x1234, 0x0001)))
    }
}
