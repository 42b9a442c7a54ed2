package com.zalsavel.android.auth.log

import android.util.Log
import java.io.File

/** Receives the auth SDK's log lines; level is an android.util.Log priority. */
interface Logger {
    fun log(level: Int, tag: String, message: String, throwable: Throwable? = null)
}

/** Something that logs under its own tag. */
interface Loggable {
    val logger: Logger
    val logTag: String

    fun info(message: String) = logger.log(Log.INFO, logTag, message)

    fun error(message: String, throwable: Throwable? = null) = logger.log(Log.ERROR, logTag, message, throwable)
}

/** The message followed by the stack of the code that built it. */
fun String.withStackTrace(): String = this + "\n" + Throwable().stackTraceToString()

class LogcatLogger : Logger {
    override fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        Log.println(level, tag, if (throwable == null) message else message + "\n" + Log.getStackTraceString(throwable))
    }
}

/** Hands each line to every logger added, in order. */
class AggregateLogger(vararg loggers: Logger) : Logger {
    private val loggers = loggers.toMutableList()

    fun add(logger: Logger) {
        loggers += logger
    }

    override fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        loggers.forEach { it.log(level, tag, message, throwable) }
    }
}

/**
 * Keeps the auth log lines in a file; lines are buffered in memory until [sync] appends them, which
 * the auth tasks do once a sign-in completes.
 */
class LogFileManager(private val file: File) : Logger {
    private val pending = StringBuilder()

    @Synchronized
    override fun log(level: Int, tag: String, message: String, throwable: Throwable?) {
        pending.append(System.currentTimeMillis()).append(' ').append(tag).append(": ").append(message)
        throwable?.let { pending.append('\n').append(it.stackTraceToString()) }
        pending.append('\n')
    }

    @Synchronized
    fun sync() {
        if (pending.isEmpty()) return
        file.parentFile?.mkdirs()
        file.appendText(pending.toString())
        pending.setLength(0)
    }
}
