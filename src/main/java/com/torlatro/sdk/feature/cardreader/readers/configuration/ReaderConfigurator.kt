/*
 * Defines the contract for configuring card readers. A configurator manages reader states through
 * `ReaderStateManager` and exposes its current chunk size as a `StateFlow`. Its State types extend
 * `ReaderState.Configuring`, so they reach reader state observers. The analytics reporter there
 * uses Started and Failed to open or fail a session. The Command types are reader commands
 * covering start, batched command exchange with results, end of communication, and the final
 * outcome. `ConfigurationContext` carries a session number and a network client through the
 * Started and Batch states.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import kotlinx.coroutines.flow.StateFlow

interface ReaderConfigurator : ReaderStateManager {
    /**
     * When null, analytics payloads leave out the `chunkSize` field.
     */
    val chunkSize : StateFlow<Int?>

    /**
     * Failed analytics events send these values through `toString`, which gives the enum
     * constant's name.
     */
    enum class Error {
        EmptySoftwareUpdateCommand,
        EmptyResetDeviceCommand,
        EmptyResponse,
        BackendError,
        EmptyContext,
        EmptyPayload,
        UnsupportedConversation,
        NetworkError,
        AuthRequired,
        InvalidConfiguration,
    }

    /**
     * The analytics reporter opens a session on Started and closes it on Failed; the other states
     * leave its session unchanged.
     */
    sealed interface State : ReaderState.Configuring {
        /** The reader waits for its configuration. */
        interface NotConfigured : State

        interface CommunicationFinished : State {
            val namedCommands: Map<String, NamedCommand>
            val softwareUpdate: ReaderSoftwareUpdate
            val pinByPassSupport: PinByPassSupported
        }

        /**
         * Unlike `Batch`, this state has results but no pending commands.
         */
        interface BatchResult : State {
            val context: String
            val configurationContext: ConfigurationContext
            val results: List<ByteArray>
        }

        /**
         * Holds the commands to run together with the results gathered so far.
         */
        interface Batch : State {
            val context: String
            val configurationContext: ConfigurationContext
            val results: List<ByteArray>
            val commands: List<ParametrisedCommand>
        }

        interface Started : State {
            val configurationContext: ConfigurationContext
        }

        interface Failed : State {
            val error: Error
        }
    }

    sealed class Command : ReaderCommand {
        /**
         * Implements `ReaderCommand` directly instead of extending `Command`, so matching on
         * `Command` subclasses does not include it.
         */
        object SetNotConfigured : ReaderCommand {
            override fun toString() = "Configuration.NotConfigured"
        }

        class SetDone(val configuration: ReaderConfiguration) : Command() {
            override fun toString() = "Configuration.Done"
        }

        /**
         * `toString` shows the error code but not the message.
         */
        class SetFailed(val error: Error, val message: String) : Command() {
            override fun toString() = "Configuration.Failed[$error]"
        }

        class FinishCommunication(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Command() {
            override fun toString() = "Configuration.Finish"
        }

        class Start(val message: String, val context: ConfigurationContext) : Command() {
            override fun toString() = "Configuration.Start"
        }

        class Batch(val commands: List<ParametrisedCommand>, val context: String) : Command() {
            override fun toString() = "Configuration.Batch"
        }

        class BatchResult(val results: List<ByteArray>, val context: String) : Command() {
            override fun toString() = "Configuration.BatchResult"
        }

        class BatchCommand(val command: ParametrisedCommand.Builder) : Command() {
            override fun toString() = "Configuration.BatchCommand"
        }
    }

    /**
     * Links a numeric session with the network client used during that configuration.
     */
    class ConfigurationContext(val session: Long, val networkClient: NetworkClient)
}
