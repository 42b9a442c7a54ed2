/*
 * Copies minTransactionAmount, maxTransactionAmount and cardHolderEntryPanRegex unchanged from the
 * shadow into a TransactionConfigEntry.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfigEntry

internal class TransactionConfigEntryMapper {
    fun map(from: TransactionConfigEntryShadow): TransactionConfigEntry = TransactionConfigEntry(
        minTransactionAmount = from.minTransactionAmount,
        maxTransactionAmount = from.maxTransactionAmount,
        cardHolderEntryPanRegex = from.cardHolderEntryPanRegex,
    )
}
