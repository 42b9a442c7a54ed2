/*
 * Adapts the RUA connection manager to the payment library's Bluetooth device helper interface.
 * Connecting, discovery and cancel all go to one RuaConnectionManager built from the config and
 * logger. Discovery chooses which communication types to scan from the configured device type and
 * passes on the RSSI bounds. The helper also gives itself to connectBluetooth as the
 * ActivityRequiredCallback, and it answers with whichever activity was last registered. Callers
 * should register an activity before connecting and unregister it when that activity goes away.
 */
package com.valrefen.rua.bluetooth

import android.app.Activity
import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.bluetooth.BluetoothDeviceCallbacks
import com.valrefen.poilib.bluetooth.BluetoothDeviceConnectionStatus
import com.valrefen.poilib.bluetooth.BluetoothDeviceHelper
import com.valrefen.poilib.bluetooth.BluetoothEventCallbacks
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.conn.ActivityRequiredCallback
import com.valrefen.rua.conn.RuaConnectionManager
import com.roam.roamreaderunifiedapi.constants.CommunicationType
import com.roam.roamreaderunifiedapi.constants.DeviceType
import com.roam.roamreaderunifiedapi.data.Device
import java.lang.ref.WeakReference

internal class RuaBluetoothHelper @JvmOverloads constructor(
    val context: Context,
    config: RuaConfig,
    private val callbacks: BluetoothDeviceCallbacks,
    val logger: Logger,
    private val rssiLow: Short = RuaConnectionManager.DEFAULT_RSSI_LOW,
    private val rssiHigh: Short = RuaConnectionManager.DEFAULT_RSSI_HIGH
) : BluetoothDeviceHelper<Device>, ActivityRequiredCallback {

    /**
     * Held weakly so a finished activity is not kept alive by this helper; it is null until
     * registerActivity is called and after a matching unregister.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private val ruaConnectionManager = RuaConnectionManager(config, logger)

    override fun connectDevice(device: Device): BluetoothDeviceConnectionStatus {
        // Passing this as the ActivityRequiredCallback lets the manager reach getActivity, so the
        // result depends on what was registered beforehand.
        return ruaConnectionManager.connectBluetooth(context, callbacks, device, this)
    }

    override fun getAvailableDevices(bluetoothEventCallbacks: BluetoothEventCallbacks<Device>) {
        // Device types not listed here fall to the empty branch, where nothing is scanned and
        // bluetoothEventCallbacks is never handed on.
        when (ruaConnectionManager.config.deviceType) {
            // These reader types are searched over both Bluetooth and the audio jack.
            DeviceType.RP450c, DeviceType.RP45BT, DeviceType.RP45USB -> {
                ruaConnectionManager.getDevices(
                    context,
                    arrayListOf(CommunicationType.Bluetooth, CommunicationType.AudioJack),
                    bluetoothEventCallbacks,
                    rssiLow,
                    rssiHigh
                )
            }

            // The two Moby branches are identical: each scans Bluetooth only.
            DeviceType.MOBY5500 -> {
                ruaConnectionManager.getDevices(
                    context,
                    arrayListOf(CommunicationType.Bluetooth),
                    bluetoothEventCallbacks,
                    rssiLow,
                    rssiHigh
                )
            }

            DeviceType.MOBY8500 -> {
                ruaConnectionManager.getDevices(
                    context,
                    arrayListOf(CommunicationType.Bluetooth),
                    bluetoothEventCallbacks,
                    rssiLow,
                    rssiHigh
                )
            }

            else -> {}
        }
    }

    override fun cancel() {
        ruaConnectionManager.cancel()
    }

    fun registerActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    fun unregisterActivity(activity: Activity) {
        // Clears only when the same activity is still registered, so a late unregister from an old
        // activity cannot drop a newer one registered after it.
        if (activity == currentActivity?.get()) {
            currentActivity = null
        }
    }

    override fun getActivity(): Activity? {
        // Returns null if nothing is registered, if it was unregistered, or if the referenced
        // activity has been garbage collected.
        return currentActivity?.get()
    }

}
