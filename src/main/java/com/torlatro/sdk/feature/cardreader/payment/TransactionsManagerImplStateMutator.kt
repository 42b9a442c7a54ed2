package com.torlatro.sdk.feature.cardreader.payment

// Bound reference to TransactionsManagerImpl.mutate, applied on every state transition
internal class TransactionsManagerImplStateMutator(private val receiver: TransactionsManagerImpl) :
    (TransactionsManager.State, TransactionsManager.State) -> Unit {

    /**
     * Forwards both states to mutate.
     */
    override fun invoke(old: TransactionsManager.State, new: TransactionsManager.State) {
        receiver.mutate(old, new)
    }
}
