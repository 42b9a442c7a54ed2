package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.MutableState

/** Whether a reader can be reached now: a connected reader, or Bluetooth to find one. */
internal interface ReaderConnectionAvailabilityChecker {
    val state: MutableState<State>

    sealed class State {
        object Available : State()

        object BluetoothDisabled : State()
    }
}
