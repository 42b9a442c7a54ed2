package com.valrefen.fcc

import com.valrefen.network.ama.models.PalEventData
import com.valrefen.network.ama.models.PalValidationError

/**
 * This data class contains the data from a PAL object, with the exception of Validation Errors
 */
data class PalPackage(
    val packageName: String,
    val manifestHash: String,
    val manifestName: String,
    val manifestVariant: String,
    val manifestVersion: String) {

    /**
     * Validation errors are supplied by the caller because this class does not hold them; null
     * passes through unchanged.
     */
    fun toPalEventData(validationErrors: List<PalValidationError>?): PalEventData{
        return PalEventData(packageName, manifestHash, manifestName, manifestVariant, manifestVersion, validationErrors)
    }
}
