package com.valrefen.network.azure.exceptions

/**
 * A blob upload that was refused or not attempted.
 */
class UploadFailureException(message: String) : Exception(message)
