package com.torlatro.sdk.feature.cardreader.payment

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to TransactionsManagerImpl.mutate, applied on every state transition
internal class TransactionsManagerImplStateMutator(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        TransactionsManagerImpl::class.java,
        "mutate",
        "mutate\$torlatro_payments_sdk(Lcom/torlatro/sdk/feature/cardreader/payment/TransactionsManager\$State;Lcom/torlatro/sdk/feature/cardreader/payment/TransactionsManager\$State;)V",
        0,
    ),
    (TransactionsManager.State, TransactionsManager.State) -> Unit {

    /**
     * Forwards both states to mutate, matching the arity 2 given above. A receiver that is not a
     * TransactionsManagerImpl fails the cast with ClassCastException.
     */
    override fun invoke(state: TransactionsManager.State, state1: TransactionsManager.State) {
        (receiver as TransactionsManagerImpl).mutate(state, state1)
    }
}
