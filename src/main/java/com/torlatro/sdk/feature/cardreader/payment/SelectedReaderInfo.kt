package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

/** The reader a payment runs on, as analytics report it. */
class SelectedReaderInfo(
    val model: ReaderModel,
    val capabilities: ReaderCapabilities,
    val software: ReaderSoftwareInfo,
    val serial: String,
)
