package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

private const val MAX_INPUT_LENGTH = 3

/**
 * Tipping predefined options feature log
 */
val Log.Companion.TerminalTippingPredefinedOptionsViewModel: Log by
        lazy { Log.get("TerminalTippingPredefinedOptionsViewModel") }

/** The touch terminal's predefined tip options. */
class TerminalTippingPredefinedOptionsViewModel {
    /** Whether the options are edited as percentages or as amounts. */
    enum class EditMode {
        PERCENT,
        AMOUNT,
    }
}
