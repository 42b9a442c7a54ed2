/*
 * Holds the configuration helpers shared by the reader configuration code. It decides whether a
 * reader model may skip configuration and which backend path to use for it. It also decides
 * whether a cached configuration is still fresh for the reader's current software. It exposes a
 * logger for the configurator.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsTouchV1
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV1
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV2
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV3
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.TimeUnit

/**
 * A one-day cache lifetime in milliseconds (86,400,000), used by `isUpToDate`.
 */
private val CONFIGURATION_CACHE_LIFETIME = TimeUnit.DAYS.toMillis(1)
private const val URL_DATECS_CONFIG = "datecs/config"
private const val FEATURE_SIZE_CHUNK_BIG = "payments-sdk-android-configuration-big-chunk-size"
private const val SIZE_CHUNK_BIG = 1900
private const val CONTEXT_START_CRYPTOGRAPHIC_SESSION = "scs"

/**
 * The result is true for every listed model, so no current model requires configuration before
 * use.
 */
internal val ReaderModel.canSkipConfiguration
    get() = when (this) {
        DatecsV1 -> true
        DatecsV2 -> true
        DatecsV3 -> true
        DatecsTouchV1 -> true
    }

/**
 * The time window is half-open. With timestamp 1,000, the cache is fresh for currentTime 1,000
 * through 86,400,999. At 86,401,000 it is stale, and any time before the timestamp is also stale.
 * Both the software and firmware versions must still match the reader's reported info.
 */
internal fun ReaderConfiguration.isUpToDate(currentTime: Long, info: ReaderSoftwareInfo) =
        currentTime in timestamp until timestamp + CONFIGURATION_CACHE_LIFETIME &&
                info.softwareVersionName == softwareVersion &&
                info.firmwareVersion == firmwareVersion

/**
 * Every listed Datecs model shares the same configuration path.
 */
internal fun ReaderModel.configurationUrl(): String = when (this) {
    DatecsV1, DatecsV2, DatecsV3, DatecsTouchV1 -> URL_DATECS_CONFIG
}

/**
 * Created on first access through `lazy` and then reused for later calls.
 */
val Log.Companion.ReaderConfigurator: Log by lazy { ReaderConfiguratorInitializer() }
