/*
 * Success outcome of a PAL run: its id and per-manifest results.
 */
package com.valrefen.fcc.pal.engine

import java.util.UUID

class PalUpdateSuccessResponse(
    val id: UUID,
    val manifestResults: List<PalManifestResult> = emptyList()
)
