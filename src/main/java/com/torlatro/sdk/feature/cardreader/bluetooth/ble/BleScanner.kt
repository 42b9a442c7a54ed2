/*
 * Keeps one Android low energy scan running for any number of BluetoothScanner consumers and hands
 * each of them the scan results that match its own settings. Bluetooth controller state changes,
 * filter changes and delayed stops all run on eventsLoop and drive scannerState: 0 means not
 * scanning, 2 means scanning, and 1 means a stop is pending. Platform callbacks on any thread add
 * to a shared, lock-guarded event list, and next() calls block on newItem until an event arrives.
 * Each stop changes session, so scanners created earlier return null from then on.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController.Action
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetoothScanner
import com.torlatro.sdk.meta.PlatformClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal abstract class BleScanner(
    private val bluetooth: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val clock: PlatformClock
) : BluetoothScannerHelper {

    /**
     * Read and written only on eventsLoop, so it has no lock, like filters and hasHardwareFilter.
     */
    private var scannerState = 0
    /**
     * True when the running scan was started with the one filter passed to startScanner, so
     * results are already narrowed to that filter.
     */
    private var hasHardwareFilter = false

    private val lock: ReentrantLock = ReentrantLock()
    private val newItem: Condition = lock.newCondition()

    /**
     * Guarded by lock, and holds at most one scan event per address, since a newer event for the
     * same address replaces the older one.
     */
    private val events: MutableList<BleScanEvent> = mutableListOf()
    private val filters: MutableList<ScannerSettings> = mutableListOf()

    @Volatile
    private var session = clock.timeSinceBootInNanos.toInt()

    @Volatile
    private var isBluetoothDisabled = false


    init {
        // The observer is dispatched on eventsLoop, so these handlers share the thread-confined
        // state with addFilter and removeFilter.
        bluetooth.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(state: Bluetooth.State) {
                if (state is Bluetooth.State.Working) onWorking()
                else if (state is Bluetooth.State.LowEnergyScanning) onStartScan()
                else if (state is Bluetooth.State.StoppingLowEnergyScan) onStopScan()
                else if (state is Bluetooth.State.Disabled) onDisabled()
            }
        }, eventsLoop)
    }

    private fun onDisabled() {
        isBluetoothDisabled = true
        onStopScan()
    }

    private fun onStartScan() {
        when (scannerState) {
            2 -> return
            // The scanner is still running because the stop was only scheduled, so it is kept
            // rather than restarted.
            1 -> scannerState = 2 // aborted stop
            else -> {
                // A single filter is pushed down to the scanner; with two or more, the scan runs
                // unfiltered and each scanner filters in next().
                val settings: ScannerSettings? = if (filters.size == 1) filters.first() else null
                if (startScanner(settings)) {
                    scannerState = 2
                    hasHardwareFilter = settings != null
                } else {
                    Log.bluetoothScanner.e("Failed to start low energy scanning")
                    onStopBleScanning()
                }
            }
        }
    }

    private fun onStopBleScanning() {
        if (scannerState != 0) stopScanner() //might be stopped by previous stop attempt
        scannerState = 0
        session = clock.timeSinceBootInNanos.toInt()
        // Clearing the list and signalling wakes every blocked next() call, which then sees the
        // new session and returns null.
        lock.withLock {
            events.clear()
            newItem.signalAll()
        }
        bluetooth.action(Action.StopLowEnergyScan)
    }

    private fun onStopScan() {
        // Only a running scan is stopped, and setting 1 first makes onStopBleScanning call
        // stopScanner.
        if (scannerState < 2) return
        scannerState = 1
        filters.clear()
        onStopBleScanning()
    }

    private fun onWorking() {
        isBluetoothDisabled = false
    }

    //only run from [eventsLoop] thread
    internal fun addFilter(filter: ScannerSettings) {
        filters.add(filter)
        // The scanner is restarted without a filter if it is narrowed to one filter, for example
        // when a second filter joins, or if a stop is pending. Otherwise a scan is requested from
        // the controller.
        if (scannerState == 2 && hasHardwareFilter || scannerState == 1) {
            stopScanner()
            if (startScanner(null)) hasHardwareFilter = false
            else {
                scannerState = 0
                onStopBleScanning()
            }
        } else bluetooth.action(Action.StartLowEnergyScan)
    }

    internal abstract fun startScanner(filter: ScannerSettings?): Boolean

    internal abstract fun stopScanner()

    //can be invoked from any thread
    internal fun onBleDeviceFound(result: ScanResult): Boolean {
        lock.withLock {
            // Events without a scan result, such as a failure entry, never match an address and
            // are kept.
            events.retainAll { it.event?.item?.address != result.address }
            events.add(BleScanEvent(SystemClock.elapsedRealtime(), event = ScanEvent(ScanEventType.DeviceFound, result)))
            newItem.signalAll()
        }
        return true
    }

    internal fun onBleDeviceLost(result: ScanResult): Boolean {
        lock.withLock {
            events.retainAll { it.event?.item?.address != result.address }
            events.add(BleScanEvent(SystemClock.elapsedRealtime(), event = ScanEvent(ScanEventType.DeviceLost, result)))
            newItem.signalAll()
        }
        return true
    }

    internal fun onBleScanFailed(exception: Exception): Boolean {
        lock.withLock {
            // Earlier results are dropped, so scanners that read past them reach the failure entry
            // and throw.
            events.clear()
            events.add(BleScanEvent(SystemClock.elapsedRealtime(), exception = exception))
            newItem.signalAll()
        }
        return true
    }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
        throw AssertionError("Should never be called")
    }

    override fun onScanStopped() {
        throw AssertionError("Should never be called")
    }

    //only run from [eventsLoop] thread
    internal fun removeFilter(filter: ScannerSettings) {
        filters.remove(filter)
        if (filters.isNotEmpty()) return
        if (scannerState == 2) {
            scannerState = 1
            // Waits 800 ms before stopping. If a filter is added in that time, the task sets
            // scannerState back to 2 and the scan keeps running.
            eventsLoop.schedule(
                "ble-scanner-stop",
                DELAY_STOP_SCAN_MS,
                TimeUnit.MILLISECONDS
            ) {
                if (filters.isEmpty()) {
                    if (scannerState == 1) onStopBleScanning()
                } else {
                    scannerState = 2
                }
            }
        }
    }

    override fun newScanner(settings: ScannerSettings): BluetoothScanner {
        // Takes the current session, and the filter is added later on eventsLoop.
        val impl = BluetoothScannerImpl(settings, session)
        eventsLoop.post { addFilter(settings) }
        return impl
    }

    inner class BluetoothScannerImpl(val filter: ScannerSettings, val sessionId: Int) : BluetoothScanner {

        /**
         * Starts past any list size, so the first minOf clamps it to the list end.
         */
        var index = Int.MAX_VALUE

        /**
         * Timestamp and address of the last event returned; together they mark it so it is not
         * returned twice.
         */
        var lastTimestamp = Long.MIN_VALUE

        var lastAddress: String? = null

        var isClosed = false

        override fun close() {
            // Closing twice is harmless. Signalling makes a blocked next() on this scanner return
            // null.
            lock.withLock {
                if (isClosed) return
                isClosed = true
                newItem.signalAll()
            }
            eventsLoop.post { removeFilter(filter) }
        }

        override fun next(): ScanEvent? {
            return next(0)
        }

        override fun next(timeout: Long, timeUnit: TimeUnit): ScanEvent? {
            return next(timeUnit.toNanos(timeout))
        }

        /**
         * A timeout of zero waits with no limit. The method returns null when Bluetooth is
         * disabled, when the scanner is closed, or when the session changed.
         */
        fun next(timeoutNanos: Long): ScanEvent? {
            if (isBluetoothDisabled) {
                Log.bluetoothScanner.d("Bluetooth disabled, ignoring scan attempt")
                return null
            }

            var timeout = timeoutNanos
            lock.withLock {
                while (!isClosed && sessionId == session) {
                    if (events.isNotEmpty()) {
                        // The index is past the end on the first call, and entries may have been
                        // removed since the last call. Walk back to the first event later than
                        // lastTimestamp; e.g. lastTimestamp 100 and timestamps [90, 100, 120] stop
                        // at index 2.
                        index = minOf(index, events.size)
                        while (index > 0) {
                            if (events[index - 1].timestamp > lastTimestamp) index--
                            else break
                        }

                        while (index < events.size) {
                            val event = events[index++]
                            if (event.exception != null) {
                                // Every open scanner that reaches the failure entry throws here.
                                throw IOException("Scan attempt failed", event.exception)
                            }
                            event.event ?: continue
                            if (filter.match(event.event.item).not()) continue
                            // An event already returned is skipped if it is reached again.
                            if (lastTimestamp == event.timestamp)
                                if (lastAddress == event.event.item.address) continue
                            lastTimestamp = event.timestamp
                            lastAddress = event.event.item.address
                            return event.event
                        }
                    }

                    if (timeoutNanos == 0L) {
                        newItem.await()
                    } else {
                        // A TimeoutException is thrown once awaitNanos reports less than zero
                        // nanoseconds left.
                        if (timeout < 0L) throw TimeoutException()
                        timeout = newItem.awaitNanos(timeout)
                    }
                }
            }
            return null
        }

    }

    companion object {

        //to reduce frequent start/stop if filters change
        private const val DELAY_STOP_SCAN_MS = 800L

    }

}
