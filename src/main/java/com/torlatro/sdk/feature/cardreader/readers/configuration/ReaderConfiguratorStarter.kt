package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3

/**
 * Starts the configuration of a reader that has just connected: it is set to wait for its
 * configuration, which the configurator then gives it.
 */
internal class ReaderConfiguratorStarter(
    @Suppress("UNUSED_PARAMETER") networkModule: NetworkModule,
    eventsLoop: EventsLoop,
) : ReaderStatesObserver(eventsLoop) {

    override fun onState(reader: Reader, state: ReaderState) {
        if (state === DatecsReaderV3.Idle) reader.command(ReaderConfigurator.Command.SetNotConfigured)
    }
}
