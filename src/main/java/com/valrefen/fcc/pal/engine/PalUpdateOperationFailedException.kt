/*
 * Exception for a failed PAL operation. errorMessage holds a detail text kept apart from the main
 * message.
 */
package com.valrefen.fcc.pal.engine

class PalUpdateOperationFailedException(message: String, inner: Throwable? = null) :
    Exception(message, inner) {
    /**
     * Defaults to the cause's message, or null without a cause.
     */
    var errorMessage: String? = inner?.message

    companion object {
        /**
         * Builds the exception with no cause but an explicit detail text, e.g. from an error that
         * is not a Throwable.
         */
        fun build(message: String, innerMessage: String?): PalUpdateOperationFailedException {
            val exception = PalUpdateOperationFailedException(message)
            exception.errorMessage = innerMessage
            return exception
        }
    }
}
