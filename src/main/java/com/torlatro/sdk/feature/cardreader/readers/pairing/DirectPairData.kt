package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * How a reader is being paired directly, and its model, as analytics report it.
 */
internal data class DirectPairData(val type: DirectPairType, val model: ReaderModel)
