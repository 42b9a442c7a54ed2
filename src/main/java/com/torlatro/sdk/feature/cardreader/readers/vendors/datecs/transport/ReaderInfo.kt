/*
 * Holds what the reader reports about itself; bluetoothAddress is null when the device info has
 * none.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal data class ReaderInfo(val serialNumber: String, val readerModel: ReaderModel, val readerColor: ReaderColor, val bluetoothAddress: String?)
