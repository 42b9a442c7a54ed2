/*
 * Scans Bluetooth LE for readers on a background thread and publishes what is in range as a list
 * of devices. start checks availability once, opens a scanner and reads its events until they end
 * or fail; stop closes the scanner. Each device is built from its advertised name alone, with an
 * unknown colour.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Looks for readers of one model over Bluetooth LE: every named device in range, newest result
 * per address; which model a device is, bonding finds out. Nothing is found while Bluetooth is
 * unavailable.
 */
internal interface ReaderScanner {
    val model: ReaderModel

    val devices: State<List<Device>>

    fun start()

    fun stop()

    companion object {
        fun create(
            model: ReaderModel,
            bluetooth: Bluetooth,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
        ): ReaderScanner = ReaderScannerImpl(model, bluetooth, readerConnectionAvailabilityChecker)
    }
}

private class ReaderScannerImpl(
    override val model: ReaderModel,
    private val bluetooth: Bluetooth,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker,
) : ReaderScanner {
    private val logger = Log.get("ReaderScanner")
    private val mutableDevices = MutableState.create<List<Device>>(emptyList())
    override val devices: State<List<Device>> = mutableDevices

    @Volatile
    private var scanner: BluetoothScanner? = null

    override fun start() {
        // A second start while a scanner is held does nothing.
        if (scanner != null) return
        var available = false
        // available becomes true only if the observer runs with Available while it is registered.
        // Because the observer is removed at once, this reads the state at the moment of the call
        // and does not follow later changes.
        val availabilityObserver = StateObserver<ReaderConnectionAvailabilityChecker.State> { available = it == ReaderConnectionAvailabilityChecker.State.Available }
        readerConnectionAvailabilityChecker.state.addObserver(availabilityObserver)
        readerConnectionAvailabilityChecker.state.removeObserver(availabilityObserver)
        // No scanner is made here, so a later start tries again.
        if (!available) return logger.d("Bluetooth unavailable, not scanning for $model")
        val scanner = bluetooth.newScanner(ScannerSettings()).also { scanner = it }
        // A daemon thread, so it does not keep the process alive. It uses the scanner captured
        // here even after stop clears the field.
        thread(name = "reader-scanner-$model", isDaemon = true) {
            try {
                while (true) {
                    // A null event ends the scan.
                    val event = scanner.next() ?: break
                    // Devices without a name are skipped.
                    val name = event.item.name ?: continue
                    val device = Device(name, ReaderColor.Unknown, name, event.item.address, event.item.rssi.toShort(), true)
                    // Any older entry for the address is removed, and the new one is added at the
                    // end only for DeviceFound. So [A, B] with A found again gives [B, A], and an
                    // event of another type for A gives [B].
                    mutableDevices.update { found ->
                        found.filter { it.address != device.address } + listOfNotNull(device.takeIf { event.type == ScanEventType.DeviceFound })
                    }
                }
            } catch (e: IOException) {
                // A failed scan is logged and the thread ends; the device list keeps its last
                // contents.
                logger.e("Scan for $model failed", e)
            }
        }
    }

    override fun stop() {
        scanner?.close()
        // Clearing the field lets a later start open a new scanner; the device list is not
        // cleared.
        scanner = null
    }
}
