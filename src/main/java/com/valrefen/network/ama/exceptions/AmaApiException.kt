package com.valrefen.network.ama.exceptions

/**
 * A failed call to the AMA server: no URL set, or an error status with its body in the message.
 */
open class AmaApiException(message: String) : Exception(message)
