/*
 * Manages connections to USB devices, opening one per device on demand and caching it in a map
 * guarded by a mutex. connectInternal finds the attached device, picks the first interface with
 * both an IN and an OUT endpoint, claims it, and wraps it through the factory. read and write
 * connect on demand and then use the cached connection. A collector started at construction closes
 * a device's connection when the wrapper reports it detached. Connect and close both emit an event
 * and republish connectedDevices inside the same locked section.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.connection.ReadWriteEndpoints
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnection
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactory
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class UsbManagerImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbManagerWrapper: UsbManagerWrapper,
    private val deviceConnectionFactory: UsbDeviceConnectionFactory,
) : CoroutineScope, UsbManager {

    /**
     * Own Job on the IO dispatcher; the detachment collector started in init runs under it.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    /**
     * receiveAsFlow over a channel means each attachment is received by only one collector, even
     * if several collect this flow.
     */
    override val deviceAttachments: Flow<UsbDevice> = usbManagerWrapper.deviceAttachments.receiveAsFlow().map { it.toUsbDevice() }
    override val deviceConnectionEvents = MutableSharedFlow<DeviceConnectionEvent>()
    /**
     * Replaced with a fresh copy of the map's keys after every change, so collectors see a new
     * value.
     */
    override val connectedDevices = MutableStateFlow(setOf<UsbDevice>())

    private val logger = Log.get("UsbManager")
    private val mutex = Mutex()
    /**
     * Read and changed only inside mutex.withLock, in connectInternal and close.
     */
    private val deviceConnections = mutableMapOf<UsbDevice, UsbDeviceConnection>()

    init {
        // Runs after the field initializers above, because the collector uses logger and, through
        // close, mutex and deviceConnections.
        disconnectOnDetach()
    }

    /**
     * Repeat calls for a cached device return the same connection without touching the hardware.
     * Devices are matched by comparing their converted UsbDevice values.
     */
    private suspend fun connectInternal(usbDevice: UsbDevice): UsbDeviceConnection? = mutex.withLock {
        val existingConnection = deviceConnections[usbDevice]
        if (existingConnection != null) {
            return@withLock existingConnection
        }

        val device = usbManagerWrapper.getAttachedDevices().firstOrNull { it.toUsbDevice() == usbDevice }
        if (device == null) {
            logger.e("Cannot find device: $usbDevice. Maybe disconnected?")
            return@withLock null
        }

        // First interface that has both an IN and an OUT endpoint
        val iface = device.interfaces.asSequence().map {
                // The sequence is lazy, so interfaces after the first one with both directions are
                // never examined.
                iface -> iface to iface.endpoints
        }.mapNotNull { (usbInterface, endPoints) ->
            val usbEndPointIn = endPoints.firstOrNull { ep -> ep.direction == DataDirection.IN }
            val usbEndPointOut = endPoints.firstOrNull { ep -> ep.direction == DataDirection.OUT }
            if (usbEndPointIn == null || usbEndPointOut == null) {
                null
            } else {
                usbInterface to ReadWriteEndpoints(usbInterface, usbEndPointIn, usbEndPointOut)
            }
        }.firstOrNull()

        if (iface == null) {
            logger.e("Couldn't find any interface with read and write endpoints. Device: $usbDevice")
            return@withLock null
        }
        val (usbInterface, rw) = iface

        val connection = usbManagerWrapper.openDevice(device)
        if (connection == null) {
            logger.e("Cannot connect to device: $usbDevice")
            return@withLock null
        }
        connection.claimInterface(usbInterface)

        // If the factory returns null, nothing is cached and no Connected event is emitted.
        val usbDeviceConnection: UsbDeviceConnection = deviceConnectionFactory.create(
            usbDevice, connection, rw
        ) ?: return@withLock null

        deviceConnections[usbDevice] = usbDeviceConnection
        // With no replay or buffer, emit suspends until every current subscriber takes the event,
        // and the lock stays held meanwhile.
        deviceConnectionEvents.emit(DeviceConnectionEvent.Connected(usbDevice))
        connectedDevices.value = deviceConnections.keys.toSet()
        logger.d("Connection is created for device: $usbDevice")

        usbDeviceConnection
    }

    private fun disconnectOnDetach() {
        usbManagerWrapper.deviceDetachments.receiveAsFlow().map { it.toUsbDevice() }.onEach {
            logger.d("Usb device: $it is detached, disconnecting")
            close(it)
        }.launchIn(this)
    }

    override suspend fun close(usbDevice: UsbDevice): Unit = mutex.withLock {
        // Closing a device with no cached connection does nothing and emits no event, so repeated
        // detach notifications are harmless.
        val usbDeviceConnection = deviceConnections.remove(usbDevice) ?: return@withLock
        usbDeviceConnection.close()

        logger.d("Connection is closed for device: $usbDevice")
        deviceConnectionEvents.emit(DeviceConnectionEvent.Disconnected(usbDevice))
        connectedDevices.value = deviceConnections.keys.toSet()
    }

    override suspend fun connect(usbDevice: UsbDevice): Boolean = withContext(ioDispatcher) {
        // True both for a new connection and for one already cached.
        connectInternal(usbDevice) != null
    }

    override val deviceAttachmentEvents: SharedFlow<DeviceAttachmentEvent>
        get() = usbManagerWrapper.deviceAttachmentEvents

    override fun getAttachedDevices(hasPermission: Boolean): List<UsbDevice> {
        // Cached attachment events are flushed before the device list is read.
        usbManagerWrapper.flushCachedDeviceAttachmentEvents()
        // With hasPermission false, every attached device is returned; with true, only those the
        // wrapper reports permission for.
        return usbManagerWrapper.getAttachedDevices().filter {
            if (hasPermission) {
                usbManagerWrapper.hasPermission(it)
            } else {
                true
            }
        }.map { it.toUsbDevice() }
    }

    override suspend fun read(usbDevice: UsbDevice): ByteArray? = withContext(ioDispatcher) {
        // Suspends until the connection's data channel yields the next chunk; a closed channel
        // gives null instead of an exception.
        val connection = connectInternal(usbDevice) ?: return@withContext null
        try {
            connection.dataChannel.receive()
        } catch (ex: ClosedReceiveChannelException) {
            null
        }
    }

    override suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean = withContext(ioDispatcher) {
        val connection = connectInternal(usbDevice) ?: return@withContext false
        // Suspends until the connection's deferred write result is available and returns it.
        connection.write(data).await()
    }
}
