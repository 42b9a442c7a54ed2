package com.torlatro.sdk.feature.cardreader.models.settings.v3

import com.torlatro.sdk.commons.util.Log

private const val MAX_INPUT_LENGTH = 3

/**
 * Tipping predefined options feature log
 */
val Log.Companion.V3TippingPredefinedOptionsViewModel: Log by
        lazy { Log.get("V3TippingPredefinedOptionsViewModel") }
