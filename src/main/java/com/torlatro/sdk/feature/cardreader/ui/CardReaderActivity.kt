/*
 * Hosts one card reader action read from the launching intent. onCreate sends a Refund to refund
 * and a Payment to pay, and every outcome goes through finish(result). A payment runs in two
 * stages: a readers observer waits for a connected reader, then charge replaces it with a
 * transactions observer that waits for the scheduled transaction and follows it until it is
 * approved or fails. A refund is driven by RefundsViewModel's states, and the activity calls the
 * refunds manager when the state reaches Refunding. All manager observers run on the main events
 * loop.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.ui.payment.CardFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundsViewModel
import com.torlatro.sdk.ui.FailureReason
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.putTorlatroResult

/**
 * Runs a [CardReaderAction] started through [ActionUtils]; until a reader is attached it asks for
 * one, and cancelling answers with the action's Canceled result. A payment is charged on the
 * readers manager's first connected reader and answers Completed, Failed, or Canceled when the
 * customer or merchant cancels it.
 */
class CardReaderActivity : AppCompatActivity() {

    /**
     * Read once from the intent. When there is no action extra, onCreate starts neither flow and
     * cancel answers CardPaymentResult.Canceled.
     */
    internal val action: CardReaderAction? by lazy {
        // The single-argument getParcelableExtra is deprecated on newer Android versions; the
        // warning is suppressed.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<CardReaderAction>(ActionUtils.EXTRA_ACTION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.torlatro_activity_card_reader)
        // Initial prompt; charge and the refund states replace it later.
        message.setText(R.string.torlatro_attach_card_reader)
        // The cancel button and the back key both go through cancel.
        requireViewById<Button>(R.id.torlatro_card_reader_cancel).setOnClickListener { cancel() }
        (action as? CardReaderAction.Refund)?.let(::refund)
        (action as? CardReaderAction.Payment)?.let(::pay)
    }

    /** The running payment, once a reader was found; only touched on the main thread. */
    private var transaction: Transaction? = null
    /**
     * Non-null only while the activity waits for a reader. The readers lambda checks it, so a
     * state delivered after stopWatchingReaders cannot start a charge.
     */
    private var readersObserver: StateObserver<ReadersManager.State>? = null
    /**
     * Kept so that onDestroy can remove the observer if the scheduled transaction never appeared.
     */
    private var transactionsObserver: StateObserver<TransactionsManager.State>? = null

    private fun pay(payment: CardReaderAction.Payment) {
        // Without a configured feature nothing is observed, and the screen stays on its prompt
        // until it is cancelled.
        val feature = CardReaderFeatureConfig.feature ?: return
        // The first Connected reader in each readers state is only a condition. Charging also
        // needs no transaction yet and the observer still registered, so states that follow the
        // first charge do nothing.
        val observer = StateObserver<ReadersManager.State> { state ->
            val reader = (state as? ReadersManager.State.HasReaders)?.readers?.firstOrNull { it is CardReaderState.Connected }
            if (reader != null && transaction == null && readersObserver != null) charge(feature.transactionsManager, payment)
        }
        readersObserver = observer
        feature.readersManagerState.addObserver(observer, EventsLoop.main)
    }

    /** Schedules the payment and follows it from its appearance among the active transactions. */
    private fun charge(transactionsManager: TransactionsManager, payment: CardReaderAction.Payment) {
        // Clears readersObserver first, so no second charge can start.
        stopWatchingReaders()
        message.setText(R.string.torlatro_present_card)
        // Registered before the schedule action is sent, so the state in which the transaction
        // first appears is observed.
        transactionsManager.state.addObserver(object : StateObserver<TransactionsManager.State> {
            override fun onNext(state: TransactionsManager.State) {
                // States without an active transaction matching the payment's reference are
                // skipped; the first match is taken.
                val scheduled = (state as? TransactionsManager.State.HasTransaction)?.active
                    ?.firstOrNull { it.reference == payment.reference } ?: return
                // Removed once matched, so later states cannot attach a second result observer to
                // the same transaction.
                transactionsManager.state.removeObserver(this)
                transaction = scheduled
                // Only Approved and Failed end the screen; any other transaction state is ignored.
                scheduled.state.addObserver(StateObserver { result ->
                    when (result) {
                        is Transaction.State.Approved -> finish(CardPaymentResult.Completed(result.payload))
                        is Transaction.State.Failed -> finish(result.reason.toPaymentResult())
                        else -> Unit
                    }
                }, EventsLoop.main)
            }
        }.also { transactionsObserver = it }, EventsLoop.main)
        // Tipping defaults to InternalTippingConfiguration(0) when the payment carries none;
        // installments become the FEATURE_INSTALMENTS flag or 0.
        transactionsManager.action(
            TransactionsManager.Action.ScheduleTransaction(
                payment.amount,
                payment.reference,
                payment.tippingConfiguration ?: InternalTippingConfiguration(0),
                if (payment.enableInstallments) TransactionsManager.FEATURE_INSTALMENTS else 0,
            )
        )
    }

    /**
     * CanceledByUser maps to Canceled, NetworkError to a network failure, and every other reason
     * to a technical error carrying the reason's description.
     */
    private fun TransactionFailureReason.toPaymentResult(): TorlatroResult = when (this) {
        is TransactionFailureReason.CanceledByUser -> CardPaymentResult.Canceled()
        is TransactionFailureReason.NetworkError -> CardPaymentResult.Failed(CardFailureReason.NetworkError())
        else -> CardPaymentResult.Failed(CardFailureReason.TechnicalError(description))
    }

