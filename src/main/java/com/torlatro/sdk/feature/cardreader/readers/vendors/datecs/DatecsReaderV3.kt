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
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A Datecs V3 reader on its transport, running a transaction: the commands it is given (from its
 * configuration or from the backend) are written as crone commands, two bytes of command code and
 * two of mode before the data, and the reader's replies go back in the same layout, in the
 * reader's next state.
 */
class DatecsReaderV3 internal constructor(
    private val info: CardReaderInfo,
    private val configuration: ReaderConfiguration,
    private val transport: ReaderTransport,
    private val translations: Translations,
    private val replyTimeout: Long = 30_000,
) : Reader {

    private val logger = Log.get("DatecsReaderV3")
    private val mutableState = MutableState.create<ReaderState>(Idle, DatecsReaderV3StateMutator(this))
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = mutableState

    /** Commands run one at a time, in the order given. */
    private val commands = Mutex()
    private var transaction: TransactionInfo? = null
    private var entryMode: CardEntryMode? = null

    object Idle : ReaderState

    override fun command(command: ReaderCommand) {
        transport.launch { commands.withLock { run(command) } }
    }

    internal fun mutate(oldState: ReaderState, newState: ReaderState) =
        logger.d("${oldState.javaClass.simpleName} -> ${newState.javaClass.simpleName}")

    private suspend fun run(command: ReaderCommand) {
        when (command) {
            is TransactionCommand.Start -> move(Started(info, configuration, command.transaction.also { transaction = it }))
            is GratuityManager.Command.SetGratuityValue -> move(Ready(info, configuration, command.transaction.also { transaction = it }))
            is DatecsTransactionsInitializer.Command.Initialize -> exchange(listOf(command.command), null)
            is ReaderTransactionAuthorizer.Command.IssueReaderCommands -> exchange(command.commands, command.context)
            is ReaderTransactionAuthorizer.Command.Approved -> {
                val replies = send(command.commands) ?: return fail()
                move(Finalizing(info, current() ?: return, null, replies, command.payload))
            }
            is ReaderTransactionAuthorizer.Command.Declined -> {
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

    private suspend fun exchange(frames: List<ByteArray>, context: String?) {
        val replies = send(frames) ?: return fail()
        move(Responded(info, current() ?: return, context, replies, entryMode))
    }

    /** The replies in order; null when a command cannot be read or gets no reply in time. */
    private suspend fun send(frames: List<ByteArray>): List<ByteArray>? = frames.map { frame ->
        if (frame.size < 4) return null
        val command = CroneCommand(
            ((frame[0].toInt() and 0xFF) shl 8 or (frame[1].toInt() and 0xFF)).toShort(),
            (frame[2].toInt() and 0xFF) shl 8 or (frame[3].toInt() and 0xFF),
            frame.copyOfRange(4, frame.size),
        )
        val reply = (transport.send(command, replyTimeout) as? Send.Successful)?.response ?: return null
        byteArrayOf((reply.command.toInt() shr 8).toByte(), reply.command.toByte(), (reply.mode shr 8).toByte(), reply.mode.toByte()) + reply.data
    }

    private fun fail() = complete(null, TransactionFailureReason.Timeout())

    private fun complete(payload: Transaction.ResultPayload?, reason: TransactionFailureReason?) {
        val transaction = current() ?: return
        this.transaction = null
        move(Completed(info, transaction, payload, reason))
        move(Idle)
    }

    private fun move(next: ReaderState) {
        mutableState.update { next }
    }

    private class Started(
        override val info: CardReaderInfo,
        override val configuration: ReaderConfiguration,
        override val transaction: TransactionInfo,
    ) : TransactionReaderStates.TransactionStarted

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

    private class Finalizing(
        override val info: CardReaderInfo,
        override val transaction: TransactionInfo,
        override val context: String?,
        override val payloads: List<ByteArray>,
        override val payload: Transaction.ResultPayload,
    ) : TransactionReaderStates.Finalizing

    private class Completed(
        override val info: CardReaderInfo,
        override val transaction: TransactionInfo,
        override val payload: Transaction.ResultPayload?,
        override val reason: TransactionFailureReason?,
    ) : TransactionReaderStates.Completed

    /** The link the reader is on. */
    internal val transportType: TransportType get() = transport.type
}
