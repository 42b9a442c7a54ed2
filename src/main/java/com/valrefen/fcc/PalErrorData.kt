/*
 * Collects validation errors and response text across calls and exposes both read-only.
 */
package com.valrefen.fcc

import com.valrefen.network.ama.models.PalValidationError

class PalErrorData {
    private val rtBuilder = StringBuilder()
    private val allValidationErrors = ArrayList<PalValidationError>()

    /**
     * Returns the backing list itself, so a caller holding it sees errors added later.
     */
    val validationErrors: List<PalValidationError>
        get() = allValidationErrors

    val responseText: String
        get() = rtBuilder.toString()

    fun addValidationError(errors: List<PalValidationError>?) {
        if (errors == null) {
            return
        }

        allValidationErrors.addAll(errors)
    }

    fun addResponseText(text: String?) {
        // Null, empty and whitespace-only text is skipped, and accepted pieces are joined with no
        // separator.
        if (text == null || text.isBlank()) {
            return
        }

        rtBuilder.append(text)
    }
}
