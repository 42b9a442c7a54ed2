/*
 * Filters messages by a level threshold and hands each one that passes to the subclass's printLog.
 * Every entry point ends in log(level, message): the tagged overload builds a bracketed prefix
 * first, and the shorthand methods pick a level, with the throwable overloads appending a stack
 * trace.
 */
package com.valrefen.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Base logger: filters by level and hands each message that passes to printLog.
 */
public abstract class Logger {

    /**
     * The threshold that willLog compares against; setLevel changes it for every later call.
     */
    private LogLevel level;

    protected Logger(final LogLevel level) {
        this.level = level;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(final LogLevel level) {
        this.level = level;
    }

    /**
     * @return true when a message of the given level passes this logger's level
     */
    public boolean willLog(final LogLevel level) {
        // Compares by the declaration order of LogLevel, so with the threshold at WARN an ERROR
        // message passes (4 >= 3) and an INFO message does not (2 < 3).
        return level.ordinal() >= this.level.ordinal();
    }

    public void log(final LogLevel level, final String message) {
        if (willLog(level)) {
            printLog(level, message);
        }
    }

    /**
     * Logs the message with each tag in brackets before it, e.g. "[RX] message".
     */
    public void log(final LogLevel level, final List<String> tags, final String message) {
        // Null or empty tags leave the message without any prefix.
        if (tags == null || tags.isEmpty()) {
            log(level, message);
            return;
        }
        final StringBuilder builder = new StringBuilder();
        for (String tag : tags) {
            // Tags [RX, AMA] and message m give "[RX] [AMA] m".
            builder.append('[').append(tag).append("] ");
        }
        log(level, builder.append(message).toString());
    }

    public void v(final String message) {
        log(LogLevel.VERBOSE, message);
    }

    public void d(final String message) {
        log(LogLevel.DEBUG, message);
    }

    public void i(final String message) {
        log(LogLevel.INFO, message);
    }

    public void i(final String message, final Throwable throwable) {
        log(LogLevel.INFO, withStackTrace(message, throwable));
    }

    public void w(final String message) {
        log(LogLevel.WARN, message);
    }

    public void w(final String message, final Throwable throwable) {
        log(LogLevel.WARN, withStackTrace(message, throwable));
    }

    public void e(final String message) {
        log(LogLevel.ERROR, message);
    }

    public void e(final String message, final Throwable throwable) {
        log(LogLevel.ERROR, withStackTrace(message, throwable));
    }

    private static String withStackTrace(final String message, final Throwable throwable) {
        // Without a throwable the message is logged as it is; otherwise the trace follows it on a
        // new line.
        if (throwable == null) {
            return message;
        }
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return message + "\n" + writer;
    }

    /**
     * Writes a message that has passed the level check.
     */
    protected abstract void printLog(LogLevel level, String message);
}
