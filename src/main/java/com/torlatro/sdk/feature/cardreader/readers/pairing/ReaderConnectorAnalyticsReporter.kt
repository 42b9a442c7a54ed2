/*
 * Builds the analytics reporter for a pairing session. The reporter gets the session id as a
 * string and a function that turns a model into its identifier. Those identifiers are always
 * computed with one fixed capability set, the same one the bonder saves with paired readers.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

internal interface ReaderConnectorAnalyticsReporter {

    fun report(old: ReaderSettings.State, current: ReaderSettings.State)

    companion object {
        operator fun invoke(
            id: UUID,
            analytics: Analytics
        ): ReaderConnectorAnalyticsReporter {
            val capabilities = ReaderCapabilities(true, true, true, false, false)
            val readerTypeProvider = { model: ReaderModel -> model.identifier(capabilities) }
            return ReaderConnectorAnalyticsReporterImpl(
                id.toString(),
                readerTypeProvider,
                analytics
            )
        }
    }
}
