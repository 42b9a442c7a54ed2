/*
 * Decides once, at construction, whether the reader behind a USB device can be direct-paired, and
 * publishes the result as a state flow that starts at Fetching. A single coroutine runs several
 * checks in a fixed order, and any of them can end it early. It rejects a running transaction with
 * an active reader, finds the connected reader that owns this device, waits for it to connect, and
 * skips it if already paired. Otherwise it builds the pairing parameters.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class ReaderUsbDeviceAttachedViewModel(
    private val readerInfoProvider: ConnectedReaderInfoProvider,
    private val usbDevice: UsbDevice,
    private val getActiveTransaction: () -> Transaction?,
    private val hasActiveReader: suspend () -> Boolean,
    private val waitReaderConnectToUsb: suspend (serialNumber: String) -> Unit,
    private val getPairedReaders: suspend () -> List<CardReaderInfo>,
) : ViewModel() {
    /**
     * Written only by the coroutine in setUriInfoState; each run leaves one final state, and
     * Failed covers three different causes.
     */
    private val _directPairUriState =
        MutableStateFlow<DirectPairUriState>(DirectPairUriState.Fetching)

    val directPairUriState = _directPairUriState as StateFlow<DirectPairUriState>

    init {
        // Runs on creation, so observers of directPairUriState see Fetching until the checks
        // finish.
        setUriInfoState()
    }

    private fun setUriInfoState() {
        viewModelScope.launch {
            // Both conditions must hold to fail here; a transaction with no active reader
            // continues to pairing.
            if (getActiveTransaction() != null && hasActiveReader()) {
                _directPairUriState.value = DirectPairUriState.Failed // a transaction is in progress with an active reader
                return@launch
            }

            val readerIsAttached =
                readerInfoProvider
                    .getConnectedReaderInfoList()
                    .firstOrNull {
                        // Reads only the current connections snapshot, so a reader whose USB
                        // connection is not yet listed is reported as Failed.
                        it.connections.value.contains(ReaderConnection.Usb(usbDevice))
                    }

            if (readerIsAttached == null) {
                _directPairUriState.value = DirectPairUriState.Failed // attached reader not found, failed to retrieve serial number
                return@launch
            }

            // Suspends until the reader with this serial is connected over USB, before paired
            // readers are queried.
            waitReaderConnectToUsb(readerIsAttached.info.serialNumber)

            val pairedReader =
                getPairedReaders()
                    .firstOrNull {
                        // Matching is by serial number only, so a paired reader with the same
                        // serial counts as already paired.
                        it.serial == readerIsAttached.info.serialNumber
                    }
            if (pairedReader != null) {
                _directPairUriState.value =  DirectPairUriState.AlreadyPaired
                return@launch
            }

            val readerModel =
                when (readerIsAttached.info.readerModel) {
                    ReaderModel.DatecsV3 -> "v3"
                    ReaderModel.DatecsV2 -> "v2"
                    else -> null
                }

            if (readerModel == null) {
                _directPairUriState.value = DirectPairUriState.Failed // unknown datecs model, failed to retrieve reader model
                return@launch
            }

            // Unlike an unknown model, an unknown color does not fail; it is sent as "color" to
            // "-1".
            val readerColor =
                when (readerIsAttached.info.readerColor) {
                    ReaderColor.White -> 0
                    ReaderColor.Black -> 1
                    else -> -1
                }

            val list = mutableListOf<Pair<String, String>>(
                "pair-type" to "usb",
                "device" to readerIsAttached.info.serialNumber,
                "color" to "$readerColor",
                "model" to readerModel,
            )

            // The Bluetooth address is appended last and only when known, so the list holds four
            // or five entries.
            readerIsAttached.info.bluetoothAddress?.let { list.add("bt-address" to it) }

            _directPairUriState.value =
                DirectPairUriState.Successful(
                    list,
                    getActiveTransaction()
                )
        }
    }
}
