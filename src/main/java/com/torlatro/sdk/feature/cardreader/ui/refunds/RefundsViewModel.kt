/*
 * Bridges a card refund action to PaymentRefundsViewModel. start records the action once and, on
 * an IO coroutine, asks RefundsManager for the original card payment by its reference. The
 * callback's outcome becomes a view intent. On success it is Start, with RefundInfo built from the
 * payment plus the action's amount and refund reference. On failure it is RetrievePaymentFailed,
 * carrying the reason. The UI observes state as LiveData and sends further intents through
 * viewIntent, which feeds the same inner view model.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class RefundsViewModel : ViewModel() {

    private lateinit var action: CardAction.CardRefund
    private val monitoredViewModelScope = viewModelScope.asMonitored
    private val viewModel: PaymentRefundsViewModel = PaymentRefundsViewModel()
    val state: LiveData<PaymentRefundsViewModel.State> = viewModel.state.toLiveData()

    fun start(action: CardAction.CardRefund, refundsManager: RefundsManager) {
        // Later calls, such as from a view recreated against the same ViewModel, are ignored, so
        // the payment is fetched at most once and the first action is kept.
        if (::action.isInitialized) return
        this.action = action
        fetch(refundsManager)
    }

    private fun fetch(refundsManager: RefundsManager) {
        monitoredViewModelScope.launch(Dispatchers.IO) {
            // With no payment reference, nothing is fetched and no intent is sent.
            action.paymentReferenceId
                ?.let { fetchReference(it, refundsManager) }
        }
    }

    /**
     * Suspends the launched coroutine until RefundsManager calls back; each callback posts its
     * intent and then resumes the coroutine once.
     */
    private suspend fun fetchReference(transactionReference: String, refundsManager: RefundsManager) =
        suspendCancellableCoroutine<Unit> { continuation ->
            refundsManager.retrieveCardPayment(
                transactionReference,
                object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                    override fun onSuccess(payload: CardPaymentPayload) {
                        val data = RefundInfo.Builder(payload)
                            .amount(action.amount)
                            .reference(action.refundReference)
                            .build()
                        viewIntent(PaymentRefundsViewModel.ViewIntent.Start(data))
                        continuation.resume(Unit)
                    }

                    override fun onFailure(reason: RetrieveCardPaymentFailureReason?) {
                        viewIntent(PaymentRefundsViewModel.ViewIntent.Internal.RetrievePaymentFailed(reason))
                        continuation.resume(Unit)
                    }
                }
            )
        }

    fun viewIntent(viewIntent: PaymentRefundsViewModel.ViewIntent) = viewModel.intent(viewIntent)
}
