/*
 * Converts a TransactionConfigShadow into a TransactionConfig, passing each nested entry to
 * TransactionConfigEntryMapper and replacing absent shadow values with empty or zero defaults.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.TransactionConfig

internal class TransactionConfigMapper(
    private val transactionConfigEntryMapper: TransactionConfigEntryMapper = TransactionConfigEntryMapper()
) {
    fun map(from: TransactionConfigShadow): TransactionConfig {
        // The two-level map is rebuilt with both key levels unchanged; a null outer map becomes
        // empty, a null idle time becomes 0, and null readers become an empty set.
        return TransactionConfig(
            configByCurrency = from.configByCurrency?.entries?.associate { entry ->
                entry.key to entry.value.entries.associate { entry ->
                    entry.key to transactionConfigEntryMapper.map(entry.value)
                }
            } ?: emptyMap(),
            paymentSessionMaxIdleTimeMs = from.paymentSessionMaxIdleTimeMs ?: 0,
            supportedReaders = from.supportedReaders ?: emptySet()
        )
    }
}
