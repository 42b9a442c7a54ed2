package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.commons.util.Log

private const val MAX_INPUT_LENGTH = 3

/**
 * Tipping predefined options feature log
 */
val Log.Companion.V3TippingPredefinedOptionsViewModel: Log by
        lazy { Log.get("V3TippingPredefinedOptionsViewModel") }

/** The V3 reader's predefined tip options. */
class V3TippingPredefinedOptionsViewModel {
    /** Whether the options are edited as percentages or as amounts. */
    enum class EditMode {
        PERCENT,
        AMOUNT,
    }
}
