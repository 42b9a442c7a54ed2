package com.valrefen.network.ama.exceptions

/**
 * A command execution that stopped on an exception, which is kept as the cause.
 */
class CommandInterruptedException(cause: Exception) : Exception(cause.message, cause)
