/*
 * Pairs a reader model with the devices a scan found for it.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class AvailableModel(val readerModel: ReaderModel, val detected: List<Device>)
