/*
 * Lazily creates the readers settings log and switches it on when created.
 */
package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.util.Log

val Log.Companion.ReadersSettingsViewModel: Log
        by lazy { Log.get("ReadersSettingsViewModel").apply { isEnabled = true } }
