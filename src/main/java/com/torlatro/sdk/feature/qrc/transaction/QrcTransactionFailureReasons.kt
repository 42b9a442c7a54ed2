package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.network.QrcSocket

/** Why an amount was refused; only called on a result that isn't Ok. */
internal fun PaymentTypeValidator.Result.toQrcTransactionFailureReason(): QrcTransactionFailureReason = when (this) {
    is PaymentTypeValidator.Result.AboveMaximum -> QrcTransactionFailureReason.AboveMaximum(amount)
    is PaymentTypeValidator.Result.BelowMinimum -> QrcTransactionFailureReason.BelowMinimum(amount)
    PaymentTypeValidator.Result.Ok -> QrcTransactionFailureReason.TechnicalError
}

/** Why the socket ended the session: a timeout or the buyer's cancel, else a technical error. */
internal fun QrcSocket.ErrorType.toFailureReason(): QrcTransactionFailureReason = when (this) {
    QrcSocket.ErrorType.Timeout -> QrcTransactionFailureReason.Timeout
    QrcSocket.ErrorType.Cancelled -> QrcTransactionFailureReason.CancelledByBuyer
    else -> QrcTransactionFailureReason.TechnicalError
}
