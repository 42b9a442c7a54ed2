/*
 * Defines a source of availability updates: callers pass a function that returns the currently
 * connected readers and receive a flow of Available or NotAvailable values.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.availability

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderWithConnection
import kotlinx.coroutines.flow.Flow

internal interface ReaderWriterAvailabilityRepository {

    fun availabilities(getConnectedReaders: () -> List<ReaderWithConnection>): Flow<ReaderWriterAvailability>
}
