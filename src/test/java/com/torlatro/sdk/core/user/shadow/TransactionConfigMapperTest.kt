/*
 * Decodes TransactionConfigShadow JSON written with the backend's upper-case keys and maps it
 * through TransactionConfigMapper. It checks that limits per currency and payment method, the idle
 * time and the readers carry over, and that absent or null fields end up empty or zero.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfigEntry
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** The user config's transaction limits, decoded from the backend's keys and mapped to TransactionConfig. */
class TransactionConfigMapperTest {

    private fun map(json: String) = TransactionConfigMapper().map(Json.decodeFromString<TransactionConfigShadow>(json))

    @Test
    fun limitsPerCurrencyAndMethodIdleTimeAndReadersAreKept() {
        // In USD, CARD sets only the amount limits and QRC only the PAN pattern, so each missing
        // field is expected as null in its entry.
        val config = map(
            """{"CONFIG_BY_CURRENCY":{"USD":{"CARD":{"MIN_TRANSACTION_AMOUNT":100,"MAX_TRANSACTION_AMOUNT":500000},
               |"QRC":{"CARD_HOLDER_ENTRY_PAN_REGEX":"^4"}}},
               |"PAYMENT_SESSION_MAX_IDLE_TIME_MS":90000,"SUPPORTED_READERS":["DATECS_V3"]}""".trimMargin()
        )

        assertEquals(
            mapOf(CurrencyId("USD") to mapOf(
                "CARD" to TransactionConfigEntry(100, 500000, null),
                "QRC" to TransactionConfigEntry(null, null, "^4"),
            )),
            config.configByCurrency,
        )
        assertEquals(90000L, config.paymentSessionMaxIdleTimeMs)
        assertEquals(setOf("DATECS_V3"), config.supportedReaders)
    }

    @Test
    fun absentOrNullValuesBecomeEmptyAndZero() {
        // A missing key and an explicit null must give the same defaults; the JSON is the
        // assertion message, so a failure shows which of the two cases broke.
        for (json in listOf("{}", """{"CONFIG_BY_CURRENCY":null,"PAYMENT_SESSION_MAX_IDLE_TIME_MS":null,"SUPPORTED_READERS":null}""")) {
            val config = map(json)
            assertEquals(json, emptyMap<CurrencyId, Any>(), config.configByCurrency)
            assertEquals(json, 0L, config.paymentSessionMaxIdleTimeMs)
            assertEquals(json, emptySet<String>(), config.supportedReaders)
        }
    }
}
