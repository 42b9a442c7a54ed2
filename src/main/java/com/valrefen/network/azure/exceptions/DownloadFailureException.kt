package com.valrefen.network.azure.exceptions

/**
 * A blob download that the server refused, or whose file name could not be used.
 */
class DownloadFailureException(message: String) : Exception(message)
