package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log

/**
 * The logger is created on first use, then shared by every later access.
 */
internal val Log.Companion.ReaderModelPicker: Log by lazy { Log.get("ReaderModelPicker") }
