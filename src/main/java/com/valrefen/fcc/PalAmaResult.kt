package com.valrefen.fcc

import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.PalEventData
import com.valrefen.network.ama.models.PalValidationError

/**
 * The AMA event that reports one PAL package's installation.
 */
internal class PalAmaResult(
    val event: EcosystemEvent,
    palPackage: PalPackage,
    val responseText: String,
    validationErrors: List<PalValidationError>
) {
    val eventData: PalEventData = palPackage.toPalEventData(validationErrors)
}
