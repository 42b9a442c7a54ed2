/*
 * Drives a BleScanner whose platform start and stop only write to a log, on a Bluetooth that
 * Robolectric reports as enabled with connect permission granted. Scanners made by newScanner
 * share one platform scan. A second filter restarts that scan without a filter, each scanner gets
 * only the results matching its settings, and the scan stops a short while after the last scanner
 * closes. A device that reports again is queued anew without dropping results not yet read.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.meta.Platform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Readers looking for different devices share one platform scan.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleScannerTest {

    @Test
    fun scannersShareOneScanAndEachGetsOnlyItsDevices() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        // Started after the adapter is enabled and BLUETOOTH_CONNECT is granted, so it is expected
        // to be in Working.
        val bluetooth = Bluetooth.create(app).apply { start() }
        assertEquals(Bluetooth.State.Working, current(bluetooth))
        val platform = mutableListOf<String>()
        val scanner = object : BleScanner(bluetooth, EventsLoop.main, Platform) {
            override fun startScanner(filter: ScannerSettings?): Boolean = platform.add("start ${filter?.address}")
            override fun stopScanner() {
                platform += "stop"
            }
        }
        // Work queued on EventsLoop.main runs only when the main looper is idled, so each scanner
        // change is followed by idle().
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        val byAddress = scanner.newScanner(ScannerSettings(address = "00:11:22:33:44:55"))
        idle()
        val byName = scanner.newScanner(ScannerSettings(namePrefix = "DATECS"))
        idle()
        // The first scanner starts a scan filtered on its address. The second filters by name
        // prefix, which makes the scan stop and start again with no filter.
        assertEquals(listOf("start 00:11:22:33:44:55", "stop", "start null"), platform)
        assertEquals(Bluetooth.State.LowEnergyScanning, current(bluetooth))

        scanner.onBleDeviceFound(ScanResult("AA:BB:CC:DD:EE:FF", "DATECS-77", -60))
        scanner.onBleDeviceFound(ScanResult("00:11:22:33:44:55", "Reader", -50))
        // Each scanner gets only the result matching its own settings, although both results went
        // through the same scanner.
        assertEquals("00:11:22:33:44:55", byAddress.next(1, TimeUnit.SECONDS)?.item?.address)
        assertEquals("DATECS-77", byName.next(1, TimeUnit.SECONDS)?.item?.name)

        byAddress.close()
        byName.close()
        idle()
        // Closing both scanners does not stop the scan at once; the stop comes only after the
        // looper runs on for a second.
        assertEquals(3, platform.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("stop", platform.last())
        assertEquals(Bluetooth.State.Working, current(bluetooth))
        // After closing, next() gives null.
        assertEquals(null, byName.next())
    }

    @Test
    fun aDeviceReportingAgainNeitherHidesAnotherNorRepeatsAnOldOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val scanner = object : BleScanner(Bluetooth.create(app).apply { start() }, EventsLoop.main, Platform) {
            override fun startScanner(filter: ScannerSettings?) = true
            override fun stopScanner() = Unit
        }
        val reader = scanner.newScanner(ScannerSettings())
        // Advances the main looper clock by 10 ms before each report, so the reports are spaced in
        // time.
        val found = { address: String ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            scanner.onBleDeviceFound(ScanResult(address, "Reader $address", -50))
        }
        val next = { reader.next(1, TimeUnit.SECONDS)?.item?.address }

        found("AA:00:00:00:00:01")
        found("AA:00:00:00:00:02")
        assertEquals("AA:00:00:00:00:01", next())
        // The first device reports again before the second was read: both still come, in order.
        found("AA:00:00:00:00:01")
        assertEquals("AA:00:00:00:00:02", next())
        assertEquals("AA:00:00:00:00:01", next())
        // The device read last reports again: it comes again, and no older one is repeated.
        found("AA:00:00:00:00:01")
        assertEquals("AA:00:00:00:00:01", next())
    }

    /**
     * Reads the state through an observer and relies on that observer being called with the
     * current value as it is added; the !! fails the test if it is not.
     */
    private fun current(bluetooth: Bluetooth): Bluetooth.State {
        var state: Bluetooth.State? = null
        bluetooth.state.addObserver { state = it }
        return state!!
    }
}
