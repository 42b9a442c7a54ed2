/*
 * Two ways to get the ReaderConfigurator logger: a lazy Log extension property and a plain
 * function.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.util.Log

val Log.Companion.readerConfigurator: Log by lazy { Log.get("ReaderConfigurator") }

internal fun ReaderConfiguratorInitializer(): Log = Log.get("ReaderConfigurator")
