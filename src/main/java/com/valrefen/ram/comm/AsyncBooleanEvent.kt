package com.valrefen.ram.comm

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Utility for waiting on a boolean event (ie, waiting for an ACK/NAK).
 */
class AsyncBooleanEvent {

  /**
   * Stays TIMEOUT unless a result arrives, so an interrupted wait also reports TIMEOUT.
   */
  @Volatile private var value: Int = TIMEOUT
  @Volatile private var doneWaiting: Boolean = false

  /**
   * Wait for the above boolean in another thread
   */
  private val queue = LinkedBlockingQueue<Boolean>(1)

  /**
   * Wait for a result SUCCESS, FAILURE, or TIMEOUT within the given milliseconds.
   */
  fun getResult(milliseconds: Long): Int {
    // If we're done waiting, we know what the result is.
    if (doneWaiting) {
      return value
    }
    // An interrupt leaves the value as it was, TIMEOUT after reset, and still ends the wait.
    try {
      // true is an ACK, false a NAK, null a timeout.
      value = when (queue.poll(milliseconds, TimeUnit.MILLISECONDS)) {
        true -> SUCCESS
        false -> FAILURE
        null -> TIMEOUT
      }
    } catch (e: InterruptedException) {
      // Keep the interrupt status so the calling thread can see it.
      Thread.currentThread().interrupt()
    } finally {
      // Later calls return the stored result until reset.
      doneWaiting = true
    }

    return value
  }

  /**
   * From another thread, set result to success (ie, given an ACK).
   */
  fun setResult(result: Boolean) {
    // The queue holds one entry, so offer drops any later result until reset; the first ACK or NAK
    // wins.
    queue.offer(result)
  }

  /**
   * Reset and get ready for another use.
   */
  fun reset() {
    // Discards a result left from an earlier attempt so it cannot answer the next wait.
    queue.poll()
    doneWaiting = false
    value = TIMEOUT
  }

  companion object {
    const val SUCCESS = 1
    const val FAILURE = 0
    const val TIMEOUT = -1
  }
}
