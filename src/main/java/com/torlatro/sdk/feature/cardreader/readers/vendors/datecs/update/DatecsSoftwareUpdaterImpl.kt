/*
 * Drives a reader's software update as an exchange with the backend and checks the result once the
 * reader comes back. For each Updating state, the reader's answers are posted on a single
 * background thread, and the backend's reply becomes the next command: more commands with
 * progress, a Finish, or a Fail. Before a Finish is issued, the target version name is saved in
 * storage for the reader's serial. The next Configured state for that serial compares the running
 * version with it and clears it, giving Done or a VersionMismatch failure.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.EMV_STATE_COMMUNICATION_FINISHED
import com.torlatro.sdk.commons.network.EMV_STATE_ISSUE_READER_COMMAND
import com.torlatro.sdk.commons.network.EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED
import com.torlatro.sdk.commons.network.EMV_STATE_RESPONSE_FROM_READER
import com.torlatro.sdk.commons.network.KEY_COMMANDS
import com.torlatro.sdk.commons.network.KEY_CONVERSATION_CONTEXT
import com.torlatro.sdk.commons.network.KEY_EMV_PROTOCOL_STATE
import com.torlatro.sdk.commons.network.KEY_READER_SERIAL_NUMBER
import com.torlatro.sdk.commons.network.KEY_RESPONSE_PAYLOADS
import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.core.parseByteArrayString
import com.torlatro.sdk.feature.cardreader.readers.storage.UpdateStorage
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import com.zalsavel.android.net.HttpMethod
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Carries a reader's software update between the reader and the backend: each answer of the
 * reader goes to POST readers/software-update/commands, and the backend answers more commands
 * for the reader, with how far the update is, or the last ones, after which the reader reboots.
 * The version the reader reboots to is kept in [storage]; when the reader is configured again, it
 * must run that version, or the update failed.
 */
internal class DatecsSoftwareUpdaterImpl(
    private val storage: UpdateStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    eventsLoop: EventsLoop,
) : ReaderStatesObserver(eventsLoop), DatecsSoftwareUpdater {

    private val logger = Log.get("DatecsSoftwareUpdater")
    /**
     * A single thread keeps the network calls off the caller's thread and runs one reader's
     * exchanges in order, one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Only Updating and Configured states are acted on; every other state is ignored.
     */
    override fun onState(reader: Reader, state: ReaderState) {
        when (state) {
            is DatecsSoftwareUpdater.State.Updating -> executor.execute { reader.command(converse(state)) }
            is DatecsSoftwareUpdater.State.Configured -> verify(state)?.let(reader::command)
        }
    }

    /**
     * Checks only once per update: the pending version is cleared before the comparison, so later
     * configurations of the same reader return null.
     */
    private fun verify(state: DatecsSoftwareUpdater.State.Configured): DatecsSoftwareUpdater.Command? {
        val serial = state.info.serial
        val expected = storage.getPendingVersion(serial) ?: return null
        storage.setPendingVersion(serial, null)
        val running = state.info.software.softwareVersionName
        // For example, a pending "2.1" with the reader running "2.1" gives Done; running "2.0"
        // gives a VersionMismatch failure naming both versions.
        return if (running == expected) {
            DatecsSoftwareUpdater.Command.Done
        } else {
            DatecsSoftwareUpdater.Command.Fail(
                DatecsSoftwareUpdater.Error.VersionMismatch,
                "Reader runs $running after its update to $expected",
            )
        }
    }

    private fun converse(state: DatecsSoftwareUpdater.State.Updating): DatecsSoftwareUpdater.Command {
        val serial = state.info.serial
        return try {
            val response = networkModule.call("readers/software-update/commands", HttpMethod.POST, request(state))
            // Any status other than 200 fails the update with BackendError and the code in the
            // message.
            if (response.code != 200) {
                return DatecsSoftwareUpdater.Command.Fail(DatecsSoftwareUpdater.Error.BackendError, "HTTP ${response.code}")
            }
            val json = JSONObject(response.body!!)
            // Each entry is a byte string parsed into one frame; a missing array gives an empty
            // list.
            val commands = json.optJSONArray(KEY_COMMANDS)
                ?.let { array -> (0 until array.length()).map { parseByteArrayString(array.getString(it)) } }
                .orEmpty()
            // A missing state key throws JSONException, which the catch below turns into
            // BackendError.
            when (json.getString(KEY_EMV_PROTOCOL_STATE)) {
                // An empty context becomes null, and a missing progress keeps the progress of the
                // current state.
                EMV_STATE_ISSUE_READER_COMMAND -> DatecsSoftwareUpdater.Command.IssueReaderCommands(
                    commands,
                    json.optString(KEY_CONVERSATION_CONTEXT).ifEmpty { null },
                    json.optInt(KEY_PROGRESS, state.progress),
                )
                EMV_STATE_COMMUNICATION_FINISHED, EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED -> {
                    // Saved before Finish is returned, so that the reader's next Configured state
                    // is checked against this version.
                    storage.setPendingVersion(serial, state.descriptors.softwareVersionName)
                    DatecsSoftwareUpdater.Command.Finish(commands)
                }
                else -> DatecsSoftwareUpdater.Command.Fail(DatecsSoftwareUpdater.Error.BackendError, "Unexpected answer")
            }
        } catch (e: IOException) {
            // An unreachable backend ends the update with NetworkError and the exception's
            // message, or an empty message.
            logger.e("The software update of reader $serial could not reach the backend", e)
            DatecsSoftwareUpdater.Command.Fail(DatecsSoftwareUpdater.Error.NetworkError, e.message.orEmpty())
        } catch (e: JSONException) {
            DatecsSoftwareUpdater.Command.Fail(DatecsSoftwareUpdater.Error.BackendError, e.message.orEmpty())
        }
    }

    /**
     * The request carries the reader's latest answers with the conversation context, which is left
     * out when null, along with the serial, the target version code, and platform, SDK and
     * last-location details.
     */
    private fun request(state: DatecsSoftwareUpdater.State.Updating): JSONObject =
        JSONObject()
            .put(KEY_EMV_PROTOCOL_STATE, EMV_STATE_RESPONSE_FROM_READER)
            .putOpt(KEY_CONVERSATION_CONTEXT, state.context)
            .put(KEY_READER_SERIAL_NUMBER, state.info.serial)
            .put(KEY_SOFTWARE_VERSION_CODE, state.descriptors.softwareVersionCode)
            .apply {
                putBuffer(KEY_RESPONSE_PAYLOADS, state.payloads)
                putPlatformInfo(platformInfo)
                putSdkInfo(appInfo)
                putLastLocation(locationInfo.lastKnown)
            }

    private companion object {
        /**
         * Read with optInt, so a reply without it keeps the previous progress.
         */
        const val KEY_PROGRESS = "PROGRESS"
    }
}
