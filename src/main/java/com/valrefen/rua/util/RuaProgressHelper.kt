package com.valrefen.rua.util

import com.valrefen.poilib.PoiDeviceProgressListener
import com.valrefen.poilib.PoiDeviceProgressMessage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Listener callbacks and scheduled jobs share lockObj; a single scheduler thread runs every
 * delayed task in order.
 */
class RuaProgressHelper {
    private val executor = Executors.newSingleThreadScheduledExecutor()

    var progressListener: PoiDeviceProgressListener? = null

    var currentMessage = PoiDeviceProgressMessage.IDLE
        private set

    private var pendingFinalMessageTask: ScheduledFuture<*>? = null

    private var currentTask: ScheduledFuture<*>? = null
    private val lockObj = Any()

    /**
     * Handles progress message state differently depending on the message
     * Specifically on terminal messages will update state appropriately
     *
     * @param message The message to report the progress to the progress listener
     */
    fun updateProgress(message: PoiDeviceProgressMessage) {
        when (message) {
            PoiDeviceProgressMessage.APPROVED, PoiDeviceProgressMessage.CANCELLED,
            PoiDeviceProgressMessage.DECLINED -> updateMessageWithDelay(message, PoiDeviceProgressMessage.IDLE)
            else -> updateMessage(message)
        }
    }

    fun updateMessageWithDelay(message: PoiDeviceProgressMessage, afterMessage: PoiDeviceProgressMessage) {
        val progressListener = this.progressListener ?: return

        synchronized(lockObj) {
            updateMessage(message)
            currentMessage = message
        }

        // After 3 seconds afterMessage replaces the terminal message, unless a later update
        // cancels this task first. The listener captured on entry is used even if progressListener
        // changes meanwhile.
        synchronized(lockObj) {
            currentTask = executor.schedule({
                synchronized(lockObj) {
                    // If two tasks are stuck on the lock only the first needs to execute
                    if (!Thread.interrupted()) {
                        currentMessage = afterMessage
                        progressListener.onProgressMessage(afterMessage)
                    }
                }
            }, 3, TimeUnit.SECONDS)
        }
    }

    /**
     * Handles progress message state changes immediately on non-terminal messages
     *
     * @param message The message to report the progress to the progress listener
     */
    private fun updateMessage(message: PoiDeviceProgressMessage) {
        val progressListener = this.progressListener ?: return

        synchronized(lockObj) {
            cancelCurrentTask()

            currentMessage = message

            progressListener.onProgressMessage(message)
        }
    }

    fun startIdlePoll(seconds: Long, idleAction: () -> Unit) {
        synchronized(lockObj) {
            // Keeps the pending revert task so cancelCurrentTask can still stop it after
            // currentTask becomes the poll.
            pendingFinalMessageTask = currentTask

            currentTask = executor.scheduleWithFixedDelay({
                synchronized(lockObj) {
                    // If two tasks are stuck on the lock only the first needs to execute
                    if (!Thread.interrupted()) {
                        idleAction()
                    }
                }
            }, 0, seconds, TimeUnit.SECONDS)
        }
    }

    fun setPendingFailureAction(delayInSeconds: Long, failureAction: () -> Unit) {
        synchronized(lockObj) {
            cancelCurrentTask()

            // Replaces any pending revert or poll; failureAction runs without holding the lock.
            currentTask = executor.schedule({
                failureAction()
            }, delayInSeconds, TimeUnit.SECONDS)
        }
    }

    /**
     * Cancels the currently scheduled jobs
     */
    fun cancelScheduledJobs() {
        synchronized(lockObj) {
            cancelCurrentTask()
        }
    }

    /**
     * Callers must hold lockObj.
     */
    private fun cancelCurrentTask() {
        pendingFinalMessageTask?.let {
            it.cancel(true)
            pendingFinalMessageTask = null
        }

        currentTask?.let {
            it.cancel(true)
            currentTask = null
        }
    }
}
