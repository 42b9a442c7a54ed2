/*
 * Drives one BLE device through a blocking start-and-wait cycle. A caller thread starts a GATT
 * call under operationLock, then blocks on a queue that the callbacks fill with a status; the
 * callbacks run on the shared torlatro-gatt handler thread. The connect outcome travels through a
 * SynchronousQueue, statuses through completions, and notified bytes through per-reader queues.
 * The short lock guards the maps, flags and callback, so callbacks never wait behind an operation.
 * shutdown is the one end point: it closes the GATT, ends the readers, wakes a waiting operation
 * and runs the shutdown callback.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

/**
 * A [Peripheral] over the platform's GATT client. The first read of [services] connects and
 * discovers the services; GATT operations run one at a time, each waiting for its callback.
 * Notifications are turned on for every characteristic that has them once the services are
 * discovered. Notified values go to every open reader of their characteristic; a reader's stream
 * starts with the characteristic's current value where it can be read, or else with what was
 * notified while no reader was open. The connection ends when the device
 * disconnects or when the last open reader or writer is closed.
 */
internal class GattPeripheral(
    private val context: Context,
    private val address: String,
    private val device: BluetoothDevice?,
    private val attempts: Int,
    private val autoConnect: Boolean,
) : Peripheral, GattConnectionCallbacks {

    private val logger = Log.get("GattPeripheral")

    /** Held by the one GATT operation (or connection) in flight. */
    private val operationLock = Object()

    /** Held briefly around the state below; callbacks take only this one. */
    private val lock = Object()

    /**
     * Volatile, because the connecting thread sets it while other threads read it.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null

    /**
     * Set once discovery succeeds. The disconnect callback reads it without the lock to tell a
     * lost working link from a failed connect.
     */
    @Volatile
    private var discovered: List<Service>? = null
    /**
     * The first connect failure is kept, so each later read of services rethrows it instead of
     * trying again.
     */
    private var failure: IOException? = null
    private var isShutdown = false
    private var shutdownCallback: (() -> Unit)? = null
    /**
     * Readers and writers still open; closing the last one shuts the connection down.
     */
    private val openStreams = mutableSetOf<Any>()

    /** The outcome of the GATT operation in flight: its status, or [LINK_LOST]. */
    private val completions = LinkedBlockingQueue<Int>()
    /**
     * Hands the connect outcome straight to the thread waiting in connect. An offer with no
     * waiting thread fails, and onConnectionStateChange uses that to tell whether a connect is in
     * progress.
     */
    private val connectionEvents = SynchronousQueue<Boolean>()
    /**
     * Readers for each characteristic UUID; every notified value is offered to all of them.
     */
    private val readers = mutableMapOf<UUID, MutableList<ValueReader>>()
    /**
     * Values notified while no reader is open. Only UUIDs that enableNotifications gave a list
     * collect anything.
     */
    private val unread = mutableMapOf<UUID, MutableList<ByteArray>>()
    /**
     * The reader that gets the value of the read operation in flight.
     */
    private var readTarget: ValueReader? = null

    override var onShutdownCallback: (() -> Unit)?
        get() = synchronized(lock) { shutdownCallback }
        set(value) {
            // Storing the callback and reading the flag under the same lock as shutdown means a
            // callback set at the same moment as shutdown is run exactly once, either here or by
            // shutdown.
            val callNow = synchronized(lock) {
                shutdownCallback = value
                isShutdown
            }
            if (callNow) value?.invoke()
        }

    override val services: List<Service>
        get() = synchronized(operationLock) {
            // Later reads return the cached list without touching the device.
            discovered?.let { return it }
            failure?.let { throw it }
            try {
                connect().also { discovered = it }
            } catch (e: IOException) {
                // A failed connect is remembered and the peripheral is shut down, so this instance
                // never connects again.
                failure = e
                shutdown()
                throw e
            }
        }

    private fun connect(): List<Service> {
        val device = device ?: throw IOException("No Bluetooth adapter for $address")
        // Attempts below 1 still give one try. With attempts = 3 there are up to three
        // connect-and-discover cycles, and each closes its GATT before the next.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            logger.d("Connecting to $address, attempt ${attempt + 1}")
            val gatt = try {
                // The callbacks are delivered through the wrapper on the shared handler, not on
                // this thread, which blocks below.
                device.connectGatt(context, autoConnect, GattCallbackWrapper(handler, this), BluetoothDevice.TRANSPORT_LE)
            } catch (e: SecurityException) {
                throw IOException("Bluetooth connection not permitted", e)
            }
            // Stored before the wait, so shutdown can close this GATT while the connect is still
            // pending.
            this.gatt = gatt
            // Waits up to 30 seconds for a successful connected event; a disconnect offered
            // meanwhile yields false and ends this attempt.
            if (gatt != null && connectionEvents.poll(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS) == true) {
                // Clears statuses left from earlier attempts, so the poll sees only the discovery
                // result.
                completions.clear()
                if (gatt.discoverServices() && completions.poll(OPERATION_TIMEOUT_SEC, TimeUnit.SECONDS) == BluetoothGatt.GATT_SUCCESS) {
                    // Notifications are enabled one characteristic at a time. If one fails,
                    // operation throws out of connect without further attempts, and services then
                    // records the failure.
                    return gatt.services.map(::GattService).onEach { service ->
                        service.characteristics.forEach { (it as GattCharacteristic).enableNotifications() }
                    }
                }
            }
            // A failed attempt closes and clears its GATT before the next one.
            gatt?.close()
            this.gatt = null
        }
        // Reached only when every attempt has failed.
        throw IOException("Cannot connect to $address")
    }

    /** Runs one GATT operation and waits for its callback's status. */
    private fun operation(name: String, start: (BluetoothGatt) -> Boolean) {
        synchronized(operationLock) {
            // The GATT is taken under the short lock and refused once shut down, so no operation
            // starts on a closed connection.
            val gatt = synchronized(lock) { gatt?.takeUnless { isShutdown } } ?: throw IOException("$address is disconnected")
            // Drops stale statuses, so the poll below waits for this operation's own callback.
            completions.clear()
            val started = try {
                start(gatt)
            } catch (e: SecurityException) {
                // A missing permission counts as not started.
                false
            }
            if (!started) throw IOException("$name on $address not started")
            // The poll gives null after 10 seconds, or LINK_LOST (-1) when the link drops; both
            // fail as, for example, "failed: -1".
            val status = completions.poll(OPERATION_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (status != BluetoothGatt.GATT_SUCCESS) throw IOException("$name on $address failed: $status")
        }
    }

    private fun shutdown() {
        val callback = synchronized(lock) {
            // A second or later call returns here, so the GATT is closed and the readers ended
            // only once.
            if (isShutdown) return
            isShutdown = true
            gatt?.let {
                try {
                    it.disconnect()
                    it.close()
                } catch (e: SecurityException) {
                    Unit
                }
            }
            // Ending the readers makes any thread blocked in read return null.
            readers.values.flatten().forEach { it.end() }
            shutdownCallback
        }
        // Wakes an operation still waiting on its callback, so it fails at once instead of after
        // its timeout.
        completions.offer(LINK_LOST)
        logger.d("Connection to $address ended")
        callback?.invoke()
    }

    private fun opened(stream: Any) = synchronized(lock) { openStreams += stream }

    private fun closed(stream: Any) {
        // The removal must succeed, so closing the same stream twice does not count again; only
        // closing the last open stream ends the connection.
        val last = synchronized(lock) { openStreams.remove(stream) && openStreams.isEmpty() }
        if (last) shutdown()
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // The timed offer hands true to a connect thread waiting in poll; if none takes it
            // within a second, the event is dropped.
            connectionEvents.offer(true, 1, TimeUnit.SECONDS)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // An operation in flight fails at once instead of waiting out its timeout.
            completions.offer(LINK_LOST)
            // During a connect, false reaches the waiting attempt. Otherwise the offer fails, and
            // the peripheral shuts down only if services were already found; before that, the
            // LINK_LOST above fails discovery and connect moves on to its next attempt.
            if (!connectionEvents.offer(false) && discovered != null) shutdown()
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        // The discovery status wakes the poll in connect.
        completions.offer(status)
    }

    override fun onCharacteristicChanged(service: BluetoothGattService?, uuid: UUID?, value: ByteArray?) {
        value ?: return
        val open = synchronized(lock) {
            // Readers are copied under the lock and served outside it. With none open, the value
            // is kept only if unread has a list for this UUID; otherwise it is dropped.
            readers[uuid].orEmpty().toList().also { if (it.isEmpty()) unread[uuid]?.add(value) }
        }
        open.forEach { it.offer(value) }
    }

    override fun onCharacteristicRead(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?) {
        // readTarget is set inside the operation just before readCharacteristic, so the value goes
        // to the reader that asked for it.
        if (status == BluetoothGatt.GATT_SUCCESS && value != null) synchronized(lock) { readTarget }?.offer(value)
        completions.offer(status)
    }

    override fun onCharacteristicWrite(status: Int, service: BluetoothGattService?, uuid: UUID?, value: ByteArray?) {
        completions.offer(status)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        completions.offer(status)
    }

    /**
     * No operation waits on an MTU change, so no status is offered.
     */
    override fun onMtuChanged(mtu: Int, status: Int) = Unit

    private inner class GattService(service: BluetoothGattService) : Service {
        override val uuid: UUID = service.uuid
        override val characteristics: List<Characteristic> = service.characteristics.map(::GattCharacteristic)
    }

    private inner class GattCharacteristic(
        private val characteristic: BluetoothGattCharacteristic,
    ) : StreamableCharacteristic, WritableCharacteristic {
        override val uuid: UUID = characteristic.uuid

        override fun newReader(): CharacteristicValueReader {
            val reader = ValueReader(uuid)
            synchronized(lock) {
                // Registering and flushing the buffered values happen under one lock, so a
                // notification arriving meanwhile is queued after them.
                readers.getOrPut(uuid) { mutableListOf() } += reader
                unread[uuid]?.let { values ->
                    values.forEach(reader::offer)
                    values.clear()
                }
                // Counted as open even when the connection has already ended; in that case it ends
                // at once, so read returns null.
                opened(reader)
                if (isShutdown) reader.end()
            }
            try {
                // For a readable characteristic, the value read is queued into the reader when its
                // callback arrives; notifications that come in before it are queued ahead of it.
                if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                    operation("Read of $uuid") {
                        synchronized(lock) { readTarget = reader }
                        it.readCharacteristic(characteristic)
                    }
                }
            } catch (e: IOException) {
                logger.e("Cannot follow $uuid", e)
                // A failed read ends the reader, so its caller sees null rather than an exception;
                // the reader stays registered and open until it is closed.
                reader.end()
            }
            return reader
        }

        /** Values notified while no reader is open are kept unless the current value can be read. */
        fun enableNotifications() {
            // Characteristics with neither notify nor indicate are skipped.
            if (characteristic.properties and NOTIFY == 0) return
            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
                // Only characteristics without the read property get a buffer, because a new
                // reader of a readable one gets its value from a read.
                synchronized(lock) { unread[uuid] = mutableListOf() }
            }
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            // setCharacteristicNotification turns on delivery on this side and the descriptor
            // write tells the device. With no client configuration descriptor, the local step
            // alone must succeed. The descriptor write then waits for onDescriptorWrite.
            operation("Notifications of $uuid") { gatt ->
                gatt.setCharacteristicNotification(characteristic, true) && (descriptor == null || writeDescriptor(gatt, descriptor))
            }
        }

        @Suppress("DEPRECATION")
        private fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor): Boolean {
            // Notify is used when the characteristic offers both; indicate only when notify is
            // absent.
            val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
            // From Android 13 the value goes in the call and success is a status code; before
            // that, the value is set on the descriptor and the call returns a boolean.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                descriptor.value = value
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun newWriter(): CharacteristicValueWriter = object : CharacteristicValueWriter {
            init {
                // Counted as open on creation, so closing it can be the last close that ends the
                // connection.
                opened(this)
            }

            @Suppress("DEPRECATION")
            override fun write(data: DataChunk) {
                val bytes = data.copyOfRange()
                // Sent as 20-byte writes, each waiting for its own callback; 45 bytes go as 20, 20
                // and 5, and an empty chunk sends nothing.
                for (start in bytes.indices step CHUNK_SIZE) {
                    // minOf keeps the last piece within the array, for example bytes 40 to 45
                    // rather than 40 to 60.
                    val chunk = bytes.copyOfRange(start, minOf(bytes.size, start + CHUNK_SIZE))
                    operation("Write of $uuid") { gatt ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeCharacteristic(characteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                        } else {
                            characteristic.value = chunk
                            gatt.writeCharacteristic(characteristic)
                        }
                    }
                }
            }

            override fun close() = closed(this)
        }
    }

    /** The values notified for one characteristic, in order; ends with the connection. */
    private inner class ValueReader(private val uuid: UUID) : CharacteristicValueReader {
        private val values = LinkedBlockingQueue<Any>()

        fun offer(value: ByteArray) = values.offer(value)

        fun end() = values.offer(END)

        override fun read(): DataChunk? {
            // Blocks until a value or END arrives.
            val value = values.take()
            if (value === END) {
                // END is put back, so every later read also returns null at once.
                values.offer(END)
                return null
            }
            return DataChunk.wrap(value as ByteArray)
        }

        override fun close() {
            // The reader first stops getting notifications, then is ended so a blocked read
            // returns, and last is counted as closed.
            synchronized(lock) { readers[uuid]?.remove(this) }
            end()
            closed(this)
        }
    }

    companion object {
        /**
         * The standard client characteristic configuration descriptor UUID defined by the
         * Bluetooth specification.
         */
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Either flag means the characteristic can push values to this side.
         */
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE

        /** What fits in one write at the default ATT MTU of 23. */
        private const val CHUNK_SIZE = 20
        /**
         * Time allowed for each connect attempt to report a connected state.
         */
        private const val CONNECT_TIMEOUT_SEC = 30L
        /**
         * Time allowed for each GATT operation's callback.
         */
        private const val OPERATION_TIMEOUT_SEC = 10L
        /**
         * A marker compared by identity, which no byte array can equal.
         */
        private val END = Any()
        /**
         * Negative, so it never equals GATT_SUCCESS, which is 0.
         */
        private const val LINK_LOST = -1

        /** GATT callbacks of every peripheral run on this thread. */
        private val handler by lazy { Handler(HandlerThread("torlatro-gatt").apply { start() }.looper) }
    }
}
