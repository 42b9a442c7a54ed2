/*
 * Runs one Datecs V3 reader through configuration and transactions by turning each command it is
 * given into a state change, exchanging byte frames with the transport along the way. Calls to
 * command() queue into an unlimited channel that a single coroutine on the transport drains, so
 * run() calls never overlap and the configuration, transaction and configuration context fields
 * change only inside that loop. Configuration goes NotConfigured, ConfigurationStarted,
 * BatchAnswered or CommunicationFinished, then Configured or ConfigurationFailed. A transaction
 * goes Started, Ready, Responded or Finalizing, then Completed and straight back to Configured.
 * Each state is published through mutableState for observers to answer with the next command.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.ReaderTransactionAuthorizer
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * A Datecs V3 reader on its transport, being configured and running transactions: the commands it
 * is given (from its configuration or from the backend) are written as crone commands, two bytes
 * of command code and two of mode before the data, and the reader's replies go back in the same
 * layout, in the reader's next state. Without a [configuration] it waits for one, and takes no
 * transaction until it has one.
 */
class DatecsReaderV3 internal constructor(
    private val info: CardReaderInfo,
    private var configuration: ReaderConfiguration?,
    private val transport: ReaderTransport,
    private val translations: Translations,
    private val replyTimeout: Long = 30_000,
) : Reader {

    private val logger = Log.get("DatecsReaderV3")
    /**
     * Starts as Configured when a configuration was passed in, otherwise Idle.
     */
    private val mutableState = MutableState.create<ReaderState>(
        configuration?.let { Configured(info) } ?: Idle,
        DatecsReaderV3StateMutator(this),
    )
    /**
     * Read-only view of mutableState; only move() changes it.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = mutableState

    /** Commands run one at a time, in the order given. */
    private val commands = Channel<ReaderCommand>(Channel.UNLIMITED)
    /**
     * The transaction in progress. Start and SetGratuityValue set it and complete() clears it;
     * while it is null, commands that need a transaction return without moving.
     */
    private var transaction: TransactionInfo? = null
    /**
     * Passed as it stands into every Responded state.
     */
    private var entryMode: CardEntryMode? = null
    /**
     * Kept from the configurator's Start so a later Batch can report into it; a Batch that arrives
     * before any Start is dropped.
     */
    private var configurationContext: ReaderConfigurator.ConfigurationContext? = null

    /** Connected, before its configuration is asked for. */
    object Idle : ReaderState

    /**
     * One command at a time: the next is taken only after the previous run() has returned,
     * suspensions included, so frames of different commands never interleave on the transport.
     */
    init {
        transport.launch { for (command in commands) run(command) }
    }

    /**
     * Never blocks the caller: on an unlimited channel trySend only fails once the channel is
     * closed, and its result is ignored.
     */
    override fun command(command: ReaderCommand) {
        commands.trySend(command)
    }

    /**
     * Logs a transition by the two states' class names, e.g. "Configured -> Started".
     */
    internal fun mutate(oldState: ReaderState, newState: ReaderState) =
        logger.d("${oldState.javaClass.simpleName} -> ${newState.javaClass.simpleName}")

    /**
     * Commands this class does not know fall through to the else branch and change nothing.
     */
    private suspend fun run(command: ReaderCommand) {
        when (command) {
            is DatecsReaderAuthorizer.Authorize -> transport.setEncryption(command.encryption)
            is DatecsKnockerUpper.WakeUp -> if (!transport.isPoweredOn() && transport.wakeUp()) command.encryption?.let(transport::setEncryption)
            // The key is set again only after a successful wake-up of a reader that was off; a
            // reader already on keeps its channel, and a null key leaves the link unchanged.
            ReaderConfigurator.Command.SetNotConfigured -> move(NotConfigured(info))
            is ReaderConfigurator.Command.Start -> move(ConfigurationStarted(info, command.context.also { configurationContext = it }))
            is ReaderConfigurator.Command.Batch -> {
                // Without a context from an earlier Start, the batch is ignored and the state
                // stays where it is.
                val context = configurationContext ?: return
                // Each configuration command is built into a frame and sent in order; any frame
                // that cannot be sent ends configuration with EmptyResponse.
                val results = send(command.commands.map { it.builder().build() })
                    ?: return move(ConfigurationFailed(info, ReaderConfigurator.Error.EmptyResponse))
                // The Batch's own context string goes beside the configuration context saved from
                // Start.
                move(BatchAnswered(info, command.context, context, results))
            }
            is ReaderConfigurator.Command.FinishCommunication ->
                move(CommunicationFinished(info, command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> {
                // Stored so later transaction Start and SetGratuityValue commands can proceed;
                // without it they return early.
                configuration = command.configuration
                move(Configured(info))
            }
            is ReaderConfigurator.Command.SetFailed -> move(ConfigurationFailed(info, command.error))
            is TransactionCommand.Start -> move(Started(info, configuration ?: return, command.transaction.also { transaction = it }))
            is GratuityManager.Command.SetGratuityValue -> move(Ready(info, configuration ?: return, command.transaction.also { transaction = it }))
            is DatecsTransactionsInitializer.Command.Initialize -> exchange(listOf(command.command), null)
            is ReaderTransactionAuthorizer.Command.IssueReaderCommands -> exchange(command.commands, command.context)
            is ReaderTransactionAuthorizer.Command.Approved -> {
                // The reader runs the approval's final commands. If any send fails, the
                // transaction completes as a Timeout instead of finalizing.
                val replies = send(command.commands) ?: return fail()
                // Finalizing carries no context and still leaves the transaction open until a
                // Confirmed, Fail or Cancel command arrives.
                move(Finalizing(info, current() ?: return, null, replies, command.payload))
            }
            is ReaderTransactionAuthorizer.Command.Declined -> {
                // The replies are discarded: a decline completes with its reason whether or not
                // the reader answered.
                send(command.commands)
                complete(null, command.reason)
            }
            is TransactionCommand.Confirmed -> complete(command.payload, null)
            is TransactionCommand.Fail -> complete(null, command.reason)
            is TransactionCommand.Cancel -> complete(null, command.reason)
            is GratuityManager.Command.Failed -> complete(null, command.reason)
            is GratuityManager.Command.CancelGratuity -> complete(null, command.reason)
            else -> Unit
        }
    }

    private fun current() = transaction

    /**
     * Initialize passes a null context. A failed send completes the transaction as a Timeout;
     * otherwise the replies are published in Responded.
     */
    private suspend fun exchange(frames: List<ByteArray>, context: String?) {
        val replies = send(frames) ?: return fail()
        move(Responded(info, current() ?: return, context, replies, entryMode))
    }

    /** The replies in order; null when a command cannot be read or gets no reply in time. */
    private suspend fun send(frames: List<ByteArray>): List<ByteArray>? = frames.map { frame ->
        if (frame.size < 4) return null
        // The first four bytes are the command code and mode, both big-endian, and the rest is
        // data. For example, [01 02 00 10 AA] gives command 0x0102, mode 0x0010 and data [AA]. A
        // frame shorter than four bytes makes the whole send return null.
        val command = CroneCommand(
            ((frame[0].toInt() and 0xFF) shl 8 or (frame[1].toInt() and 0xFF)).toShort(),
            (frame[2].toInt() and 0xFF) shl 8 or (frame[3].toInt() and 0xFF),
            frame.copyOfRange(4, frame.size),
        )
        // Timeout or Failed ends the whole list as null, and replies already received are dropped.
        val reply = (transport.send(command, replyTimeout) as? Send.Successful)?.response ?: return null
        // Re-encoded in the same layout, with only the low 16 bits of the mode kept. For example,
        // command 0x0102, mode 0x0010 and data [90 00] become [01 02 00 10 90 00].
        byteArrayOf((reply.command.toInt() shr 8).toByte(), reply.command.toByte(), (reply.mode shr 8).toByte(), reply.mode.toByte()) + reply.data
    }

    /**
     * Every failed exchange is reported as a Timeout, whatever made the send fail.
     */
    private fun fail() = complete(null, TransactionFailureReason.Timeout())

    /**
     * Does nothing when no transaction is open.
     */
    private fun complete(payload: Transaction.ResultPayload?, reason: TransactionFailureReason?) {
        val transaction = current() ?: return
        // Cleared before moving, so a second completion, such as a Cancel after a Fail, finds
        // nothing and publishes nothing.
        this.transaction = null
        move(Completed(info, transaction, payload, reason))
        // Back to Configured straight after Completed, so the reader is free for the next
        // transaction.
        move(Configured(info))
    }

    /**
     * Replaces the state whatever it was, with no check of the transition.
     */
    private fun move(next: ReaderState) {
        mutableState.update { next }
    }

    private class NotConfigured(override val info: CardReaderInfo) : ReaderConfigurator.State.NotConfigured

    private class ConfigurationStarted(
        override val info: CardReaderInfo,
        override val configurationContext: ReaderConfigurator.ConfigurationContext,
    ) : ReaderConfigurator.State.Started

    /**
     * Both contexts travel together: the string from the Batch command and the configuration
     * context saved from Start.
     */
    private class BatchAnswered(
        override val info: CardReaderInfo,
        override val context: String,
        override val configurationContext: ReaderConfigurator.ConfigurationContext,
        override val results: List<ByteArray>,
    ) : ReaderConfigurator.State.BatchResult

    private class CommunicationFinished(
        override val info: CardReaderInfo,
        override val namedCommands: Map<String, NamedCommand>,
        override val softwareUpdate: ReaderSoftwareUpdate,
        override val pinByPassSupport: PinByPassSupported,
    ) : ReaderConfigurator.State.CommunicationFinished

    /**
     * Both a configurator failure and a general reader failure, so observers of either kind see
     * it.
     */
    private class ConfigurationFailed(
        override val info: CardReaderInfo,
        override val error: ReaderConfigurator.Error,
    ) : ReaderConfigurator.State.Failed, ReaderState.Failed

    /** Configured and free: the state between transactions. */
    private class Configured(override val info: CardReaderInfo) : ReaderState.Configured

    private class Started(
        override val info: CardReaderInfo,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
    ) : TransactionReaderStates.TransactionStarted

    /**
     * The state SetGratuityValue leads to, once the gratuity is settled.
     */
    private class Ready(
        override val info: CardReaderInfo,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
    ) : TransactionReaderStates.ReadyToInitialize

    private class Responded(
        override val info: CardReaderInfo,
        override val transaction: TransactionInfo,
        override val context: String?,
        override val payloads: List<ByteArray>,
        override val entryMode: CardEntryMode?,
    ) : TransactionReaderStates.ReaderResponded

    /**
     * Holds the reader's replies to the approval's final commands and the backend's result
     * payload.
     */
    private class Finalizing(
        override val info: CardReaderInfo,
        override val transaction: TransactionInfo,
        override val context: String?,
        override val payloads: List<ByteArray>,
        override val payload: Transaction.ResultPayload,
    ) : TransactionReaderStates.Finalizing

    /**
     * Exactly one of payload and reason is set: Confirmed gives a payload, and every other
     * completion gives a reason.
     */
    private class Completed(
        override val info: CardReaderInfo,
        override val transaction: TransactionInfo,
        override val payload: Transaction.ResultPayload?,
        override val reason: TransactionFailureReason?,
    ) : TransactionReaderStates.Completed

    /** The link the reader is on. */
    internal val transportType: TransportType get() = transport.type
}
