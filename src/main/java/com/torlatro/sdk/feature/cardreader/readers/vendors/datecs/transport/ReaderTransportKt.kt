/*
 * Carries CroneCommand values over a byte link as checked frames. toFrame writes a command into a
 * frame, and FrameReader rebuilds commands from the bytes readData delivers, however they are
 * split. ReaderTransportImpl ties them together: one background loop reads and decodes, pairs each
 * incoming command with a waiting send by sequence number, and publishes the rest as events.
 * Writes go through a mutex, so frames from parallel callers never interleave. Once set, channel
 * encryption applies to command data in both directions, while the frame header and check stay
 * outside it.
 */
@file:JvmName("ReaderTransportKt")

package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toReaderColor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

private const val CONTAINER_HEADER_SIZE = 6

/**
 * Максимальное время ожидания ответа от ридера
 */
private const val SEND_TIMEOUT_DEFAULT = 10_000L

/**
 * Maps the hardware model string from device info to a model. Any other text gives null, which
 * makes getReaderInfo return null.
 */
internal fun String.toReaderModel() = when (this) {
    "zalsaVel Card Reader Two" -> ReaderModel.DatecsV2
    "zalsaVel Card Reader Three" -> ReaderModel.DatecsV3
    else -> null
}

private const val STX: Byte = 0x02

/**
 * Frames a command for the wire: a [CONTAINER_HEADER_SIZE]-byte header (0x02, sequence, payload
 * length, command), the payload (mode, then data) and an XOR check of everything after the 0x02.
 */
internal fun CroneCommand.toFrame(): ByteArray {
    // The payload counts the two mode bytes plus the data. For 4 data bytes it is 6, and the frame
    // is 6 + 6 + 1 = 13 bytes, with the check at index 12.
    val payloadSize = 2 + data.size
    val frame = ByteArray(CONTAINER_HEADER_SIZE + payloadSize + 1)
    frame[0] = STX
    // Only the low 8 bits of sequence fit; nextSequence keeps it within 1 to 255.
    frame[1] = sequence.toByte()
    // Length, command and mode are written high byte first. A length above 0xFFFF keeps only its
    // low 16 bits.
    frame[2] = (payloadSize shr 8).toByte()
    frame[3] = payloadSize.toByte()
    frame[4] = (command.toInt() shr 8).toByte()
    frame[5] = command.toByte()
    frame[6] = (mode shr 8).toByte()
    frame[7] = mode.toByte()
    data.copyInto(frame, CONTAINER_HEADER_SIZE + 2)
    // The check XORs bytes 1 through lastIndex - 1, so it covers everything except STX and itself;
    // FrameReader computes the same sum.
    frame[frame.lastIndex] = frame.check(1, frame.lastIndex)
    return frame
}

/**
 * XOR of the bytes in [from, to); to itself is excluded.
 */
private fun ByteArray.check(from: Int, to: Int): Byte {
    var x = 0
    for (i in from until to) x = x xor this[i].toInt()
    return x.toByte()
}

/**
 * Collects bytes as the link delivers them and takes whole frames out: bytes before a 0x02 are
 * skipped, and a frame failing its check is dropped.
 */
internal class FrameReader {
    /**
     * Holds bytes not yet taken as a frame; while a frame is partly received, they start at its
     * 0x02.
     */
    private var buffer = ByteArray(0)

