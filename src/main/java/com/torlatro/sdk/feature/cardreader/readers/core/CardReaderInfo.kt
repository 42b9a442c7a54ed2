/*
 * Immutable record describing one card reader: model, identity, capabilities, software and DUKPT
 * KSN size.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

data class CardReaderInfo(
    val model: ReaderModel,
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val capabilities: ReaderCapabilities,
    val software: ReaderSoftwareInfo,
    val dukptKsnSize: Int = 0,
)
