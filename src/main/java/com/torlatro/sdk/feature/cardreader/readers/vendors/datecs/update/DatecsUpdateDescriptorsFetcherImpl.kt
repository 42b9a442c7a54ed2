/*
 * Reacts to a reader reaching the Datecs updater's Configured state by asking the backend, on a
 * background thread, which software it has for that reader, and sends the result back to the same
 * reader as a command. onState filters states and hands the work to a single worker thread. fetch
 * builds the request from the reader info, parses the answer, passes it through the update
 * debugger and compares version codes. failed decides between a Fail command and nothing. Because
 * there is one worker, lookups for several readers run one at a time, in the order the states
 * arrive.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.KEY_READER_IDENTIFIER
import com.torlatro.sdk.commons.network.KEY_READER_SERIAL_NUMBER
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.android.net.HttpMethod
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Looks up, for each configured reader whose configuration says an update is due, the software
 * the backend has for it (POST readers/software-update), and starts the reader on it when it is
 * newer than what the reader runs. A required update that cannot be looked up fails the reader;
 * an optional one leaves it as it is.
 */
internal class DatecsUpdateDescriptorsFetcherImpl(
    private val networkModule: NetworkModule,
    private val translations: Translations,
    eventsLoop: EventsLoop,
    private val updateDebugger: UpdateDebugger,
) : ReaderStatesObserver(eventsLoop) {

    private val logger = Log.get("DatecsUpdateDescriptorsFetcher")
    /**
     * One worker thread, so lookups never overlap and do not run on the thread that delivers
     * onState.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onState(reader: Reader, state: ReaderState) {
        // Only the Configured state carries the configuration and reader info the lookup needs;
        // every other state is ignored.
        if (state !is DatecsSoftwareUpdater.State.Configured) return
        // A configuration with no update due sends no request at all.
        if (state.configuration.softwareUpdate == ReaderSoftwareUpdate.None) return
        // A null command sends nothing to the reader. That happens when there is no newer
        // software, or when an update that is not required could not be looked up.
        executor.execute { fetch(state)?.let(reader::command) }
    }

    private fun fetch(state: DatecsSoftwareUpdater.State.Configured): DatecsSoftwareUpdater.Command? {
        val info = state.info
        // The request gives the serial, the model identifier derived from the capabilities, and
        // the current software and firmware versions.
        val request = JSONObject()
            .put(KEY_READER_SERIAL_NUMBER, info.serial)
            .put(KEY_READER_IDENTIFIER, info.model.identifier(info.capabilities))
            .put(KEY_SOFTWARE_VERSION_CODE, info.software.softwareVersionCode)
            .put(KEY_FIRMWARE_VERSION, info.software.firmwareVersion)
        // Any IOException from the call or the status check, and any JSONException from parsing,
        // goes through failed; other exceptions are not handled here.
        val descriptors = try {
            val response = networkModule.call("readers/software-update", HttpMethod.POST, request)
            // Only 200 counts as success. Any other code, e.g. 204 or 404, becomes an IOException
            // so that it takes the same path as a network error.
            if (response.code != 200) throw IOException("HTTP ${response.code}")
            // The body must hold an integer version code and a string name, or a JSONException
            // follows; the parsed descriptors then pass through updateDebugger, which may replace
            // them.
            JSONObject(response.body!!).let { json ->
                UpdateDescriptors(json.getInt(KEY_SOFTWARE_VERSION_CODE), json.getString(KEY_SOFTWARE_VERSION_NAME))
            }.let(updateDebugger::apply)
        } catch (e: IOException) {
            return failed(state, e)
        } catch (e: JSONException) {
            return failed(state, e)
        }
        // Only a strictly higher code starts an update. With the reader on 120, an answer of 121
        // gives Start, while 120 or 119 gives null.
        return if (descriptors.softwareVersionCode > info.software.softwareVersionCode) {
            DatecsSoftwareUpdater.Command.Start(descriptors)
        } else {
            null
        }
    }

    /**
     * Logs the error, then Required gets a Fail command with LookupFailed and a message translated
     * in the device's locale; any other setting gets null, leaving the reader as it is.
     */
    private fun failed(state: DatecsSoftwareUpdater.State.Configured, e: Exception): DatecsSoftwareUpdater.Command? {
        logger.e("The software update of reader ${state.info.serial} could not be looked up", e)
        return if (state.configuration.softwareUpdate == ReaderSoftwareUpdate.Required) {
            DatecsSoftwareUpdater.Command.Fail(
                DatecsSoftwareUpdater.Error.LookupFailed,
                translations.translate(Translations.LocaleSource.Device, R.string.reader_update_failed),
            )
        } else {
            null
        }
    }
}

/**
 * Used both in the request, for the reader's current version code, and in the response, for the
 * offered one.
 */
internal const val KEY_SOFTWARE_VERSION_CODE = "SOFTWARE_VERSION_CODE"

/**
 * Read only from the response.
 */
internal const val KEY_SOFTWARE_VERSION_NAME = "SOFTWARE_VERSION_NAME"

/**
 * Sent only in the request.
 */
internal const val KEY_FIRMWARE_VERSION = "FIRMWARE_VERSION"
