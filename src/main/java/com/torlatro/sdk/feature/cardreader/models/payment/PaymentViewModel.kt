/*
 * Holds the payment screen state and moves it on each intent through a pure reducer run inside
 * MutableState.update, starting from Started. Canceled is terminal: once reached, no later intent
 * changes the state.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.ViewModel

/**
 * payment feature log
 */
val Log.Companion.PaymentViewModel: Log by lazy { Log.get("PaymentViewModel") }

/**
 * The card payment screen: it waits for Bluetooth while Bluetooth is off, and ends when the
 * merchant cancels.
 */
class PaymentViewModel : ViewModel<PaymentViewModel.State, PaymentViewModel.ViewIntent> {

    private val mutableState = MutableState.create<State>(State.Started)

    override val state: com.torlatro.sdk.commons.state.State<State> = mutableState

    override fun intent(intent: ViewIntent) {
        Log.PaymentViewModel.d("Intent $intent")
        mutableState.update { reduce(it, intent) }
    }

    private fun reduce(state: State, intent: ViewIntent): State = when {
        // Checked first so that a Bluetooth change after a cancel cannot bring the screen back.
        state is State.Canceled -> state
        intent is ViewIntent.Cancel -> State.Canceled
        // Bluetooth events switch freely between the two live states, e.g.
        // BluetoothStateChanged(false) then BluetoothStateChanged(true) gives BluetoothDisabled
        // then Started.
        intent is ViewIntent.BluetoothStateChanged -> if (intent.enabled) State.Started else State.BluetoothDisabled
        else -> state
    }

    sealed class State {
        object Started : State()
        object BluetoothDisabled : State()
        object Canceled : State()
    }

    sealed class ViewIntent {
        object Cancel : ViewIntent()
        class BluetoothStateChanged(val enabled: Boolean) : ViewIntent()
    }
}
