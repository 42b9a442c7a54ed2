/*
 * Tracks the refund flow as a state machine: Loading, then Confirm once the payment info arrives,
 * then Refunding after the merchant confirms, and finally Completed or Failed. Each intent is
 * logged and folded into the state by a pure reducer inside MutableState.update. Internal intents
 * carry results from outside the view, and any intent that does not fit the current state is
 * ignored.
 */
package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.ui.FailureReason

/**
 * refunds feature log
 */
val Log.Companion.PaymentRefundsViewModel: Log by lazy { Log.get("PaymentRefundsViewModel") }

/**
 * The refund screen: the payment is looked up, the merchant confirms the refund, then it is made.
 */
class PaymentRefundsViewModel : ViewModel<PaymentRefundsViewModel.State, PaymentRefundsViewModel.ViewIntent> {

    private val mutableState = MutableState.create<State>(State.Loading)

    override val state: com.torlatro.sdk.commons.state.State<State> = mutableState

    override fun intent(intent: ViewIntent) {
        Log.PaymentRefundsViewModel.d("Intent $intent")
        mutableState.update { reduce(it, intent) }
    }

    /**
     * Only the listed state and intent pairs move forward; e.g. Confirm arriving while still
     * Loading returns Loading unchanged, and Completed and Failed accept nothing further.
     */
    private fun reduce(state: State, intent: ViewIntent): State = when {
        state is State.Loading && intent is ViewIntent.Start -> State.Confirm(intent.info)
        state is State.Loading && intent is ViewIntent.Internal.RetrievePaymentFailed -> State.Failed(intent.reason)
        // Carries the info over from Confirm, since the Confirm intent itself holds none.
        state is State.Confirm && intent is ViewIntent.Confirm -> State.Refunding(state.info)
        state is State.Refunding && intent is ViewIntent.Internal.RefundCompleted -> State.Completed(intent.payload)
        state is State.Refunding && intent is ViewIntent.Internal.RefundFailed -> State.Failed(intent.reason)
        else -> state
    }

    sealed class State {
        object Loading : State()
        class Confirm(val info: RefundInfo) : State()
        class Refunding(val info: RefundInfo) : State()
        class Completed(val payload: RefundPayload) : State()
        /**
         * Both lookup and refund failures end here, with their nullable reasons stored unchanged.
         */
        class Failed(val reason: FailureReason?) : State()
    }

    sealed class ViewIntent {
        class Start(val info: RefundInfo) : ViewIntent()
        object Confirm : ViewIntent()

        sealed class Internal : ViewIntent() {
            class RetrievePaymentFailed(val reason: RetrieveCardPaymentFailureReason?) : Internal()
            class RefundCompleted(val payload: RefundPayload) : Internal()
            class RefundFailed(val reason: RefundFailureReason?) : Internal()
        }
    }
}
