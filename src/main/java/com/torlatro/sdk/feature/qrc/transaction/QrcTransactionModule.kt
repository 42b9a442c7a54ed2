/*
 * Turns a checkout into a cold flow of transaction states, each paired with its transaction. When
 * collected, scheduleTransaction reads organization and currency. If either is missing it emits
 * one not-authenticated result; otherwise the injected factory builds a transaction that
 * performTransaction starts. That helper relays an observer's events until they complete, then
 * detaches the observer. Upstream work runs on Dispatchers.IO.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import java.util.Currency
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import okhttp3.OkHttpClient

internal class QrcTransactionModule(
    private val userModule: UserModule,
    okHttpClient: OkHttpClient,
    private val transactionFactory: (QrcTransactionInfoInternal) -> QrcTransactionInternal
) : Loggable {

    /**
     * Recomputed on every read; null when the user module has no organization UUID or no currency.
     */
    private val paymentInfo: PaymentInfo?
        get() = userModule.organizationUUID?.let { organizationUUID ->
            userModule.currency?.code?.let { code ->
                PaymentInfo(
                    Currency.getInstance(
                        code
                    ), organizationUUID
                )
            }
        }

    private fun performTransaction(
        info: PaymentInfo,
        transaction: QrcTransactionInternal
    ): Flow<QrcTransactionInternal.State> = flow {
        val observer =
            TransactionObserver()
        // Registered before Start is sent, so state changes caused by starting reach the observer.
        transaction.state.addObserver(observer)

        transaction.action(QrcTransactionInternal.Action.Start)

        // Stop observing the transaction state once the event flow completes
        emitAll(observer.events.onCompletion {
            // onCompletion also runs on error or cancellation, so the observer is detached in
            // every case.
            transaction.state.removeObserver(
                observer
            )
        })
    }

    fun scheduleTransaction(
        id: UUID,
        checkout: QrcCheckout,
        reference: String? = null
    ): Flow<TransactionFlow> = flow<TransactionFlow> {
        // Read once so the null check and the values used below come from one snapshot of the
        // getter.
        val paymentInfo = paymentInfo
        debug("Schedule transaction for: $paymentInfo")
        // Without an organization or currency no transaction is created, and the flow emits
        // exactly one result and completes.
        if (paymentInfo == null) {
            debug("notAuthenticatedTransaction($id)")
            emit(notAuthenticatedTransaction(id))
        } else {

            val transactionInfo =
                QrcTransactionInfoInternalImpl(
                    id,
                    paymentInfo.currency,
                    paymentInfo.organization,
                    checkout,
                    reference
                )
            val transaction = transactionFactory(transactionInfo)
            // Each state from performTransaction is wrapped with the same transaction instance.
            emitAll(performTransaction(paymentInfo, transaction).map {
                TransactionFlow(
                    it,
                    transaction
                )
            })
        }
    }.flowOn(Dispatchers.IO)
}
