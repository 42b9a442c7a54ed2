package com.torlatro.sdk.commons.util

/**
 * The SDK's logger, writing to logcat under "Torlatro/<tag>"; a disabled logger drops debug lines.
 */
class Log private constructor(private val tag: String) {
    var isEnabled: Boolean = true

    fun d(message: String, throwable: Throwable? = null) {
        if (isEnabled) android.util.Log.d(tag, message, throwable)
    }

    fun i(message: String, throwable: Throwable? = null) {
        android.util.Log.i(tag, message, throwable)
    }

    fun w(message: String, throwable: Throwable? = null) {
        android.util.Log.w(tag, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        android.util.Log.e(tag, message, throwable)
    }

    /** A logger for a part of this one, tagged "<tag>/<sub>". */
    @JvmName("sub")
    operator fun get(sub: String): Log = Log("$tag/$sub").also { it.isEnabled = isEnabled }

    companion object {
        @JvmStatic
        operator fun get(tag: String): Log = Log("Torlatro/$tag")
    }
}