    /**
     * Calls after the first do nothing, since readersObserver is then null.
     */
    private fun stopWatchingReaders() {
        readersObserver?.let { CardReaderFeatureConfig.feature?.readersManagerState?.removeObserver(it) }
        readersObserver = null
    }

    /**
     * Removes the readers and transactions observers, because the managers are held by the feature
     * config object and outlive this activity.
     */
    override fun onDestroy() {
        stopWatchingReaders()
        transactionsObserver?.let { CardReaderFeatureConfig.feature?.transactionsManager?.state?.removeObserver(it) }
        transactionsObserver = null
        super.onDestroy()
    }

    /**
     * Looked up on each access, so it works only after setContentView.
     */
    private val message: TextView get() = requireViewById(R.id.torlatro_card_reader_message)

    /**
     * Looks the refunded payment up, asks for confirmation, refunds it and answers the result.
     */
    private fun refund(refund: CardReaderAction.Refund) {
        // Without a configured refunds manager, no refund starts.
        val refundsManager = CardReaderFeatureConfig.refundsManager ?: return
        val viewModel = ViewModelProvider(this)[RefundsViewModel::class.java]
        val confirm = requireViewById<Button>(R.id.torlatro_card_reader_confirm)
        confirm.setOnClickListener { viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Confirm) }
        // Observed with this activity as the lifecycle owner; each state updates the confirm
        // button and the message.
        viewModel.state.observe(this) { state ->
            confirm.visibility = if (state is PaymentRefundsViewModel.State.Confirm) View.VISIBLE else View.GONE
            when (state) {
                is PaymentRefundsViewModel.State.Loading -> message.setText(R.string.torlatro_refund_loading)
                is PaymentRefundsViewModel.State.Confirm ->
                    message.text = getString(R.string.torlatro_refund_confirm, state.info.amount.formatted(state.info.payment.currency))
                is PaymentRefundsViewModel.State.Refunding -> {
                    message.setText(R.string.torlatro_refund_running)
                    // The refund call starts from the observer when the state turns Refunding. Its
                    // success or failure goes back to the view model as an internal intent.
                    refundsManager.refund(state.info, object : RefundsManager.Callback<RefundPayload, RefundFailureReason> {
                        override fun onSuccess(payload: RefundPayload) =
                            viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Internal.RefundCompleted(payload))

                        override fun onFailure(reason: RefundFailureReason?) =
                            viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Internal.RefundFailed(reason))
                    })
                }
                is PaymentRefundsViewModel.State.Completed -> finish(RefundResult.Completed(state.payload))
                is PaymentRefundsViewModel.State.Failed -> finish(RefundResult.Failed(state.reason.toRefundFailure()))
            }
        }
        // Started after the observer is attached.
        viewModel.start(refund, refundsManager)
    }

    /** A failed lookup is answered as the refund's failure, with the same text. */
    private fun FailureReason?.toRefundFailure(): RefundFailureReason = when (this) {
        is RefundFailureReason -> this
        is RetrieveCardPaymentFailureReason.NotFound -> RefundFailureReason.NotFound(description)
        is RetrieveCardPaymentFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized(description)
        is RetrieveCardPaymentFailureReason.NetworkError -> RefundFailureReason.NetworkError(description)
        is RetrieveCardPaymentFailureReason.TechnicalError -> RefundFailureReason.TechnicalError(description)
        else -> RefundFailureReason.Failed(getString(com.torlatro.sdk.feature.cardreader.payment.R.string.refunds_failure_generic))
    }

    /** Minor units in the payment's currency, e.g. 1250 EUR as "€12.50"; without a currency the bare number. */
    private fun Long.formatted(currency: String?): String {
        // A null currency returns the plain number before any lookup. An unknown code makes
        // Currency.getInstance throw IllegalArgumentException.
        val code = java.util.Currency.getInstance(currency ?: return toString())
        // Shifts by the currency's fraction digits: 1250 with EUR (2 digits) gives 12.50, and with
        // JPY (0) it stays 1250. coerceAtLeast(0) covers currencies that report -1.
        return CurrencyFormatter.Builder().currency(code).build()
            .format(toBigDecimal().movePointLeft(code.defaultFractionDigits.coerceAtLeast(0))).toString()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back behaves like the cancel button.
        cancel()
    }

    private fun cancel() {
        // Stops waiting for a reader first, so a reader connecting during cancellation starts no
        // charge.
        stopWatchingReaders()
        // A running payment ends through the reader, which answers its Canceled result.
        transaction?.let { return it.cancel() }
        // Without a running payment, the result follows the action type: Refund gives
        // RefundResult, Transaction gives RetrieveResult, and anything else, including no action,
        // gives CardPaymentResult.
        val result: TorlatroResult = when (action) {
            is CardReaderAction.Refund -> RefundResult.Canceled()
            is CardReaderAction.Transaction -> RetrieveResult.Canceled()
            else -> CardPaymentResult.Canceled()
        }
        finish(result)
    }

    /**
     * The result travels on the launching intent, always with RESULT_OK. Callers tell completed,
     * failed and canceled apart by the result object, not by the result code.
     */
    internal fun finish(result: TorlatroResult) {
        setResult(Activity.RESULT_OK, intent.putTorlatroResult(result))
        finish()
    }
}
