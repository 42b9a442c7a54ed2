package com.torlatro.sdk.feature.cardreader.payment.accessibility

import java.util.UUID

/**
 * Accessibility for the customer during a transaction (spoken prompts on an integrated reader);
 * told when each transaction starts and ends.
 */
internal interface TransactionAccessibilityFactory {
    fun onTransactionStarted(id: UUID)

    fun onTransactionFinished(id: UUID)

    /** For devices without such support. */
    object None : TransactionAccessibilityFactory {
        override fun onTransactionStarted(id: UUID) = Unit

        override fun onTransactionFinished(id: UUID) = Unit
    }
}
