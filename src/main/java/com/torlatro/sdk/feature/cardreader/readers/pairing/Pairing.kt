/*
 * Lists the models pairing supports, in the order the picker offers them.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal val PAIRING_SUPPORTED_MODELS = arrayOf(ReaderModel.DatecsV3, ReaderModel.DatecsV2, ReaderModel.DatecsV1)
