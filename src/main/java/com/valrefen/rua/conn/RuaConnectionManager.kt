/*
 * Finds card readers and connects them through config.ruaDeviceManager, over USB, Bluetooth or an
 * audio-jack pairing, and reports each result both to caller-supplied callbacks and as a returned
 * status. Each connect call creates a one-slot blocking queue. The device-manager callbacks offer
 * an outcome into that queue. The calling method then polls it with a timeout on a background
 * thread, or returns at once on the main thread. Bluetooth connections dispatch on
 * config.deviceType to an RP45, MOBY5500 or MOBY8500 path, each gated by a permission check.
 * getDevices runs a discovery whose hits are filtered and bounded by an RSSI window, and cancel
 * stops a search.
 */
package com.valrefen.rua.conn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.valrefen.logger.Logger
import com.valrefen.poilib.bluetooth.BluetoothDeviceCallbacks
import com.valrefen.poilib.bluetooth.BluetoothDeviceConnectionStatus
import com.valrefen.poilib.bluetooth.BluetoothEventCallbacks
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.rua.R
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.RuaDevice
import com.valrefen.rua.RuaDeviceProperties
import com.roam.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice
import com.roam.roamreaderunifiedapi.callback.DeviceStatusHandler
import com.roam.roamreaderunifiedapi.callback.LedPairingCallback
import com.roam.roamreaderunifiedapi.callback.LedPairingConfirmationCallback
import com.roam.roamreaderunifiedapi.callback.SearchListener
import com.roam.roamreaderunifiedapi.constants.CommunicationType
import com.roam.roamreaderunifiedapi.constants.DeviceType
import com.roam.roamreaderunifiedapi.data.Device
import com.roam.roamreaderunifiedapi.data.LedSequence
import com.roam.roamreaderunifiedapi.view.PairingLedView
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * All device work goes through config.ruaDeviceManager; the class keeps no state between calls
 * beyond its two constructor values.
 */
class RuaConnectionManager(val config: RuaConfig, val logger: Logger) {

