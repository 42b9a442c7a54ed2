package com.torlatro.sdk.feature.qrc.transaction

import java.util.Currency
import java.util.UUID

/** What a QR payment is taken in and for whom: the merchant's currency and organization. */
internal data class PaymentInfo(val currency: Currency, val organization: String)

/** The only state of a payment asked for while no merchant is signed in. */
internal fun notAuthenticatedTransaction(id: UUID): TransactionFlow =
    TransactionFlow(QrcTransactionInternal.State.Failed(id, QrcTransactionFailureReason.NotAuthenticated))
