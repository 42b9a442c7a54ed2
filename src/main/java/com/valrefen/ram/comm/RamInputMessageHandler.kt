/*
 * Turns the byte stream from a subclass's readIntoBuffer into framed messages on a dedicated
 * reader thread. start() launches readLoop, which feeds each chunk through handleBytes, a
 * two-state machine. Between frames it reports ACK (6 or 5) and NAK (21) bytes and waits for start
 * byte 2. Inside a frame it unescapes bytes and keeps an XOR checksum, and at end byte 3 it passes
 * a copy to callbacks.handleMessage. setCallbacks must run before start(); any exception,
 * including end of stream or one thrown by a callback, is reported through handleError and stops
 * the loop.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ByteUtil
import java.io.IOException

abstract class RamInputMessageHandler constructor(
  private val messageDebugLogger: RamMessageDebugLogger
) : AutoCloseable {

  protected lateinit var callbacks: RamInputMessageCallbacks

  /**
   * After each readIntoBuffer call, handleBytes reads the first len bytes of this array.
   */
  protected val readBuffer: ByteArray = ByteArray(8192)
  /**
   * Holds the unescaped bytes of the frame in progress; a frame longer than 8192 bytes is dropped.
   */
  protected val currentMessageBuffer: ByteArray = ByteArray(8192)
  protected var currentMessageLength: Int = 0
  private var escapeNextChar: Boolean = false
  /**
   * A Thread can be started only once, so a second start() throws IllegalThreadStateException.
   */
  private val thread: Thread = Thread { readLoop() }
  internal var ignoreLoggingOnNextMessage: Boolean = false
  private var readState: ReadState = ReadState.WaitMessageStart
  private var currentLrc: Int = 0
  private var droppingMessage: Boolean = false
  private var running: Boolean = false

  internal fun setCallbacks(callbacks: RamInputMessageCallbacks) {
    this.callbacks = callbacks
  }

  fun setLogger(logger: Logger) {
    this.messageDebugLogger.setLogger(logger)
  }

  @Throws(IOException::class)
  abstract fun closeInternal()

  @Throws(IOException::class)
  abstract fun readIntoBuffer(): Int

  @Throws(IllegalThreadStateException::class, IllegalStateException::class)
  fun start() {
    this.running = true
    this.thread.start()
  }

  @Throws(IOException::class)
  override fun close() {
    this.running = false

    closeInternal()
  }

  private fun readLoop() {
    while (this.running) {
      try {
        val len = readIntoBuffer()
        // A negative count means end of stream, which is reported through handleError like any
        // other failure.
        if (len < 0) {
          this.running = false
          throw IOException("Got end of stream! Should not have been closed...")
        }
        handleBytes(len)
      } catch (t: Exception) {
        callbacks.handleError(t)
        this.running = false
      }
    }
  }

  @Throws(PoiLibFailureException::class)
  open fun handleBytes(len: Int) {
    for (i: Int in 0.until(len)) {
      val b: Byte = readBuffer[i]

      when (readState) {
        ReadState.WaitMessageStart -> handleWaitingForMessageStart(b)
        ReadState.WaitMessageEnd -> handleWaitingForMessageEnd(b)
      }
    }
  }

  private fun setToWaitingForMessage() {
    escapeNextChar = false
    // Starts at 2, the start byte's value, and each unescaped byte is XORed in; a frame is
    // accepted only when the result is 0. Example: bytes 00 03 leave 1, so a final byte 01 brings
    // it to 0, and that byte stays in the copy passed on.
    currentLrc = 2
    currentMessageLength = 0
    droppingMessage = false
    readState = ReadState.WaitMessageEnd
  }

  private fun handleWaitingForMessageStart(b: Byte) {
    // 6 is ACK0, 5 is ACK1
    if (b == 6.toByte() || b == 5.toByte()) {
      if (ignoreLoggingOnNextMessage.not()) {
        messageDebugLogger.log(LogLevel.DEBUG, "Got ACK${if (b == 6.toByte()) "0" else "1"}")
      }
      callbacks.handleAck();
    } else if (b == 21.toByte()) {
      // NAK
      messageDebugLogger.log(LogLevel.DEBUG, "Got NAK")
      callbacks.handleNak();
    } else if (b == 2.toByte()) {
      // start of message
      setToWaitingForMessage();
    } else {
      messageDebugLogger.log(LogLevel.WARN, "Dropping invalid out of message byte: " + b)
    }
  }

  @Throws(PoiLibFailureException::class)
  private fun handleWaitingForMessageEnd(oB: Byte) {
    val b = oB.toInt()
    when (b) {
      // end of message
      3 -> {
        readState = ReadState.WaitMessageStart
        // An oversized frame ends here silently, with no checksum callback.
        if (droppingMessage) {
          droppingMessage = false
        } else if (currentLrc != 0) {
          callbacks.handleInvalidChecksum()
        } else {
          if (ignoreLoggingOnNextMessage.not()) {
            messageDebugLogger.logDebugMessage(currentMessageBuffer, 0, currentMessageLength)
          }
          // Cleared before delivery so the flag covers a single frame.
          ignoreLoggingOnNextMessage = false
          callbacks.handleMessage(ByteUtil.copy(currentMessageBuffer, currentMessageLength))
        }
      }
      // escape, the next byte is shifted by 0x20
      7 -> {
        escapeNextChar = true
      }
      // start of message
      2 -> {
        messageDebugLogger.log(LogLevel.DEBUG, "Got unexpected start of message while reading a message of length: " + currentMessageLength);
        // A start byte mid-frame discards what was read and begins a new frame.
        setToWaitingForMessage()
        return
      }

      else -> {
        val byte = if (escapeNextChar) {
          escapeNextChar = false
          // Example: 7 followed by 0x22 stores 0x02, so control values can appear in frame data.
          b - 0x20
        } else {
          b
        }.toByte()
        if (droppingMessage) {
          return
        }
        if (currentMessageLength >= currentMessageBuffer.size) {
          messageDebugLogger.log(LogLevel.WARN, "Dropping message exceeding buffer size of " + currentMessageBuffer.size)
          // The rest of the oversized frame is then dropped until its end byte or the next
          // start byte.
          droppingMessage = true
          return
        }
        currentMessageBuffer[currentMessageLength] = byte
        currentMessageLength++
        currentLrc = byte.toInt().xor(currentLrc)
      }
    }
  }

  protected enum class ReadState {
    WaitMessageStart,
    WaitMessageEnd
  }
}
