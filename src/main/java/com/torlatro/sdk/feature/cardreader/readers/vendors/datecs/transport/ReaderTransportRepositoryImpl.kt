/*
 * Keeps the card reader transports that callers can use and returns them from getTransports in one
 * of two modes. With multi-reader connection enabled, transports are derived from the
 * reader-writer repository's connections flow: one per key, reused while the key stays and closed
 * when it goes. Otherwise a serial-number map is refreshed on each call under a mutex. Stale
 * entries are dropped first, then attached supported USB and dock devices are probed for device
 * info and kept if the feature flags allow their model. Background coroutines remove transports
 * that report a disconnect and close USB devices when the USB feature flag turns off, while
 * Bluetooth requests and disconnects are forwarded to the injected repositories.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toReaderColor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.multi.MultiReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.TransportReaderWriterRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth.BluetoothConnectionRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability.bluetooth.BluetoothConnectionRequestsRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.DockReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.UsbReaderTransport
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ReaderTransportRepositoryImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbFeatureManager: UsbFeatureManager,
    private val usbManager: UsbManager,
    private val usbReaderTransportFactory: UsbReaderTransport.Factory,
    private val dockReaderTransportFactory: DockReaderTransport.Factory,
    private val multiReaderTransportFactory: MultiReaderTransport.Factory?,
    private val transportReaderWriterRepository: TransportReaderWriterRepository?,
    private val bluetoothConnectionRequestsRepository: BluetoothConnectionRequestsRepository?,
    override val isMultiReaderConnectionEnabled: Boolean,
) : ReaderTransportRepository, CoroutineScope {

    /**
     * Every coroutine started here runs on ioDispatcher under this single Job: the feature-flag
     * watcher, each disconnect watcher and the stateIn sharing.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    private val logger = Log["ReaderTransportRepository"]
    /**
     * Guards transports: getTransports, the disconnect watchers and the feature-flag watcher all
     * take it before touching the map.
     */
    private val mutex = Mutex()

    /**
     * Each emitted connections map is folded against the previous result. With existing {A, B} and
     * new {B, C}, A's transport is closed, B keeps its transport with the new reader value, and C
     * gets factory.create("C"). Sharing starts lazily on the first collector with an empty map as
     * the initial value.
     */
    override val multiConnectionTransports: StateFlow<Map<String, TransportWithReaderInfo>> = transportReaderWriterRepository?.connections
        ?.runningFold(emptyMap<String, TransportWithReaderInfo>()) { existing, new ->

            existing.filterKeys { it !in new }.values.forEach {
                // Closes transports whose key is missing from the new map; the old map is not used
                // again after this fold step.
                it.transport.close()
            }

            // Without a multi-reader factory every emission becomes an empty map, even though the
            // departed transports above were still closed.
            multiReaderTransportFactory?.let { factory ->
                new.mapValues { (key, value) ->
                    TransportWithReaderInfo(
                        transport = existing[key]?.transport ?: factory.create(key),
                        readerWithConnection = value,
                    )
                }
            } ?: emptyMap()

        }?.stateIn(this, SharingStarted.Lazily, emptyMap())
        ?: MutableStateFlow(emptyMap())

    /**
     * Used only when multi-reader connection is disabled; a serial number maps to at most one
     * transport, and a later add for the same serial overwrites the entry.
     */
    private val transports: MutableMap<SerialNumber, TransportWithReaderInfo> =
        mutableMapOf()

    init {
        // Starts the flag watcher at construction, so it is active before the first getTransports
        // call.
        closeUsbTransportsOnFeatureDisabled()
    }

    private suspend fun addNewUsbTransports() {
        // Only USB and dock connections of tracked transports are collected. An attached device in
        // this set is not given a second transport.
        val alreadyConnectedUsbDevices = transports.asSequence()
            .flatMap {
                it.value.readerWithConnection.connections.value
            }
            .mapNotNull {
                when (it) {
                    is ReaderConnection.Usb -> it.usbDevice
                    is ReaderConnection.Dock -> it.usbDevice
                    else -> null
                }
            }
            .toSet()

        // Keeps only supported devices that no tracked transport already holds, so repeated
        // refreshes do not reopen a device.
        usbManager.getAttachedDevices()
            .filter { it.toSupportedUsbDevice() in SUPPORTED_USB_DEVICES }
            .filter { it !in alreadyConnectedUsbDevices }
            .forEach { usbDevice ->
                val transport = if (usbDevice.isDock()) {
                    // Dock devices need the dock flag; any other device needs either USB flag, and
                    // with no matching flag the device is skipped without creating a transport.
                    if (usbFeatureManager.dockTransportFeature.value) {
                        dockReaderTransportFactory.create(usbDevice)
                    } else null
                } else if (usbFeatureManager.usbTransportFeature.value || usbFeatureManager.usbTransportFeatureV2.value) {
                    usbReaderTransportFactory.create(usbDevice)
                } else null
                if (transport == null) {
                    logger.d("Cannot create transport for usb device because flag is off. Device: $usbDevice")
                    return@forEach
                }
                // Probes the device; the resulting reader carries exactly one connection, Dock or
                // Usb, matching the kind of device.
                val readerInfo = transport.getReaderInfo { serialNumber, model, color, bluetoothAddress ->
                    ReaderWithConnection(
                        info = ReaderInfo(
                            serialNumber = serialNumber,
                            readerModel = model,
                            readerColor = color,
                            bluetoothAddress = bluetoothAddress,
                        ),
                        connections = MutableStateFlow(
                            listOf(
                                if (usbDevice.isDock()) {
                                    ReaderConnection.Dock(usbDevice)
                                } else {
                                    ReaderConnection.Usb(usbDevice)
                                }
                            )
                        )
                    )
                }
                // Accepted only if the model fits an enabled flag: with just the V2 flag on, a
                // DatecsV2 reader is kept but a DatecsV3 reader is refused, and its transport is
                // closed.
                if (
                    readerInfo != null &&
                    (
                            (
                                    usbFeatureManager.usbTransportFeature.value &&
                                            readerInfo.info.readerModel in SUPPORTED_READER_MODELS_WIRED
                                    ) ||
                                    (
                                            usbFeatureManager.usbTransportFeatureV2.value &&
                                                    readerInfo.info.readerModel == ReaderModel.DatecsV2
                                            )
                             )
                ) {
                    addTransport(readerInfo, transport)
                } else {
                    logger.e("Cannot fetch reader info for usb device: $usbDevice")
                    transport.close()
                }
            }
    }

    /**
     * Registers the transport under its serial number and starts a watcher that removes it on
     * disconnect; callers hold the mutex.
     */
    private fun addTransport(readerInfo: ReaderWithConnection, transport: ReaderTransport) {
        logger.d("Adding transport. Device: $readerInfo")
        transports[readerInfo.info.serialNumber] = TransportWithReaderInfo(
            transport = transport,
            readerWithConnection = readerInfo,
        )
        deleteTransportOnDisconnect(readerInfo, transport)
    }

    /**
     * Reacts only to false values; it closes the USB devices of Usb connections but leaves Dock
     * connections and map entries alone.
     */
    private fun closeUsbTransportsOnFeatureDisabled() {
        usbFeatureManager.usbTransportFeature
            .filter { !it }
            .onEach { _ ->
                mutex.withLock {
                    transports.values
                        .flatMap {
                            it.readerWithConnection.connections.value
                        }
                        .filterIsInstance<ReaderConnection.Usb>()
                        .forEach {
                            usbManager.close(it.usbDevice)
                        }
                }
            }
            .launchIn(this)
    }

    /**
     * filterValues builds a separate map first, so the removals in deleteTransport do not modify
     * the map being iterated.
     */
    private suspend fun deleteStaleTransports() = transports
        .filterValues { !it.transport.connectedState.value }
        .forEach { (serialNumber, _) -> deleteTransport(serialNumber) }

    private suspend fun deleteTransport(serialNumber: SerialNumber) {
        logger.d("Deleting transport. Serial number: $serialNumber")

        transports.remove(serialNumber)?.transport?.close()
        // The 3000 ms pause runs while the caller holds the mutex, so deleting two transports in
        // one refresh adds about six seconds to getTransports.
        delay(3000)
    }

    /**
     * If the transport is already disconnected, first returns at once. If refresh already removed
     * the entry, remove yields null and nothing is closed, but the pause still applies.
     */
    private fun deleteTransportOnDisconnect(readerWithConnection: ReaderWithConnection, transport: ReaderTransport) = launch {
        transport.connectedState.first { !it }
        logger.d("Transport for reader ${readerWithConnection.info.serialNumber} is disconnected")
        mutex.withLock {
            deleteTransport(readerWithConnection.info.serialNumber)
        }
    }

    /**
     * Sends command 0x99 with mode 0x0101 and a fixed four-byte parameter, waiting at most 3000
     * ms. A timeout, any non-successful Send, unparsable info, a missing serial number or an
     * unknown model all return null, while color and Bluetooth address are passed to create as
     * read.
     */
    private suspend fun ReaderTransport.getReaderInfo(create: (SerialNumber, ReaderModel, ReaderColor, BluetoothAddress?) -> ReaderWithConnection): ReaderWithConnection? {
        val parameter = ubyteArrayOf(0xC3U, 0xC2U, 0xCCU, 0xD3U).toByteArray()
        val info = withTimeoutOrNull(3000) {
            (
                send(
                    CommandBuilder(
                        command = 0x99.toShort(),
                        mode = 0x0101,
                    )
                        .data(parameter)
                        .build()
                ) as? Send.Successful
            )?.response
                ?.toDeviceInfo()
        }
        val serialNumber = if (info == null) {
            logger.e("Cannot fetch device info")
            return null
        } else {
            info.serial ?: run {
                logger.e("Cannot read serial number")
                return null
            }
        }
        val readerModel = info.hardwareModel?.toReaderModel() ?: run {
            logger.e("Cannot parse reader model: ${info.hardwareModel}")
            return null
        }
        return create(
            serialNumber,
            readerModel,
            info.readerColor.toReaderColor(),
            info.bluetoothAddress
        )
    }

    /**
     * Only the two exact strings below are recognized; any other hardware model makes
     * getReaderInfo return null, so the device is refused.
     */
    private fun String.toReaderModel() = when {
        this == "zalsaVel Card Reader Two" -> ReaderModel.DatecsV2
        this == "zalsaVel Card Reader Three" -> ReaderModel.DatecsV3
        else -> null
    }

    private suspend fun refreshTransports() {
        // NonCancellable lets the stale cleanup and the USB scan finish together even if the
        // calling coroutine is cancelled midway; the cancellation is seen only after this block.
        withContext(NonCancellable) {
            // drop transports that are no longer connected
            deleteStaleTransports()
            // ask usbmanager if there is any new devices
            addNewUsbTransports()
        }
    }

    override suspend fun requestBluetoothConnection(address: BluetoothAddress) {
        // With no Bluetooth requests repository the request is silently dropped; the same holds
        // for cancelBluetoothConnection below.
        bluetoothConnectionRequestsRepository?.requests?.send(BluetoothConnectionRequest.Add(address))
    }

    override suspend fun cancelBluetoothConnection(address: BluetoothAddress) {
        bluetoothConnectionRequestsRepository?.requests?.send(BluetoothConnectionRequest.Cancel(address))
    }

    override suspend fun disconnect(serialNumber: SerialNumber) {
        // Without a reader-writer repository this does nothing; entries in transports are removed
        // only by their disconnect watchers or by refresh.
        transportReaderWriterRepository?.disconnect(serialNumber)
    }

    override suspend fun getConnectedReaderInfoList(): List<ReaderWithConnection> = getTransports().map { it.readerWithConnection }

    /**
     * Multi-reader mode returns the current state flow value without locking or refreshing;
     * otherwise calls are serialized by the mutex, and each one refreshes before returning a copy
     * of the map's values.
     */
    override suspend fun getTransports(): List<TransportWithReaderInfo> = withContext(ioDispatcher) {
        if (isMultiReaderConnectionEnabled) {
            return@withContext multiConnectionTransports.value.values.toList()
        }
        mutex.withLock {
            refreshTransports()
            transports.values.toList()
        }
    }
}
