/*
 * Logger that forwards each message to an inner logger and also queues non-verbose messages the
 * inner logger accepts for writing to files under filesDir. A scheduled task runs every 5 seconds
 * and drains the queue into files named by LogUtil. Files dated before daysToKeepLogs days ago are
 * deleted at construction and again every 2500 task runs.
 */
package com.valrefen.fcc

import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.FreewayDateUtil

import java.io.File
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A rolling log that saves log files to a logs folder under the given files directory.
 */
internal class RollingLog(
    executor: ScheduledExecutorService,
    private val filesDir: String,
    private val innerLogger: Logger,
    private val logsDirName: String = "logs",
    private val daysToKeepLogs: Int = 5
) : Logger(LogLevel.VERBOSE) {
    /**
     * Strips dots, slashes, backslashes and spaces, so "my.logs/ x" becomes "mylogsx" and the
     * folder name cannot leave filesDir.
     */
    val logsDirNameClean = logsDirName.cleanupFolderName()
    private val logsPath = "$filesDir/$logsDirNameClean/"
    /**
     * Bounded at 1000 entries, so put blocks callers of printLog while the queue is full until
     * batchLog drains it.
     */
    private val logQueue = ArrayBlockingQueue<LogItem>(1000)
    /**
     * Counts batchLog runs, not messages.
     */
    private var logsSinceLastCleanup = 0
    internal fun String.cleanupFolderName() = replace(".", "").replace("/", "").replace("\\", "").replace(" ", "")

    /**
     * Old files are removed once before the first scheduled write, which comes after a 5 second
     * delay.
     */
    init {
        cleanup()
        executor.scheduleAtFixedRate(
            this::batchLog,
            5,
            5,
            TimeUnit.SECONDS
        )
    }

    internal fun batchLog() {
        logsSinceLastCleanup += 1
        // At one run per 5 seconds, 2500 runs is 12500 seconds, about three and a half hours
        // between cleanups; cleanup resets the counter.
        if (logsSinceLastCleanup == 2500) {
            cleanup()
        }
        val stringBuilder = StringBuilder()
        var currentFileName: String? = null
        // Only the run of head items sharing the first item's file name is written in one pass.
        // For a queue A, A, B, two A lines are written and B waits for a later run.
        var queueItem = logQueue.peek()
        currentFileName = queueItem?.fileString
        /*
        This will grab all the items that belong to the same filename.
         */
        while (queueItem != null && queueItem.fileString == currentFileName) {
            stringBuilder.append("${queueItem.text}\n")
            logQueue.poll()
            queueItem = logQueue.peek()
        }
        currentFileName?.let {
            // trim drops the final newline before appending.
            LogUtil.appendLog(logsPath, it, stringBuilder.trim().toString())
        }
    }

    private fun cleanup() {
        // The cutoff is now minus daysToKeepLogs days. A file whose name yields an earlier date is
        // deleted, and names that fail to parse throw and are skipped by the catch.
        val cutoff = FreewayDateUtil.addSubtractTime(Date(), -daysToKeepLogs, FreewayDateUtil.TimeType.DAYS)
        val logsPath = File(logsPath)
        if (logsPath.exists()) {
            logsPath.listFiles().forEach {
                try {
                    if (LogUtil.getDateFromLogFileName(it.name).before(cutoff)) {
                        if(!it.delete()){
                            d("Failed to delete log file ${it.name}")
                        }
                    }
                } catch (e: Exception) {

                }

            }
        }
        logsSinceLastCleanup = 0
    }

    override fun printLog(level: LogLevel, message: String) {
        // VERBOSE messages never reach the file queue and are only forwarded to the inner logger.
        if (level != LogLevel.VERBOSE) {
            if (filesDir == null) {
                return
            }
            if (innerLogger == null) {
                return
            }
            if (innerLogger.willLog(level)) {
                logQueue.put(
                    LogItem(
                        logsPath,
                        LogUtil.generateLogFileName(Date()),
                        LogUtil.getMessage(Date(), level, message)
                    )
                )
            }
        }

        if (innerLogger.willLog(level)) {
            innerLogger.log(level, message)
        }
    }
}
