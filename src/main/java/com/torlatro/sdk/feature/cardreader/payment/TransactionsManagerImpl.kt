/*
 * Keeps the scheduled transactions as a state of active and finished lists that changes only
 * through actions posted to eventsLoop. Scheduling creates a transaction with a new random id
 * through the factory and appends it to the active list. mutableState is created with a
 * TransactionsManagerImplStateMutator holding this manager. mutate compares the old and new state:
 * it publishes the active list, then tells the accessibility factory about each transaction that
 * newly appeared, observes it and starts it. When a transaction reaches Approved or Failed, its
 * observer posts TransactionFinished, which moves it from the active list to the finished one.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.Action
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager.State
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * Keeps the scheduled transactions: each starts when scheduled and is moved to the finished ones
 * when it is approved or fails.
 */
internal class TransactionsManagerImpl(
    override val stateManagers: List<ReaderStateManager>,
    override val paymentSettings: PaymentConfigurationManager,
    private val eventsLoop: EventsLoop,
    private val factory: TransactionFactory,
    private val transactionAccessibilityFactory: TransactionAccessibilityFactory,
    private val paypalClientMetaDataId: () -> String?,
) : TransactionsManager {

    /**
     * Holds the same list as the state's active transactions; mutate rewrites it on every state
     * change, finishes included.
     */
    private val mutableActiveTransactions = MutableStateFlow<List<Transaction>>(emptyList())
    override val activeTransactions: StateFlow<List<Transaction>> = mutableActiveTransactions

    private val mutableState = MutableState.create<State>(State.Empty, TransactionsManagerImplStateMutator(this))
    override val state: com.torlatro.sdk.commons.state.State<State> = mutableState

    /**
     * The work is posted to eventsLoop, so the state changes on that loop in posting order and the
     * caller returns before the change happens.
     */
    override fun action(action: Action) = eventsLoop.post {
        when (action) {
            is Action.ScheduleTransaction -> {
                // Each schedule gets a fresh UUID, so two identical ScheduleTransaction actions
                // create two separate transactions.
                val transaction = factory.create(UUID.randomUUID(), action.amount, action.reference, action.tippingConfiguration, action.features)
                // From State.Empty both lists read as empty, so the first schedule gives
                // HasTransaction([t], []).
                mutableState.update { current -> State.HasTransaction(current.active + transaction, current.finished) }
            }
            is Action.TransactionFinished -> mutableState.update { current ->
                val (finished, active) = current.active.partition { it.id == action.id }
                // The transaction whose id matches moves to finished and the rest stay active. For
                // an unknown or already finished id, nothing moves, but a new HasTransaction with
                // the same lists is still built.
                State.HasTransaction(active, current.finished + finished)
            }
        }
    }

    /**
     * Any state that is not HasTransaction, such as Empty, counts as having no transactions.
     */
    private val State.active get() = (this as? State.HasTransaction)?.active.orEmpty()
    private val State.finished get() = (this as? State.HasTransaction)?.finished.orEmpty()

    /** Starts each newly scheduled transaction and publishes the active ones. */
    internal fun mutate(old: State, new: State) {
        // Only transactions in the new active list and not in the old one get started, so the
        // finishing update starts nothing again.
        mutableActiveTransactions.value = new.active
        (new.active - old.active.toSet()).forEach { transaction ->
            transactionAccessibilityFactory.onTransactionStarted(transaction.id)
            // The observer runs on eventsLoop. Any Approved or Failed state it sees posts
            // TransactionFinished, and a repeat finds nothing left to move.
            transaction.state.addObserver(StateObserver { state ->
                if (state is Transaction.State.Approved || state is Transaction.State.Failed) {
                    // Accessibility is told that the transaction ended before the transaction is
                    // moved to the finished list.
                    transactionAccessibilityFactory.onTransactionFinished(transaction.id)
                    action(Action.TransactionFinished(transaction.id))
                }
            }, eventsLoop)
            // The risk data id goes with the payment; a payment goes on without one.
            (transaction as? TransactionImpl)?.start(eventsLoop, runCatching(paypalClientMetaDataId).getOrNull())
        }
    }
}
