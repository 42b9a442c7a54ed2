/*
 * Pairs a reader's info with an observable list of its current connections, which can hold several
 * connection kinds at once or be empty.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo

import kotlinx.coroutines.flow.StateFlow

internal data class ReaderWithConnection(
    val info: ReaderInfo,
    val connections: StateFlow<List<ReaderConnection>>
)
