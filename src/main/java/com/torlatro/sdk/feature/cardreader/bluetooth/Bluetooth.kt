/*
 * Tracks as one observable state whether Bluetooth can be used, and hands out GATT peripherals and
 * LE scanners. A single BluetoothImpl per process is made by create from the application context.
 * On start it moves from Stopped to Working, Denied or Disabled, follows adapter on/off broadcasts
 * while started, and returns to Stopped on stop. action moves Working to LowEnergyScanning and
 * back. BluetoothImpl never sets Connecting, Bonding, ClassicScanning, StoppingClassicScan or
 * StoppingLowEnergyScan.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.GattPeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.LowEnergyScanner
import com.torlatro.sdk.meta.Platform

/**
 * The device's Bluetooth as the card reader feature uses it: whether it can be used, and what it
 * is busy with.
 */
interface Bluetooth {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun start()

    fun stop()

    /**
     * The LE device at [address]; it connects, trying up to [attempts] times, when its services
     * are first read.
     */
    fun peripheral(address: String, attempts: Int, autoConnect: Boolean): Peripheral

    /** Scan results matching [settings], over the one shared LE scan; Bluetooth must be started. */
    fun newScanner(settings: ScannerSettings): BluetoothScanner

    sealed class State {
        object Stopped : State()
        object Working : State()
        object Connecting : State()
        object Bonding : State()
        object ClassicScanning : State()
        object StoppingClassicScan : State()
        object LowEnergyScanning : State()
        object StoppingLowEnergyScan : State()

        /** The app may not use Bluetooth. */
        object Denied : State()

        /** Bluetooth is off or the device has none. */
        object Disabled : State()

        /**
         * Prints the object's simple name, for example "Working", rather than a default identity
         * string.
         */
        override fun toString(): String = javaClass.simpleName
    }

    companion object {
        /**
         * Shared across callers, so every create returns the first controller, bound to the
         * application context of the first caller.
         */
        private var instance: BluetoothController? = null

        /**
         * Synchronized, so two first calls on different threads cannot each build an instance.
         */
        @Synchronized
        fun create(context: Context): BluetoothController =
            instance ?: BluetoothImpl(context.applicationContext).also { instance = it }
    }
}

/** [Bluetooth] with the actions the scanners ask for. */
interface BluetoothController : Bluetooth {
    fun action(action: Action)

    sealed class Action {
        object StartLowEnergyScan : Action()
        object StopLowEnergyScan : Action()
    }
}

/**
 * Made on first use and then shared, so every reader of this property gets the same logger.
 */
val Log.Companion.bluetoothScanner: Log by lazy { Log.get("BluetoothScanner") }

private class BluetoothImpl(private val context: Context) : BluetoothController {

    /**
     * The state starts at Stopped; start only leaves Stopped, and stop always returns to it.
     */
    private val mutableState = MutableState.create<Bluetooth.State>(Bluetooth.State.Stopped)

    override val state: com.torlatro.sdk.commons.state.State<Bluetooth.State> = mutableState

    /**
     * Read from the system service on each use; null when the device has no Bluetooth manager or
     * adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast that arrives after stop leaves Stopped alone. Otherwise the state is
            // recomputed from scratch, so turning the adapter off during a scan turns
            // LowEnergyScanning into Disabled.
            mutableState.update { current -> if (current == Bluetooth.State.Stopped) current else availability() }
        }
    }

    /** Working when the app may use an enabled adapter. */
    private fun availability(): Bluetooth.State = when {
        // From Android 12 the connect permission is checked before the adapter, so a missing grant
        // reads as Denied even while Bluetooth is on.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ->
            Bluetooth.State.Denied
        adapter?.isEnabled == true -> Bluetooth.State.Working
        else -> Bluetooth.State.Disabled
    }

    override fun start() {
        // The block changes the state only from Stopped, so a second start leaves a running state
        // as it is; the receiver is registered only when update returns true.
        if (!mutableState.update { if (it == Bluetooth.State.Stopped) availability() else it }) return
        context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun stop() {
        if (mutableState.update { Bluetooth.State.Stopped }) context.unregisterReceiver(receiver)
    }

    /**
     * With no adapter, the peripheral gets a null device and fails only when its services are
     * first read.
     */
    override fun peripheral(address: String, attempts: Int, autoConnect: Boolean): Peripheral =
        GattPeripheral(context, address, adapter?.getRemoteDevice(address), attempts, autoConnect)

    /**
     * Built on the first scanner request with its own loop thread; every later newScanner goes
     * through this same instance.
     */
    private val lowEnergyScanner by lazy { LowEnergyScanner(context, this, EventsLoop.create("torlatro-ble-scanner"), Platform) }

    override fun newScanner(settings: ScannerSettings): BluetoothScanner = lowEnergyScanner.newScanner(settings)

    override fun action(action: BluetoothController.Action) {
        mutableState.update { current ->
            when (action) {
                // A scan starts only from Working; from Stopped, Denied, Disabled or any other
                // state, the request leaves the state unchanged.
                BluetoothController.Action.StartLowEnergyScan ->
                    if (current == Bluetooth.State.Working) Bluetooth.State.LowEnergyScanning else current
                // Stopping returns to Working only from the two LE scan states, so a stop after
                // Bluetooth was turned off keeps Disabled.
                BluetoothController.Action.StopLowEnergyScan ->
                    if (current == Bluetooth.State.LowEnergyScanning || current == Bluetooth.State.StoppingLowEnergyScan) Bluetooth.State.Working else current
            }
        }
    }
}
