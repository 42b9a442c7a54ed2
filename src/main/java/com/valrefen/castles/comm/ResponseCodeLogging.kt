package com.valrefen.castles.comm

import com.valrefen.logger.Logger

/** A response code that reports an error, with the message of the call that returned it. */
interface IError {
    val errorMessage: String
}

/** Logs the code as an error. */
fun Logger.logError(code: ChannelResponseCode) {
    e("${(code as? IError)?.errorMessage ?: "Error"}: ${code.printFormat()}")
}

/** Logs the code as an error when it is one; a success is not logged. */
fun Logger.logIfError(code: ChannelResponseCode) {
    if (code is IError) {
        logError(code)
    }
}

@JvmName("logIfErrorOf")
fun logIfError(logger: Logger, code: ChannelResponseCode) = logger.logIfError(code)
