package com.torlatro.sdk.core.payment

/**
 * Checks an amount against the limits of a payment type before a payment of that type starts.
 */
interface PaymentTypeValidator {
    fun validate(amount: Long): Result

    sealed class Result {
        object Ok : Result()
        /** [amount] is the type's maximum. */
        class AboveMaximum(val amount: Long) : Result()
        /** [amount] is the type's minimum. */
        class BelowMinimum(val amount: Long) : Result()
    }
}
