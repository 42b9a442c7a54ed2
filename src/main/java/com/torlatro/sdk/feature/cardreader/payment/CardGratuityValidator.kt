package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * Checks a gratuity given on a reader against the merchant's limit for that reader model: at most
 * maxPercentage percent of the amount.
 */
internal interface CardGratuityValidator {

    fun validateGratuity(transaction: TransactionInfo, gratuity: Long, model: ReaderModel): Result

    sealed class Result {
        class Valid(val new: TransactionInfo) : Result()

        /** No gratuity was added; the transaction goes on with a zero gratuity. */
        class Skipped(val new: TransactionInfo) : Result()

        class TooLow(val old: TransactionInfo, val gratuity: Long) : Result()

        class TooHigh(val old: TransactionInfo, val gratuity: Long) : Result()

        /** No gratuity settings for the reader model. */
        class Error(val old: TransactionInfo) : Result()
    }

    companion object {
        fun create(): CardGratuityValidator = object : CardGratuityValidator {
            override fun validateGratuity(transaction: TransactionInfo, gratuity: Long, model: ReaderModel): Result {
                val config = transaction.paymentConfiguration.gratuityConfigs.find { it?.readerModel == model }
                    ?: return Result.Error(transaction)
                return when {
                    gratuity < 0 -> Result.TooLow(transaction, gratuity)
                    gratuity == 0L -> Result.Skipped(transaction.mutate(transaction.amount, GratuityInfo.Value(0)))
                    gratuity * 100 > transaction.amount * config.maxPercentage -> Result.TooHigh(transaction, gratuity)
                    else -> Result.Valid(transaction.mutate(transaction.amount, GratuityInfo.Value(gratuity)))
                }
            }
        }
    }
}
