package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

private const val MAX_INPUT_LENGTH = 3

/**
 * Tipping predefined options feature log
 */
val Log.Companion.TerminalTippingPredefinedOptionsViewModel: Log by
        lazy { Log.get("TerminalTippingPredefinedOptionsViewModel") }
