/*
 * Sends one analytics event each time the reader settings move into a different pairing step. Each
 * event is tagged with this visit's id and the reader type of the model involved.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.json.JSONObject

/**
 * Reports the pairing steps of one settings visit: a model picked, bonding started, the reader
 * paired or not.
 */
internal class ReaderConnectorAnalyticsReporterImpl(
    private val id: String,
    private val readerTypeProvider: (ReaderModel) -> String,
    private val analytics: Analytics,
) : ReaderConnectorAnalyticsReporter {

    override fun report(old: ReaderSettings.State, current: ReaderSettings.State) {
        // Any other state reports nothing.
        val (action, model) = when (current) {
            is ReaderSettings.State.PickingDevice -> "ModelPicked" to current.model
            is ReaderSettings.State.Bonding -> "BondingStarted" to current.model
            is ReaderSettings.State.Bonded -> "ReaderPaired" to current.model
            is ReaderSettings.State.Failed -> "PairingFailed" to current.model
            else -> return
        }
        // Only a change of state class counts. PickingDevice with one model followed by
        // PickingDevice with another sends nothing, and repeated updates within one step send a
        // single event.
        if (old.javaClass == current.javaClass) return
        analytics.dispatch(
            Gdp.Event(
                domain = "CardReader",
                subdomain = "Pairing",
                page = "ReaderSettings",
                action = action,
                meta = JSONObject().put("sessionId", id).put("readerType", readerTypeProvider(model)),
            )
        )
    }
}
