package com.lanlavia.jawskiosk

import android.util.Log

/**
 * ``JAWSSDKLog`` outputs Debug messages from the JAWS SDKs.
 * The messages offer high-level insight into each Debug event.
 * These messages are not information messages, but are just to allow viewing the JAWS SDKs process flow.
 */
internal object JAWSSDKLog {

    /**
     * Stores the enable log state.
     *
     * When ``logsEnabled`` is set to ``true``, log messages are printed to Logcat.
     * When set to ``false``, no log messages are printed.
     * The default value is ``false``.
     *
     */
    private var logsEnabled = false

    /**
     * Also read by callers who want to skip building costly log text.
     */
    fun isLogsEnabled() = logsEnabled

    /**
     * Set the logsEnabled. ``true`` will enable logs  and ``false`` will disable logs
     * @param enable  : Set Boolean to enable / disable logs
     */
    fun enableLogs(enable: Boolean) {
        logsEnabled = enable
    }

    /**
     * Prints a log message with the ASSERT logging priority and the given format string and optional
     * format arguments to Logcat.If the message string is null, an empty string will be logged or if
     * throwable is not null error stack trace will be logged.
     *
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable: Throwable additional error message to be logged
     * @param args : Arguments for string format
     */
    fun a(tag: String, message: String?, throwable: Throwable? = null, vararg args: Any?) {
        // Because throwable precedes args, a format argument passed positionally binds to
        // throwable; pass args by name or supply throwable first.
        printToLogCat(tag, Log.ASSERT, throwable, message, *args)
    }

    /**
     * Prints a log message with the DEBUG logging priority and the given format string and optional
     * format arguments to Logcat.If the message string is null, an empty string will be logged or if
     * throwable is not null error stack trace will be logged.
     *
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable: Throwable additional error message to be logged
     * @param args : Arguments for string format
     */
    fun d(tag: String, message: String?, throwable: Throwable? = null, vararg args: Any?) {
        printToLogCat(tag, Log.DEBUG, throwable, message, *args)
    }

    /**
     * Prints a log message with the ERROR logging priority and the given format string and optional
     * format arguments to Logcat.If the message string is null, an empty string will be logged or if
     * throwable is not null error stack trace will be logged.
     *
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable: Throwable additional error message to be logged
     * @param args : Arguments for string format
     */
    fun e(tag: String, message: String?, throwable: Throwable? = null, vararg args: Any?) {
        printToLogCat(tag, Log.ERROR, throwable, message, *args)
    }

    /**
     * Prints a log message with the INFO logging priority and the given format string and optional
     * format arguments to Logcat.If the message string is null, an empty string will be logged or if
     * throwable is not null error stack trace will be logged.
     *
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable: Throwable additional error message to be logged
     * @param args : Arguments for string format
     */
    fun i(tag: String, message: String?, throwable: Throwable? = null, vararg args: Any?) {
        printToLogCat(tag, Log.INFO, throwable, message, *args)
    }

    /**
     * Prints a log message with the VERBOSE logging priority and the given format string and optional
     * format arguments to Logcat.If the message string is null, an empty string will be logged or if
     * throwable is not null error stack trace will be logged.
     *
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable: Throwable additional error message to be logged
     * @param args : Arguments for string format
     */
    fun v(tag: String, message: String?, throwable: Throwable? = null, vararg args: Any?) {
        printToLogCat(tag, Log.VERBOSE, throwable, message, *args)
    }

    /**
     * Prints a log message with the WARN logging priority and the given format string and optional
     * format arguments to Logcat.If the message string is null, an empty string will be logged or if
     * throwable is not null error stack trace will be logged.
     *
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable: Throwable additional error message to be logged
     * @param args : Arguments for string format
     */
    fun w(tag: String, message: String?, throwable: Throwable? = null, vararg args: Any?) {
        printToLogCat(tag, Log.WARN, throwable, message, *args)
    }

    /**
     * format the message and print it to Logcat
     *
     * @param priority An integer constant that represents the log priority of the message like
     * [Log.DEBUG], [Log.ERROR], etc.
     * @param tag : the tag to be used in log messages
     * @param message : the message to be logged
     * @param throwable Throwable additional error message to be logged
     * @param args Arguments for string format
     */
    private fun printToLogCat(tag: String?, priority: Int, throwable: Throwable?, message: String?, vararg args: Any?) {
        // Returns before any formatting, so disabled logging costs no String.format call.
        if (!logsEnabled) {
            return
        }

        try {
            // Prefix example: " CT_ID : 1, CT_NAME : main, Message : hello".
            var webLog = " CT_ID : " + Thread.currentThread().id + ", CT_NAME : " + Thread.currentThread().name
            webLog += ", Message : "
            // The message is always treated as a format string, so a '%' with no matching argument
            // throws, which the catch below handles.
            webLog += if (message != null) String.format(message, *args) else ""
            // The stack trace follows the message after a single space, in the same log entry.
            webLog += if (throwable != null) " " + Log.getStackTraceString(throwable) else ""
            Log.println(priority, tag, webLog)
        } catch (exception: Exception) {
            // Fallback logs the raw message without formatting, thread info or stack trace.
            Log.println(priority, tag, "message : $message")
        }
    }
}
