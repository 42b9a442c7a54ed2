/*
 * Outcome values for an FCC operation, parsed case-insensitively, so "accept" becomes ACCEPT.
 */
package com.valrefen.fcc

import java.util.Locale

enum class FccDecision {
    ACCEPT,
    FAILURE,
    REJECT,
    ERROR;

    companion object {
        /**
         * Throws IllegalArgumentException for an unknown name, whereas parseOrNull returns null.
         */
        @JvmStatic
        fun parse(decision: String) = valueOf(decision.uppercase(Locale.ROOT))

        @JvmStatic
        fun parseOrNull(decision: String): FccDecision? = FccDecision.values()
            .find { it.name == decision.uppercase(Locale.ROOT) }
    }
}
