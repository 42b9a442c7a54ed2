package com.torlatro.sdk.feature.cardreader.readers.manager

import android.bluetooth.BluetoothAdapter
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.commons.thread.EventsLoop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Makes the [Reader] of a paired reader once it can be reached: its transport is the one the
 * transport repository has open (over USB or Bluetooth) for the reader's serial number. A reader
 * paired over Bluetooth is kept under its Bluetooth address, which the repository is asked to
 * connect while the reader is followed.
 */
internal class ReadersFactory(
    @Suppress("UNUSED_PARAMETER") datecsDeviceManager: DatecsReaderTouchV1Manager,
    private val bluetooth: Bluetooth,
    @Suppress("UNUSED_PARAMETER") userConfigState: State<UserConfig>,
    private val usbManager: UsbManager,
    @Suppress("UNUSED_PARAMETER") transactionsManager: TransactionsManager,
) {
    private val repository by lazy { ReaderTransportRepository.create(usbManager, bluetooth) }

    /**
     * The repository reads the merchant's reader features once, as it is made. They are set on the
     * background loop when the merchant signs in, before the readers are followed; making it on
     * that loop makes it after them.
     */
    private suspend fun transports() = withContext(EventsLoop.background.asDispatcher()) { repository }

    suspend fun connect(tag: String) {
        if (BluetoothAdapter.checkBluetoothAddress(tag)) transports().requestBluetoothConnection(tag)
    }

    suspend fun disconnect(tag: String) {
        if (BluetoothAdapter.checkBluetoothAddress(tag)) transports().cancelBluetoothConnection(tag)
    }

    /**
     * The open transport to the reader with [info]'s serial number. With multiple connections it
     * waits for the reader to connect; otherwise it is null while there is none.
     */
    suspend fun transport(info: CardReaderInfo): ReaderTransport? = if (transports().isMultiReaderConnectionEnabled) {
        transports().multiConnectionTransports.first { info.serial in it }[info.serial]?.transport
    } else {
        transports().getTransports().firstOrNull { it.readerWithConnection.info.serialNumber == info.serial }?.transport
    }

    /** The reader on [transport], waiting for its configuration; null for a model this build does not drive. */
    fun create(info: CardReaderInfo, transport: ReaderTransport, translations: Translations): Reader? = when (info.model) {
        ReaderModel.DatecsV3 -> DatecsReaderV3(info, null, transport, translations)
        ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> null
    }
}
