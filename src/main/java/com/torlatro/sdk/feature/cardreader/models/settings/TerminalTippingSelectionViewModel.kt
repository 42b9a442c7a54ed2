package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

/**
 * Tipping feature log
 */
val Log.Companion.TerminalTippingSettingsViewModel: Log by lazy { Log.get("TerminalTippingSettingsViewModel") }
