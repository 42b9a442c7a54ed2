/*
 * Works out whether a card reader connection can currently be offered, by combining the Bluetooth
 * state flow with the readers manager state flow. Each combined emission is reduced to Available
 * or BluetoothDisabled and written into state, which other components can observe. The collection
 * runs in this object's own scope on the events loop dispatcher. It starts only when
 * onReadersManagerStateReady is called, and until then state keeps its initial value.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.CoroutineContext

internal class ReaderConnectionAvailabilityCheckerImpl(
    eventsLoop: EventsLoop,
    private val bluetooth: Bluetooth,
) : ReaderConnectionAvailabilityChecker, CoroutineScope {

    private val logger = Log.get("ReaderConnectionAvailabilityChecker")

    /**
     * Coroutines launched here run on the events loop's dispatcher, with a Job of their own as
     * parent.
     */
    override val coroutineContext: CoroutineContext = eventsLoop.asDispatcher() + Job()

    /**
     * Starts as Available, so callers see Available until both source flows have emitted at least
     * once and combine produces its first value.
     */
    override val state = MutableState.create<ReaderConnectionAvailabilityChecker.State>(
        ReaderConnectionAvailabilityChecker.State.Available,
    )

    fun onReadersManagerStateReady(readersManagerStateFlow: Flow<ReadersManager.State>) {
        bluetooth.state.asFlow().combine(readersManagerStateFlow) { bluetoothState, readersManagerState ->
            val readers = (readersManagerState as? ReadersManager.State.HasReaders)?.readers
            // Only checked against null, so any connected reader is enough to report Available
            // even when Bluetooth is off.
            val connected = readers?.filterIsInstance<CardReaderState.Connected>()?.firstOrNull()
            // This when is used as an expression without an else branch, so it must be exhaustive:
            // a new Bluetooth.State subtype will not compile until it is placed in one group.
            val bluetoothAvailable = when (bluetoothState) {
                is Bluetooth.State.Working,
                is Bluetooth.State.Connecting,
                is Bluetooth.State.Bonding,
                is Bluetooth.State.StoppingClassicScan,
                is Bluetooth.State.StoppingLowEnergyScan,
                is Bluetooth.State.ClassicScanning,
                is Bluetooth.State.LowEnergyScanning,
                is Bluetooth.State.Stopped,
                -> true
                is Bluetooth.State.Denied,
                is Bluetooth.State.Disabled,
                -> false
            }
            // Example: Bluetooth Disabled with a Connected reader gives Available, while Bluetooth
            // Denied with no HasReaders state gives BluetoothDisabled.
            if (connected != null || bluetoothAvailable) {
                ReaderConnectionAvailabilityChecker.State.Available
            } else {
                ReaderConnectionAvailabilityChecker.State.BluetoothDisabled
            }
        }.onEach { state ->
            logger.d("Updating state: $state")
            // The lambda ignores the previous value and replaces it with the newly computed state.
            this.state.update { state }
        }.launchIn(this)
    }
}