    /**
     * Returns each complete, valid frame in order and keeps an unfinished tail for the next call.
     * For a 13-byte frame split 5 + 8, the first call keeps 5 bytes and returns nothing; the
     * second returns the command and empties the buffer.
     */
    fun add(chunk: ByteArray): List<CroneCommand> {
        buffer += chunk
        val commands = mutableListOf<CroneCommand>()
        while (true) {
            val start = buffer.indexOf(STX)
            // With no 0x02 left, nothing can begin a frame, so all buffered bytes are dropped.
            if (start < 0) {
                buffer = ByteArray(0)
                break
            }
            // The length sits in bytes 2 and 3, so a tail shorter than the header waits for more
            // input.
            if (buffer.size - start < CONTAINER_HEADER_SIZE) {
                buffer = buffer.copyOfRange(start, buffer.size)
                break
            }
            val payloadSize = ((buffer[start + 2].toInt() and 0xFF) shl 8) or (buffer[start + 3].toInt() and 0xFF)
            // end is exclusive: header, payload, then one check byte.
            val end = start + CONTAINER_HEADER_SIZE + payloadSize + 1
            if (buffer.size < end) {
                buffer = buffer.copyOfRange(start, buffer.size)
                break
            }
            // A payload under 2 bytes has no room for the mode, so it is handled like a failed
            // check.
            if (payloadSize >= 2 && buffer.check(start + 1, end - 1) == buffer[end - 1]) {
                commands += CroneCommand(
                    command = (((buffer[start + 4].toInt() and 0xFF) shl 8) or (buffer[start + 5].toInt() and 0xFF)).toShort(),
                    mode = ((buffer[start + 6].toInt() and 0xFF) shl 8) or (buffer[start + 7].toInt() and 0xFF),
                    data = buffer.copyOfRange(start + CONTAINER_HEADER_SIZE + 2, end - 1),
                    sequence = buffer[start + 1].toInt() and 0xFF,
                )
                // Bytes after the frame stay for the next pass, which may find a further frame in
                // the same chunk.
                buffer = buffer.copyOfRange(end, buffer.size)
            } else {
                // Not a frame after all: look for the next 0x02.
                buffer = buffer.copyOfRange(start + 1, buffer.size)
            }
        }
        return commands
    }
}

/**
 * A reader link carrying framed commands: a command waits for the reply with its sequence and
 * command code; anything else the reader sends is an event. With a channel encryption set, data
 * is encrypted on the way out and decrypted on the way in.
 */
