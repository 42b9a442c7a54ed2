/*
 * Result of handling one PAL manifest: the install flag, detail category, validation errors and
 * exception. Identifying fields are read from the manifest at construction, and the manifest
 * itself is not kept.
 */
package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.PalManifest
import com.valrefen.network.ama.models.PalValidationError

class PalManifestResult(
    manifest: PalManifest,
    val manifestInstalled: Boolean,
    val installationDetail: PalInstallationDetail,
    val validateErrors: List<PalValidationError>? = null,
    val exception: PalUpdateOperationFailedException? = null
){
    val packageName = manifest.packageName
    val manifestName = manifest.name
    val manifestHash = manifest.hash
    val manifestVariant = manifest.variant
    /**
     * Stored as text, so the result never refers back to the manifest's version object.
     */
    val manifestVersion = manifest.version.toString()

    /**
     * installationDetail is not included in this text.
     */
    override fun toString(): String =
        "PalManifestResult(packageName='$packageName', " +
                "manifestName='$manifestName', " +
                "manifestInstalled=$manifestInstalled, " +
                "validateErrors=$validateErrors, " +
                "manifestHash=$manifestHash, " +
                "manifestVariant=$manifestVariant, " +
                "manifestVersion=$manifestVersion, " +
                "exception=$exception)"
}
