/*
 * Turns the platform's Bluetooth LE scan into the found, lost and failed callbacks of the
 * [BleScanner] base class. startScanner builds an optional address filter and starts a low-latency
 * scan with the single shared callback object. stopScanner stops the scan by passing that same
 * object back. The scanner is looked up again on each call, and a missing permission makes either
 * call fail quietly.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.meta.PlatformClock
import java.io.IOException

/**
 * [BleScanner] over the platform's Bluetooth LE scanner; a lone filter's address is filtered by
 * the platform.
 */
internal class LowEnergyScanner(
    private val context: Context,
    bluetooth: BluetoothController,
    eventsLoop: EventsLoop,
    clock: PlatformClock,
) : BleScanner(bluetooth, eventsLoop, clock) {

    /**
     * Looked up on every access instead of being cached; it is null when the system service is not
     * a BluetoothManager or there is no adapter or LE scanner.
     */
    private val scanner
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.bluetoothLeScanner

    /**
     * Start and stop both pass this one instance, because the platform identifies the scan to stop
     * by its callback object.
     */
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
            val item = ScanResult(result.device.address, result.scanRecord?.deviceName, result.rssi)
            // Only CALLBACK_TYPE_MATCH_LOST reports a loss; every other callback type is reported
            // as a found device.
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) onBleDeviceLost(item) else onBleDeviceFound(item)
        }

        override fun onScanFailed(errorCode: Int) {
            onBleScanFailed(IOException("Bluetooth LE scan failed with code $errorCode"))
        }
    }

    override fun startScanner(filter: ScannerSettings?): Boolean = try {
        // A null filter or a null address gives a null filter list, so the scan is not filtered by
        // address.
        val filters = filter?.address?.let { listOf(ScanFilter.Builder().setDeviceAddress(it).build()) }
        // True only when a scanner existed and startScan was called; with no scanner the safe call
        // yields null, and a SecurityException yields false.
        scanner?.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback) != null
    } catch (e: SecurityException) {
        false
    }

    override fun stopScanner() {
        try {
            scanner?.stopScan(callback)
        } catch (e: SecurityException) {
            // A SecurityException on stop is swallowed, so stopping never throws for a missing
            // permission.
            Unit
        }
    }
}
