package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

/**
 * Updates a Datecs reader's software. Once configured, the reader's update is looked up
 * ([DatecsUpdateDescriptorsFetcherImpl]); when the backend names newer software, the reader is
 * started on it and the update runs as a conversation between the reader and the backend
 * ([DatecsSoftwareUpdaterImpl]), to the reader's reboot on the new software.
 *
 * The reader goes through these states, and moves on the commands below:
 * [State.Configured] -> [Command.Start] -> [State.Updating] -> [Command.IssueReaderCommands] ->
 * [State.Updating] ... -> [Command.Finish] -> [State.Rebooting] -> (reconnected, configured again)
 * -> [Command.Done] -> [State.Updated]. [Command.Fail] gives [State.Failed]; [Command.Restart]
 * configures the reader again, so its update is looked up anew.
 */
internal interface DatecsSoftwareUpdater : ReaderStateManager {

    interface State {
        /** The reader is configured with [configuration], which says whether its software is due an update. */
        interface Configured : ReaderState.Configured {
            override val info: CardReaderInfo
            val configuration: ReaderConfiguration
        }

        /**
         * The reader takes the update to [descriptors]: [payloads] are its answers to the last
         * commands, which go to the backend within [context] (null before the first answer).
         */
        interface Updating : ReaderState {
            val info: CardReaderInfo
            val descriptors: UpdateDescriptors
            val context: String?
            val payloads: List<ByteArray>
            val progress: Int
        }

        /** The reader has the new software and restarts on it. */
        interface Rebooting : ReaderState {
            val info: CardReaderInfo
        }

        /** The reader came back on the software it was updated to. */
        interface Updated : ReaderState {
            val info: CardReaderInfo
        }

        interface Failed : ReaderState.Failed {
            val info: CardReaderInfo
            val error: Error
        }
    }

    enum class Error {
        LookupFailed,
        NetworkError,
        BackendError,
        VersionMismatch,
    }

    sealed class Command : ReaderCommand {
        /** The reader sends its configuration's software update command and answers in [State.Updating]. */
        class Start(val descriptors: UpdateDescriptors) : Command() {
            override fun toString() = "Update.Start[${descriptors.softwareVersionName}]"
        }

        /** The reader runs [commands] and answers within [context]; the update is [progress] percent done. */
        class IssueReaderCommands(val commands: List<ByteArray>, val context: String?, val progress: Int) : Command() {
            override fun toString() = "Update.IssueReaderCommands[$progress]"
        }

        /** The reader runs the last [commands] and reboots on its new software. */
        class Finish(val commands: List<ByteArray>) : Command() {
            override fun toString() = "Update.Finish"
        }

        object Done : Command() {
            override fun toString() = "Update.Done"
        }

        /** Only the error is printed; the message stays out of the text. */
        class Fail(val error: Error, val message: String) : Command() {
            override fun toString() = "Update.Fail[$error]"
        }

        object Restart : Command() {
            override fun toString() = "Update.Restart"
        }
    }
}

/** The software the backend has for a reader: the version it updates to. */
internal class UpdateDescriptors(
    val softwareVersionCode: Int,
    val softwareVersionName: String,
)
