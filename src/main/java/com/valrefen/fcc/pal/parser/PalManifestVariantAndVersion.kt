/*
 * Holds a semantic version with optional variant and type strings, compared by value as a data
 * class.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.poilib.SemanticVersion

data class PalManifestVariantAndVersion(
    val version: SemanticVersion,
    val variant: String?,
    val type: String?
)
