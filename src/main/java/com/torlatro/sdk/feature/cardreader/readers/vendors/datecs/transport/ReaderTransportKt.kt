@file:JvmName("ReaderTransportKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

private const val CONTAINER_HEADER_SIZE = 6

/**
 * Максимальное время ожидания ответа от ридера
 */
private const val SEND_TIMEOUT_DEFAULT = 10_000L

/**
 * The match is exact, so any other name, including a variant in case or spacing, gives null.
 */
internal fun String.toReaderModel() = when (this) {
    "zalsaVel Card Reader Two" -> ReaderModel.DatecsV2
    "zalsaVel Card Reader Three" -> ReaderModel.DatecsV3
    else -> null
}
