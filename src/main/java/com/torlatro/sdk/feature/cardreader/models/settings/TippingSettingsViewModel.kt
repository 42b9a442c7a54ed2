package com.torlatro.sdk.feature.cardreader.models.settings

import com.torlatro.sdk.commons.util.Log

/**
 * Tipping settings feature log
 */
val Log.Companion.TippingSettingsViewModel: Log by lazy { Log.get("TippingSettingsViewModel") }
