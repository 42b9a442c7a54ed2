/*
 * Bridges a callback-style state observer to a Flow through an unbounded channel.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.commons.state.StateObserver
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Hands a transaction's states on as [events], which ends after Completed or Failed.
 */
internal class TransactionObserver : StateObserver<QrcTransactionInternal.State> {
    private val channel = Channel<QrcTransactionInternal.State>(Channel.UNLIMITED)

    val events: Flow<QrcTransactionInternal.State> = channel.receiveAsFlow()

    override fun onNext(state: QrcTransactionInternal.State) {
        // With an unlimited channel, trySend succeeds until the channel is closed, so onNext never
        // blocks; states sent after a terminal one do not reach the flow.
        channel.trySend(state)
        if (state is QrcTransactionInternal.State.Completed || state is QrcTransactionInternal.State.Failed) {
            // Closing after the send lets collectors receive the terminal state and then finish.
            channel.close()
        }
    }
}
