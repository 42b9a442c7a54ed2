package com.torlatro.sdk.feature.cardreader.payment

// Bound reference to TransactionsManagerImpl.mutate, applied on every state transition
internal class TransactionsManagerImplStateMutator(private val receiver: Any?) :
    (TransactionsManager.State, TransactionsManager.State) -> Unit {

    /**
     * Forwards both states to mutate. A receiver that is not a TransactionsManagerImpl fails the
     * cast with ClassCastException.
     */
    override fun invoke(old: TransactionsManager.State, new: TransactionsManager.State) {
        (receiver as TransactionsManagerImpl).mutate(old, new)
    }
}
