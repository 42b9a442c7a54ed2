package com.torlatro.sdk.feature.cardreader.readers.pairing

/**
 * The value is in seconds, not milliseconds, so convert it before handing it to millisecond-based
 * APIs.
 */
internal const val BONDING_TIMEOUT_SEC = 15L
