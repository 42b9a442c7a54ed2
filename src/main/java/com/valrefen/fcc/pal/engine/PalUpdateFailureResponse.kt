/*
 * Failure outcome of a PAL run: its id, the cause and any manifest results gathered.
 */
package com.valrefen.fcc.pal.engine

import java.util.UUID

class PalUpdateFailureResponse(
    val id: UUID,
    val exception: PalUpdateOperationFailedException,
    val manifestResults: List<PalManifestResult> = emptyList()
){
    fun errorMessage() = exception.message
}
