/*
 * Holds one reader found while scanning. Pairing reads its name, address and color.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

internal class Device(
    val name: String,
    val color: ReaderColor,
    val code: String,
    val address: String,
    val rssi: Short,
    val isPowerOn: Boolean
)
