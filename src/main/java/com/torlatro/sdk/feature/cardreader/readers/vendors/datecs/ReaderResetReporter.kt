package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

/**
 * Reports each time a reader is set back to wait for its configuration (a reset: the reader
 * connected again, or its configuration is asked for anew).
 */
internal class ReaderResetReporter(
    private val analytics: Analytics,
    eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
) : ReaderStatesObserver(eventsLoop) {

    override fun onState(reader: Reader, state: ReaderState) {
        if (state !is ReaderConfigurator.State.NotConfigured) return
        analytics.dispatch(Gdp.Event("CardReader", "Reader", "Background", "Reset", JSONObject()
            .put("serialNumber", state.info.serial)
            .put("readerType", state.info.model.identifier(state.info.capabilities))
            .put("sdkVersionV2", appInfo.sdkVersion)))
    }
}
