/*
 * Sends one RAM message at a time and matches the device's replies to it. writeMessage stores the
 * message in wroteMessage, writes it and waits on an AsyncBooleanEvent, which the input handler's
 * reader thread completes through handleAck or handleNak. It makes up to three attempts. Complete
 * frames reach handleMessage on that reader thread, which drops repeats, checks the length header,
 * sends an ACK, decodes the status as a data-file or transaction/progress reply, and hands the
 * written message to messageReceived. Both writeMessage and handleMessage hold messageWriteLock,
 * and messageReceivedCallbacks is unset until initWithCallbacks runs, which also starts the
 * reader.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamMessageConstants
import com.valrefen.ram.RamProgress
import com.valrefen.ram.RamStatus
import com.valrefen.ram.parseFromBytes
import com.valrefen.ram.toByteArray

open class RamChannel(
    private val input: RamInputMessageHandler,
    private val out: RamOutputMessageHandler,
    private val writeTimeout: Long
) : RamInputMessageCallbacks, AutoCloseable {

  /**
   * The message awaiting a reply; it is set at each write and cleared only by handleWroteMessage,
   * so it stays pending across progress frames and after failed writes.
   */
  protected var wroteMessage: RamMessage? = null
  protected var lastRxTimestamp: Long = 0
  /**
   * Set by writeMessage for a DataFileCommand and cleared when the next reply reaches handleDFS,
   * which then uses the DFS offsets.
   */
  protected var isDFSMessage: Boolean = false
  protected lateinit var messageReceivedCallbacks: RamMessageReceivedCallbacks
  protected val messageWriteLock: Any = Any()
  private val writeAcknowledgedEvent = AsyncBooleanEvent()
  private val emptyBuffer: ImmutableByteBuffer = ImmutableByteBuffer.create(ByteArray(0))
  var logger: Logger = LogShim(null)
    set(value) {
      field = value
      input.setLogger(value)
      out.setLogger(field)
    }

  /**
   * Callbacks are stored before input.start() so the reader thread never reaches an unset
   * callback.
   */
  internal fun initWithCallbacks(callbacks: RamMessageReceivedCallbacks) {
    this.messageReceivedCallbacks = callbacks
    this.input.setCallbacks(this)
    input.start()
  }

  /**
   * True only while an IdleScreen write is still unanswered, since handleWroteMessage clears
   * wroteMessage on the reply.
   */
  internal fun waitingForScreensaver(): Boolean {
    return this.wroteMessage is RamMessage.Display.IdleScreen
  }

  open fun writeMessage(message: RamMessage): Boolean {
    synchronized(messageWriteLock) {
      if (message is RamMessage.DataFileCommand) {
        isDFSMessage = true
      }
      // The reader thread clears this after the next good frame, so it covers only the reply to
      // this message.
      input.ignoreLoggingOnNextMessage = message.skipLogging
      try {
        wroteMessage = message
        for (writeAttempt in 3 downTo 1) {
          // Reset before each send so the result stored by the previous attempt's wait is not
          // returned again.
          writeAcknowledgedEvent.reset()
          out.writeMessage(message)

          // A NAK, or writeTimeout ms with neither ACK nor NAK, uses one attempt; the third
          // failure falls through to false.
          when (writeAcknowledgedEvent.getResult(writeTimeout)) {
            AsyncBooleanEvent.SUCCESS -> return true
            AsyncBooleanEvent.FAILURE -> logger.d("Got NAK, retransmitting.")
            AsyncBooleanEvent.TIMEOUT -> logger.d("Timed out waiting for ACK, retransmitting.")
          }
        }
        return false
      } catch (e: Exception) {
        // important to reset this because otherwise the next message doesn't log properly
        input.ignoreLoggingOnNextMessage = false
        logger.e("Broken RamChannel", e)
        return false
      }
    }
  }

  /**
   * handleAck and handleNak run on the reader thread without taking messageWriteLock, so they can
   * complete the wait that writeMessage performs while holding it.
   */
  override fun handleAck() {
    writeAcknowledgedEvent.setResult(true);
  }

  override fun handleNak() {
    writeAcknowledgedEvent.setResult(false);
  }

  override fun handleInvalidChecksum() {
    logger.log(LogLevel.WARN, "Ignoring message with invalid checksum from device!")
  }

  @Throws(PoiLibFailureException::class)
  override fun handleMessage(message: ByteArray) {
    // Duplicates are dropped before the lock is taken and before any ACK is sent.
    if (handleTimeStamp(message)) {
      return
    }
    synchronized(messageWriteLock) {
      val byteBuffer = ImmutableByteBuffer.create(message)
      // ignore messages that are too short
      if (byteBuffer.size() < 4) {
        logger.w("Short log message")
        return
      }
      // check if the received bytes are a properly formed RAM message
      val expectedSize = Int.parseFromBytes(byteBuffer, 0, 2)
      if (expectedSize == null || expectedSize != byteBuffer.size() - 2) {
        logger.e("Invalid message; reported length $expectedSize did not match actual data length ${byteBuffer.size() - 2}")
        return
      }
      // Respond to device with ACK before processing results
      try {
        val sequence: RamOutputMessageHandler.MessageSequence =
            RamOutputMessageHandler.MessageSequence.parse(byteBuffer[2])
        // The ACK echoes the frame's sequence byte, and is kept out of the logs when the pending
        // message skips logging.
        out.writeAck(sequence, wroteMessage?.skipLogging ?: false)
      } catch (e: Exception) {
        messageReceivedCallbacks.deviceCommError("Failed to write ACK to device!", e)
        return
      }
      // Stop here if the message was only a progress update
      if (isDFSMessage) {
        // An unknown DFS status throws here; the exception reaches the reader loop, which reports
        // handleError and stops.
        handleDFS(byteBuffer)
      } else if (byteBuffer.size() > 4 && handleStandard(byteBuffer)) {
        return
      } else if (wroteMessage is RamMessage.Initialize) {
        handleInitialize()
      }
      // Finally, pass the result on to the callbacks
      handleWroteMessage(byteBuffer)
    }
  }

  /**
   * Checks to see if the given byte array is within the Rx de-duplication window.
   * If it is not, start it up again for the next 5 seconds. Returns true for a duplicate.
   */
  fun handleTimeStamp(message: ByteArray): Boolean {
    val now = System.currentTimeMillis()
    // Only a frame equal to the written message's bytes is dropped, and only within 5 s of the
    // last accepted frame. Example: accepted at t=1000 opens the window to 6000; an identical
    // frame at 3000 is dropped and the window is not extended.
    if (now <= lastRxTimestamp && message.contentEquals(wroteMessage?.buffer)) {
      logger.log(LogLevel.DEBUG, "Dropped duplicate RX message!")
      return true
    } else {
      lastRxTimestamp = System.currentTimeMillis() + 5000
    }
    return false
  }

  protected open fun getResult(byteBuffer: ImmutableByteBuffer): Int {
    // The two status bytes sit just before the last byte; in a 12-byte frame they are at offsets 9
    // and 10. The !! throws if the parse yields null.
    return Int.parseFromBytes(byteBuffer, byteBuffer.size() - 3, 2)!!
  }

  protected open fun getDFSResult(byteBuffer: ImmutableByteBuffer): Int {
    return Int.parseFromBytes(byteBuffer, 5, 2)!!
  }

  protected open fun getData(byteBuffer: ImmutableByteBuffer): ImmutableByteBuffer {
    return byteBuffer.slice(3, byteBuffer.size() - 6)
  }

  protected open fun getDFSData(byteBuffer: ImmutableByteBuffer): ImmutableByteBuffer {
    // Frames of 7 bytes or fewer carry no data, so an empty buffer is passed on.
    return if (byteBuffer.size() > 7) {
      byteBuffer.slice(7, byteBuffer.size() - 8)
    } else {
      ImmutableByteBuffer.create(byteArrayOf())
    }
  }

  @Throws(PoiLibFailureException::class)
  private fun handleDFS(result: Int, data: ImmutableByteBuffer) {
    if (RamMessageConstants.RAM_FILE_MESSAGES.indexOfKey(result) >= 0) {
      val ramResult: RamStatus = RamMessageConstants.RAM_FILE_MESSAGES[result]!!
      if (ramResult is RamStatus.RamError) {
        ramResult.extraMessage = if (data.size() > 0) Hex.encode(data.toArray(), ' ') else null
        logger.e("Error Code: $result. Error: ${ramResult.message}")
        if (ramResult.extraMessage != null) {
          logger.i("Error additional information: ${ramResult.extraMessage}")
        }
      }
      wroteMessage?.response(data, ramResult)
    } else {
      throw PoiLibFailureException("Unexpected message status: $result")
    }
  }

  @Throws(PoiLibFailureException::class)
  protected fun handleDFS(byteBuffer: ImmutableByteBuffer) {
    // Cleared before decoding, so the DFS mode is used up even if decoding throws.
    isDFSMessage = false
    handleDFS(getDFSResult(byteBuffer), getDFSData(byteBuffer))
  }

  private fun handleStandard(result: Int, data: ImmutableByteBuffer): Boolean {
    if (RamMessageConstants.RAM_TRANSACTION_MESSAGES.indexOfKey(result) >= 0) {
      val ramResult: RamStatus = RamMessageConstants.RAM_TRANSACTION_MESSAGES[result]!!
      if (ramResult is RamStatus.RamError) {
        ramResult.extraMessage = if (data.size() > 0) Hex.encode(data.toArray(), ' ') else null
        logger.d("Result: ${ramResult.message}")
        if (ramResult.extraMessage != null) {
          logger.i("Error additional information: ${ramResult.extraMessage}")
        }
      }
      wroteMessage?.response(data, ramResult)
    } else if (RamMessageConstants.RAM_EMV_PROGRESS.indexOfKey(result) >= 0) {
      val progress: RamProgress = RamMessageConstants.RAM_EMV_PROGRESS[result]!!
      logger.i("Result: ${progress.message}")
      messageReceivedCallbacks.updateProgress(progress)
      return true
    } else {
      // An unknown code still answers the message, with an UnknownError carrying the code in hex.
      val hexResponseCode = Hex.encode(result.toByteArray())
      wroteMessage?.response(data, RamStatus.RamError.UnknownError("Unexpected message status: $hexResponseCode"))
    }
    return false
  }

  protected fun handleStandard(byteBuffer: ImmutableByteBuffer): Boolean {
    return handleStandard(getResult(byteBuffer), getData(byteBuffer))
  }

  protected fun handleInitialize() {
    wroteMessage?.response(emptyBuffer, RamStatus.RamSuccess)
  }

  protected fun handleWroteMessage(byteBuffer: ImmutableByteBuffer) {
    val message = wroteMessage
    // Each reply completes at most one written message; later frames are logged as unknown. It is
    // cleared before the state machine thread gets the reply and may ask waitingForScreensaver().
    wroteMessage = null
    message?.also {
      messageReceivedCallbacks.messageReceived(it)
    } ?: run {
      logger.w("Received unknown message ${Hex.encode(byteBuffer.toArray(), ' ')}")
    }
  }

  override fun handleError(e: Exception) {
    messageReceivedCallbacks.deviceCommError("Error with RAM channel communication: ", e)
  }

  /**
   * Close the output and input streams
   */
  override fun close() {
    // Each handler is closed in its own try so a failure closing the output still closes the
    // input.
    try {
      out.close()
    } catch (t: Exception) {
      logger.w("Error closing output stream!", t)
    }
    try {
      input.close()
    } catch (t: Exception) {
      logger.w("Error closing input stream!", t)
    }
  }
}