    companion object {
        /**
         * Bounds of the accepted RSSI window in dBm: getDevice always searches with them, and
         * getDevices falls back to them when a caller's bound is invalid.
         */
        const val DEFAULT_RSSI_LOW: Short = -100
        const val DEFAULT_RSSI_HIGH: Short = -26

        @JvmField
        val BLUETOOTH_PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
                )
        }

        /**
         * Audio permissions checked by connectToRP45 before it starts any RP45 attempt.
         */
        @JvmField
        val RP45_PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Searches USB only with the default RSSI window, then activates and initialises the last
     * device discovered and reports it through callbacks. The outcome is CONNECTED or FAILED from
     * the status handler, ATTEMPTED when activation fails, and FAILED when nothing was found.
     */
    fun getDevice(
        context: Context,
        callbacks: UsbEventCallbacks
    ): UsbDeviceConnection {
        // One slot: offer keeps the first outcome and drops any later one, so a disconnect after a
        // connect cannot change what the caller receives.
        val finished = ArrayBlockingQueue<UsbDeviceConnection>(1)
        config.ruaDeviceManager.searchDevices(context, false, 5000, DEFAULT_RSSI_LOW, DEFAULT_RSSI_HIGH, listOf(CommunicationType.Usb), object : SearchListener {
            // Overwritten by every discovery, a null one included, so only the last report before
            // completion is connected; with two USB readers found, the second is used.
            var device: Device? = null
            override fun onDeviceDiscovered(device: Device?) {
                logger.d("Found device: $device")
                this.device = device
            }

            // Connecting starts only here, after discovery has ended.
            override fun onDiscoveryComplete() {
                device?.let { device ->
                    val ruaDevice = RuaDeviceProperties(device)
                    val cfgManager = config.ruaDeviceManager.getConfigurationManager()
                    // An activation failure still calls the failure callback, but it is offered as
                    // ATTEMPTED, not FAILED, and initialize is not called.
                    if (!cfgManager.activateDevice(device)) {
                        callbacks.onDeviceFailure(ruaDevice.name, "Could not activate the device properly!")
                        finished.offer(UsbDeviceConnection.ATTEMPTED)
                        return@let
                    }

                    // Each of the three handler methods calls its callback, but only the first one
                    // to offer reaches the queue.
                    config.ruaDeviceManager.initialize(context, object : DeviceStatusHandler {
                        override fun onConnected() {
                            callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                            finished.offer(UsbDeviceConnection.CONNECTED)
                        }

                        override fun onDisconnected() {
                            callbacks.onDeviceFailure(ruaDevice.name, "Disconnected")
                            finished.offer(UsbDeviceConnection.FAILED)
                        }

                        override fun onError(error: String?) {
                            callbacks.onDeviceFailure(ruaDevice.name, "Error: $error")
                            finished.offer(UsbDeviceConnection.FAILED)
                        }
                    })
                } ?: run {
                    // No device was kept, so there is no name to report and null is passed.
                    callbacks.onDeviceFailure(null, "Did not find any RUA devices to connect to!")
                    finished.offer(UsbDeviceConnection.FAILED)
                }
            }

        })

        // As on the Bluetooth paths, the main thread is not blocked: an outcome not offered yet
        // reaches it through the callbacks only. Another thread waits up to 30 s for it.
        return if (context.mainLooper == Looper.myLooper()) {
            finished.poll() ?: UsbDeviceConnection.ATTEMPTED
        } else {
            // A null from the timed poll means no outcome within 30 s and becomes FAILED; the
            // search and the initialisation are left running.
            finished.poll(30000, TimeUnit.MILLISECONDS) ?: UsbDeviceConnection.FAILED
        }
    }

    @JvmOverloads
    fun connectBluetooth(
        context: Context,
        callbacks: BluetoothDeviceCallbacks,
        device: Device? = null,
        activityRequiredCallback: ActivityRequiredCallback
    ): BluetoothDeviceConnectionStatus {
        return when(config.deviceType) {
            DeviceType.RP450c,
            DeviceType.RP45BT,
            DeviceType.RP45USB ->  connectToRP45(context, device, callbacks, activityRequiredCallback)
            DeviceType.MOBY5500 -> connectToMoby5500(context, device, callbacks, activityRequiredCallback)
            DeviceType.MOBY8500 -> connectToMoby8500(context, device, callbacks)
            else -> {
                // Unsupported types fail synchronously: the callback fires before FAILED is
                // returned.
                callbacks.onDeviceFailure(null, "Device ${config.deviceType} does not currently support Bluetooth!")
                BluetoothDeviceConnectionStatus.FAILED
            }
        }
    }

    private fun connectToRP45(
        context: Context,
        device: Device?,
        callbacks: BluetoothDeviceCallbacks,
        activityRequiredCallback: ActivityRequiredCallback
    ): BluetoothDeviceConnectionStatus {
        // A missing audio permission starts nothing and calls no callback, so the returned
        // ATTEMPTED is the caller's only sign.
        return if(!checkPermissions(context, *RP45_PERMISSIONS)) {
            BluetoothDeviceConnectionStatus.ATTEMPTED
        } else {
            val finished = ArrayBlockingQueue<BluetoothDeviceConnectionStatus>(1)
            logger.i("Attempting connection to RUA device ${device?.name} of connectionType: ${device?.connectionType}.")

            // On the main thread the attempt runs inline and finished is never read, so the result
            // arrives through callbacks only.
            if(context.mainLooper == Looper.myLooper()) {
                attemptRP45Connection(context, device, callbacks, finished, activityRequiredCallback)
                BluetoothDeviceConnectionStatus.ATTEMPTED
            } else {
                // From any other thread the attempt is posted to the main thread, and this thread
                // blocks up to 40 s, against 30 s on the MOBY and USB paths.
                Handler(Looper.getMainLooper()).post {
                    attemptRP45Connection(context, device, callbacks, finished, activityRequiredCallback)
                }

                finished.poll(40000, TimeUnit.MILLISECONDS) ?: BluetoothDeviceConnectionStatus.FAILED
            }
        }
    }

    /**
     * Stops any running discovery first. A Bluetooth device connects directly, and a null or
     * AudioJack device starts audio-jack pairing. Any other connection type starts and offers
     * nothing, so a blocked caller gets FAILED after 40 s.
     */
    private fun attemptRP45Connection(context: Context, device: Device?, callbacks: BluetoothDeviceCallbacks, finished: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>, activityRequiredCallback: ActivityRequiredCallback) {
        config.ruaDeviceManager.cancelSearch()

        if (device != null && device.connectionType == CommunicationType.Bluetooth) {
            connectExistingRpBtDevice(context, device, callbacks, finished)
        } else if (device == null || device.connectionType == CommunicationType.AudioJack) {
            connectWithRpAudioJack(context, callbacks, activityRequiredCallback, finished)
        }
    }

    private fun connectExistingRpBtDevice(context: Context, device: Device, callbacks: BluetoothDeviceCallbacks, finished: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>) {
        // The activation result is only logged; initialize runs even when it is false.
        val managed = config.ruaDeviceManager.getConfigurationManager().activateDevice(device)
        logger.i("Managed to active device: $managed")

        // initialize's return value is likewise only logged; CONNECTED reaches the queue only
        // through onConnected.
        val initialized = config.ruaDeviceManager.initialize(context, object : DeviceStatusHandler {
            override fun onConnected() {
                logger.i("Found RUA device ${device.name} of connectionType: ${device.connectionType}.")
                callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                finished.offer(BluetoothDeviceConnectionStatus.CONNECTED)
            }

            // Both onDisconnected and onError call the failure callback and offer FAILED, so a
            // waiting caller learns of the outcome without waiting for its poll to time out.
            override fun onDisconnected() {
                logger.w("Got RUA onDisconnected event. Was connected with: ${config.ruaDeviceManager.getActiveCommunicationType()?.name ?: "Unknown"}")
                callbacks.onDeviceFailure(device.name, "Disconnected")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            override fun onError(error: String?) {
                logger.e("Got unexpected RUA connection error: ${error ?: "Unknown"}")
                callbacks.onDeviceFailure(device.name, "Error: $error")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }
        })
        logger.i("Managed to initialize device: $initialized")
    }

    /**
     * Requests audio-jack pairing. The listener then either connects the paired device directly
     * or, after a passkey prompt, restarts the whole RP45 attempt. Every outcome goes into the
     * caller's finished queue.
     */
    private fun connectWithRpAudioJack(context: Context, callbacks: BluetoothDeviceCallbacks, activityRequiredCallback: ActivityRequiredCallback, finished: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>) {
        logger.i("Starting pairing")
        // Belongs to this pairing round: onPairConfirmation sets it and onPairSucceeded reads it.
        // It starts false on every call, the re-run included.
        var promptedForPairing = false

        config.ruaDeviceManager.requestPairing(object : AudioJackPairingListenerWithDevice {
            override fun onPairSucceeded(pairedDevice: Device) {
                logger.i("Paired device: ${pairedDevice.name} - ${pairedDevice.identifier}")

                // Example: pairing that needed a passkey dialog takes this first branch, while
                // pairing that succeeded without a prompt connects pairedDevice at once through
                // connectExistingRpBtDevice.
                if (promptedForPairing) {
                    // After a passkey prompt, drop the AudioJack link and reconnect over Bluetooth
                    config.ruaDeviceManager.release()
                    config.ruaDeviceManager.stopInitialization()
                    // Posting makes the retry run after this listener has returned and the manager
                    // has been released. It reuses the same finished queue, so a blocked caller
                    // still waits for one outcome. With a null device, attemptRP45Connection takes
                    // the audio-jack branch again.
                    Handler(Looper.getMainLooper()).post {
                        logger.i("Release AudioJack device, trying to re-connect with BT!")
                        attemptRP45Connection(context, null, callbacks, finished, activityRequiredCallback)
                    }
                } else {
                    connectExistingRpBtDevice(context, pairedDevice, callbacks, finished)
                }
            }

            override fun onPairNotSupported() {
                callbacks.onDeviceFailure(null, "Bluetooth pairing not supported!")
                // INVALID, unlike the FAILED offered on the other failures, marks pairing as
                // unsupported rather than failed.
                finished.offer(BluetoothDeviceConnectionStatus.INVALID)
            }

            override fun onPairFailed() {
                callbacks.onDeviceFailure(null, "Bluetooth pairing failed!")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            override fun onPairConfirmation(rp45Passkey: String, readerPasskey: String, device: Device) {
                // Set before any dialog appears, so a later onPairSucceeded takes the
                // release-and-retry branch.
                promptedForPairing = true
                logger.i("[${device.name} - ${device.identifier}]\nMobile device's passkey: $readerPasskey\nRP450's passkey:$rp45Passkey")
                val activity = activityRequiredCallback.getActivity()
                if (activity != null) {
                    showRpPairingDialog(activity, rp45Passkey, readerPasskey, device)
                } else {
                    logger.e("There are currently no running activities to show pairing dialog!")
                    // Without an activity the pairing is declined at once. Nothing is offered
                    // here, so the caller's outcome comes from a later pair callback or the poll
                    // timeout.
                    config.ruaDeviceManager.confirmPairing(false)
                }
            }
        })
    }

    /**
     * The message resource receives four arguments in this order: device name, identifier, mobile
     * passkey, then RP45 passkey. Reordering them here or in the string swaps the passkeys shown.
     * The dialog is not cancelable, so it closes only through a button, and each button answers
     * confirmPairing.
     */
    private fun showRpPairingDialog(activity: Activity, rp45Passkey: String, readerPasskey: String, device: Device) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.rua_lib_confirm_dialog_title)
        builder.setMessage(String.format(activity.getString(R.string.rua_lib_confirm_dialog_message), device.name, device.identifier, readerPasskey, rp45Passkey))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rua_lib_confirm_dialog_positive) { _, _ ->
            config.ruaDeviceManager.confirmPairing(true)
        }
        builder.setNegativeButton(R.string.rua_lib_confirm_dialog_negative) { _, _ ->
            config.ruaDeviceManager.confirmPairing(false)
        }
        builder.create().show()
    }

    private fun connectToMoby5500(
        context: Context,
        device: Device?,
        callbacks: BluetoothDeviceCallbacks,
        dialogCallbacks: ActivityRequiredCallback
    ): BluetoothDeviceConnectionStatus {
        // A null device or any missing Bluetooth permission returns ATTEMPTED, with no callback
        // and no attempt started.
        return if(device == null || !checkPermissions(context, *BLUETOOTH_PERMISSIONS)) {
            BluetoothDeviceConnectionStatus.ATTEMPTED
        } else {
            val finished = ArrayBlockingQueue<BluetoothDeviceConnectionStatus>(1)
        logger.i("Attempting connection to RUA device ${device.name} of connectionType: ${device.connectionType}.")

            if(context.mainLooper == Looper.myLooper()) {
                attemptMoby5500Connection(context, device, callbacks, finished, dialogCallbacks)
                BluetoothDeviceConnectionStatus.ATTEMPTED
            } else {
                Handler(Looper.getMainLooper()).post {
                    attemptMoby5500Connection(context, device, callbacks, finished, dialogCallbacks)
                }
                // A null poll after 30 s becomes FAILED.
                finished.poll(30000, TimeUnit.MILLISECONDS) ?: BluetoothDeviceConnectionStatus.FAILED
            }
        }
    }

    /**
     * Same flow as connectToMoby5500, but without an activity callback, since
     * attemptMoby8500Connection shows no dialog.
     */
    private fun connectToMoby8500(
        context: Context,
        device: Device?,
        callbacks: BluetoothDeviceCallbacks
    ): BluetoothDeviceConnectionStatus {
        return if(device == null || !checkPermissions(context, *BLUETOOTH_PERMISSIONS)) {
            BluetoothDeviceConnectionStatus.ATTEMPTED
        } else {
            val finished = ArrayBlockingQueue<BluetoothDeviceConnectionStatus>(1)
            logger.i("Attempting connection to RUA device ${device.name} of connectionType: ${device.connectionType}.")

            if(context.mainLooper == Looper.myLooper()) {
                attemptMoby8500Connection(context, device, callbacks, finished)
                BluetoothDeviceConnectionStatus.ATTEMPTED
            } else {
                Handler(Looper.getMainLooper()).post {
                    attemptMoby8500Connection(context, device, callbacks, finished)
                }
                finished.poll(30000, TimeUnit.MILLISECONDS) ?: BluetoothDeviceConnectionStatus.FAILED
            }
        }
    }

    /**
     * initialize gets the extra true argument and an LED pairing callback. CONNECTED comes from
     * onConnected; FAILED comes from onError and from each pairing failure. onDisconnected and
     * success offer nothing, so a disconnect alone leaves a blocked caller waiting for its 30 s
     * timeout.
     */
    private fun attemptMoby5500Connection(
        context: Context,
        device: Device,
        callbacks: BluetoothDeviceCallbacks,
        finished: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>,
        activityRequiredCallback: ActivityRequiredCallback
    ) {
        config.ruaDeviceManager.getConfigurationManager().activateDevice(device)
        config.ruaDeviceManager.initialize(context, true, object : DeviceStatusHandler {
            override fun onConnected() {
                callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                finished.offer(BluetoothDeviceConnectionStatus.CONNECTED)
            }

            override fun onError(error: String?) {
                callbacks.onDeviceFailure(device.name, "Error: $error")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            override fun onDisconnected() {
                // nothing
            }
        }, object : LedPairingCallback {
            override fun success() {
                // nothing
            }

            override fun notSupported() {
                callbacks.onDeviceFailure(device.name, "Bluetooth pairing not supported!")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            override fun fail() {
                callbacks.onDeviceFailure(device.name, "Bluetooth pairing failed!")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            override fun canceled() {
                callbacks.onDeviceFailure(device.name, "Bluetooth pairing canceled!")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            // Receives the LED pattern to confirm. Without an activity it reports the failure and
            // then cancels through the confirmation callback.
            override fun confirmLedSequence(
                ledSequenceList: MutableList<LedSequence>,
                ledPairingConfirmationCallback: LedPairingConfirmationCallback
            ) {
                val activity = activityRequiredCallback.getActivity()
                if (activity != null) {
                    showPairingDialog(activity, ledPairingConfirmationCallback, ledSequenceList)
                } else {
                    callbacks.onDeviceFailure(device.name, "No dialog callbacks!")
                    ledPairingConfirmationCallback.cancel()
                }
            }
        })
    }

    /**
     * Same steps as attemptMoby5500Connection without the LED pairing callback: only onConnected
     * and onError reach the queue.
     */
    private fun attemptMoby8500Connection(
        context: Context,
        device: Device,
        callbacks: BluetoothDeviceCallbacks,
        finished: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>
    ) {
        config.ruaDeviceManager.getConfigurationManager().activateDevice(device)
        config.ruaDeviceManager.initialize(context, true, object : DeviceStatusHandler {
            override fun onConnected() {
                callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                finished.offer(BluetoothDeviceConnectionStatus.CONNECTED)
            }

            override fun onError(error: String?) {
                callbacks.onDeviceFailure(device.name, "Error: $error")
                finished.offer(BluetoothDeviceConnectionStatus.FAILED)
            }

            override fun onDisconnected() {
                // Do nothing
            }

        })
    }

    /**
     * The layout is inflated with the builder's themed context. pairingLedView is null when the id
     * is absent, which the safe call on show allows. Each button dismisses the dialog, as
     * AlertDialog buttons do, and passes restart, confirm or cancel to
     * ledPairingConfirmationCallback.
     */
    private fun showPairingDialog(activity: Activity, ledPairingConfirmationCallback: LedPairingConfirmationCallback, ledSequenceList: List<LedSequence>) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.rua_lib_confirm_led_dialog_title)
        val view = View.inflate(builder.context, R.layout.rua_lib_dialog_pairing_led, null)
        val pairingLedView = view.findViewById<PairingLedView>(R.id.pairingLedView)

        builder.setView(view)
        builder.setCancelable(false)

        builder.setNeutralButton(R.string.rua_lib_confirm_dialog_restart) { _, _ ->
            ledPairingConfirmationCallback.restartLedPairingSequence()
        }

        builder.setPositiveButton(R.string.rua_lib_confirm_dialog_confirm) { _, _ ->
            ledPairingConfirmationCallback.confirm()
        }

        builder.setNegativeButton(R.string.rua_lib_confirm_dialog_cancel) { _, _ ->
            ledPairingConfirmationCallback.cancel()
        }

        builder.create().show()
        pairingLedView?.show(ledSequenceList)
    }

    /**
     * Stops at the first permission not granted and logs only that one. It requests nothing, and
     * an empty list returns true.
     */
    private fun checkPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                logger.w("Permission $permission not met!")
                return false
            }
        }
        return true
    }

    /**
     * Reports matches one at a time: each accepted discovery goes to onDevicesAvailable as a
     * one-element list. onDiscoveryComplete only logs, so callbacks are never told that the search
     * ended. The two RSSI bounds are checked separately by the range helpers below.
     */
    @JvmOverloads
    fun getDevices(
        context: Context,
        commTypes: ArrayList<CommunicationType>,
        callbacks: BluetoothEventCallbacks<Device>,
        minimumRssi: Short = DEFAULT_RSSI_LOW,
        maximumRssi: Short = DEFAULT_RSSI_HIGH
    ) {
        val minRssi = withinRssiRangeLow(minimumRssi, maximumRssi)
        val maxRssi = withinRssiRangeHigh(minimumRssi, maximumRssi)

        config.ruaDeviceManager.searchDevices(context, true, 5000, minRssi, maxRssi, commTypes,
            object : SearchListener {
                override fun onDeviceDiscovered(device: Device?) {
                    device?.let {
                        // A null from any step drops the device. The steps are: supported device
                        // type, then a Bluetooth or AudioJack link, then a non-null name. Example:
                        // a MOBY5500 found on Usb passes the first step, fails the second and is
                        // only logged.
                        when (device.deviceType) {
                            DeviceType.RP450c,
                            DeviceType.RP45BT,
                            DeviceType.RP45USB,
                            DeviceType.MOBY5500,
                            DeviceType.MOBY8500 -> true
                            else -> false
                        }.takeIf { ok ->
                            if(!ok) logger.i("Found unsupported RUA device ${device.name} of deviceType: ${device.deviceType}.")
                            ok
                        }?.let {
                            when (device.connectionType) {
                                CommunicationType.Bluetooth,
                                CommunicationType.AudioJack -> true
                                else -> false
                            }
                        }?.takeIf { ok ->
                            if(!ok) logger.i("Found RUA device ${device.name} of connectionType: ${device.connectionType}.")
                            ok
                        }?.takeIf {
                            if(device.name != null) {
                                true
                            } else {
                                logger.i("Ignoring found RP device because it does not have a valid name.")
                                false
                            }
                        }?.let {
                            callbacks.onDevicesAvailable(listOf(device))
                        }
                    }
                }

                override fun onDiscoveryComplete() {
                    logger.i("RUA Device Discovery Complete")
                }

            })
    }

    /**
     * Stops a running discovery only; it touches no queue, so a blocked connect call keeps
     * waiting.
     */
    fun cancel() {
        config.ruaDeviceManager.cancelSearch()
    }

    /**
     * Returns maximumRssi when it lies in [-100, -26] and is above minimumRssi, otherwise -26 with
     * a warning. Example: (-90, -40) gives -40. (-40, -90) gives -26, and withinRssiRangeLow then
     * gives -100, so the full default window is searched.
     */
    internal fun withinRssiRangeHigh(minimumRssi: Short, maximumRssi: Short): Short {
        return if (minimumRssi >= maximumRssi || maximumRssi < DEFAULT_RSSI_LOW || maximumRssi > DEFAULT_RSSI_HIGH) {
            DEFAULT_RSSI_HIGH.also { default -> logger.w("Invalid RSSI, defaulting to $default") }
        } else {
            maximumRssi
        }
    }

    /**
     * Same check for minimumRssi, with -100 as the fallback. Each bound is judged on its own:
     * (-120, -50) gives a low of -100, since -120 is below the floor, while the high stays -50.
     */
    internal fun withinRssiRangeLow(minimumRssi: Short, maximumRssi: Short): Short {
        return if (minimumRssi >= maximumRssi || minimumRssi < DEFAULT_RSSI_LOW || minimumRssi > DEFAULT_RSSI_HIGH) {
            DEFAULT_RSSI_LOW.also { default -> logger.w("Invalid RSSI, defaulting to $default") }
        } else {
            minimumRssi
        }
    }
}
