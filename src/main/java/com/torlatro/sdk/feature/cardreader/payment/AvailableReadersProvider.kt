package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/** The connected readers that can take a payment now, by tag. */
internal interface AvailableReadersProvider {
    val readers: State<Map<String, Pair<CardReaderInfo, Reader>>>
}
