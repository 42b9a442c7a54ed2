package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import java.io.Closeable
import java.util.concurrent.TimeUnit

/** A device seen in a Bluetooth LE scan. */
data class ScanResult(val address: String, val name: String?, val rssi: Int)

enum class ScanEventType { DeviceFound, DeviceLost }

data class ScanEvent(val type: ScanEventType, val item: ScanResult)

/**
 * Which scanned devices a scanner wants: those with [address], or whose name starts with
 * [namePrefix]; null takes any.
 */
data class ScannerSettings(val address: String? = null, val namePrefix: String? = null) {
    fun match(item: ScanResult): Boolean =
        (address == null || address.equals(item.address, ignoreCase = true)) &&
            (namePrefix == null || item.name?.startsWith(namePrefix) == true)
}

/** The scan results one reader is after, read in order; null once closed or the scan ended. */
interface BluetoothScanner : Closeable {
    fun next(): ScanEvent?

    fun next(timeout: Long, timeUnit: TimeUnit): ScanEvent?
}

/** Hands out scanners over one shared platform scan. */
interface BluetoothScannerHelper {
    fun newScanner(settings: ScannerSettings): BluetoothScanner

    fun onDeviceFound(device: BluetoothDevice, rssi: Short)

    fun onScanStopped()
}
