package com.valrefen.fcc

/**
 * Receives the result of a device operation that the AMA command execution ran under the AMA lock.
 */
interface AmaLockCallback<T> {
    fun onSuccess(success: T)

    fun onFailure(message: String, exception: Exception? = null)
}
