package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/** Checks that a scheduled payment can be taken at all before a reader is asked. */
internal interface PaymentMethodValidator {
    /** Null when the payment can go ahead. */
    fun validate(amount: Long): TransactionFailureReason?
}

internal class PaymentMethodValidatorImpl(private val translations: Translations) : PaymentMethodValidator {
    override fun validate(amount: Long): TransactionFailureReason? =
        if (amount <= 0) TransactionFailureReason.InvalidAmount(translations) else null
}