internal class ReaderTransportImpl(
    backgroundCoroutineContext: CoroutineContext,
    override val type: TransportType,
    private val readData: suspend () -> ByteArray?,
    private val writeData: suspend (ByteArray) -> Boolean,
) : ReaderTransport {

    /**
     * The SupervisorJob lets close cancel the read loop through this scope, and a failing child
     * doesn't cancel its siblings.
     */
    override val coroutineContext: CoroutineContext = backgroundCoroutineContext + SupervisorJob()

    private val logger = Log.get("ReaderTransport")
    /**
     * Holds the sends waiting for a reply, keyed by sequence number. An entry lives from before
     * the write until send returns.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<CroneCommand>>()
    private val sequence = AtomicInteger()
    private val writeLock = Mutex()

    @Volatile
    private var encryption: ChannelEncryption? = null

    /**
     * With no replay, events emitted while nobody collects are lost, and tryEmit drops an event
     * when a slow collector already has 64 buffered.
     */
    private val mutableEvents = MutableSharedFlow<CroneCommand>(extraBufferCapacity = 64)
    override val events: Flow<CroneCommand> = mutableEvents

    /**
     * The link counts as connected from construction until the read loop ends or close runs.
     */
    private val mutableConnectedState = MutableStateFlow(true)
    override val connectedState: StateFlow<Boolean> = mutableConnectedState

    init {
        launch {
            val frames = FrameReader()
            try {
                while (true) {
                    // When readData returns null the link has ended. Each chunk may hold part of a
                    // frame, one frame or several.
                    val chunk = readData() ?: break
                    frames.add(chunk).forEach { received(it.decrypted()) }
                }
            } finally {
                // State goes false before the waiting replies are cancelled. Every blocked send
                // then wakes at once, sees the link down and returns Failed instead of waiting out
                // its timeout.
                mutableConnectedState.value = false
                pending.values.forEach { it.cancel() }
            }
        }
    }

    private fun received(command: CroneCommand) {
        // A reply is matched by sequence number only. Replies whose send has already finished,
        // duplicates, and numbers nobody waits for, such as 0, go out as events.
        val waiting = pending[command.sequence]
        if (waiting != null && waiting.isActive) {
            waiting.complete(command)
        } else {
            logger.d("Event $command")
            mutableEvents.tryEmit(command)
        }
    }

    private fun CroneCommand.decrypted(): CroneCommand =
        encryption?.let { e -> CroneCommand(command, mode, ByteArray(data.size).also { e.decrypt(data, it) }, sequence) } ?: this

    private fun CroneCommand.encrypted(): CroneCommand =
        encryption?.let { e -> CroneCommand(command, mode, ByteArray(data.size).also { e.encrypt(data, it) }, sequence) } ?: this

    /** Sequences 1 to 255; 0 marks what the reader sends on its own. */
    private fun nextSequence() = sequence.updateAndGet { it % 255 + 1 }

    /**
     * The lock covers encryption, framing and the write, so frames from concurrent sends reach
     * writeData whole and one after another.
     */
    private suspend fun write(command: CroneCommand): Boolean =
        writeLock.withLock { writeData(command.encrypted().toFrame()) }

    override suspend fun send(command: CroneCommand, timeout: Long?): Send {
        // Whatever sequence the caller set is replaced with a fresh one.
        val numbered = command.withSequence(nextSequence())
        val reply = CompletableDeferred<CroneCommand>()
        // The reply slot is registered before the write, so a reply that arrives before await
        // still completes it instead of becoming an event.
        pending[numbered.sequence] = reply
        try {
            if (!write(numbered)) return Send.Failed
            // Without a timeout argument the wait is SEND_TIMEOUT_DEFAULT ms. A reply after the
            // deadline finds no slot and becomes an event.
            return withTimeoutOrNull(timeout ?: SEND_TIMEOUT_DEFAULT) { reply.await() }
                ?.let { Send.Successful(it) }
                ?: Send.Timeout
        } catch (e: CancellationException) {
            // If the reply was cancelled because the link dropped, the result is Failed. While the
            // link is still connected, the cancellation belongs to the caller and is rethrown.
            if (!connectedState.value) return Send.Failed
            throw e
        } finally {
            // Removing by key and value leaves the slot alone if a later send with the same number
            // has already replaced it.
            pending.remove(numbered.sequence, reply)
        }
    }

    override suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse =
        if (write(command.withSequence(nextSequence()))) SendWithoutResponse.Successful else SendWithoutResponse.Failed

    /** Asks the reader for its device info: serial number, model, colour, Bluetooth address. */
    override suspend fun getReaderInfo(timeout: Long?): ReaderInfo? {
        val request = CommandBuilder(command = 0x99.toShort(), mode = 0x0101)
            .data(ubyteArrayOf(0xC3U, 0xC2U, 0xCCU, 0xD3U).toByteArray())
            .build()
        // A failed or timed-out send, a reply without device info, a missing serial or an unknown
        // model string all end in null.
        val info = (send(request, timeout) as? Send.Successful)?.response?.toDeviceInfo() ?: return null
        return ReaderInfo(
            serialNumber = info.serial ?: return null,
            readerModel = info.hardwareModel?.toReaderModel() ?: return null,
            readerColor = info.readerColor.toReaderColor(),
            bluetoothAddress = info.bluetoothAddress,
        )
    }

    /** A single link has no power channel: the reader is awake while the link is up. */
    override suspend fun wakeUp(): Boolean = connectedState.value

    override suspend fun isPoweredOn(): Boolean = connectedState.value

    override fun setEncryption(encryption: ChannelEncryption) {
        this.encryption = encryption
    }

    override suspend fun close() {
        // cancelAndJoin returns only after the read loop has finished, so its finally has already
        // cancelled every waiting send; the scope starts no new work afterwards.
        coroutineContext.job.cancelAndJoin()
        mutableConnectedState.value = false
    }
}
