package com.valrefen.fcc.pal

import android.net.Uri
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.poilib.SemanticVersion

/**
 * One manifest of a PAL package: its header (name, version, variant, type, timeout), its commands
 * and its verify.dat, if any.
 */
class PalManifest(
    val name: String,
    val version: SemanticVersion,
    val uri: Uri,
    val hash: String?
) {
    var useSchedule: Boolean = false
    var description: String? = null
    var variant: String? = null
    var type: String? = null
    var timeout: Int? = null
    var commands: MutableList<PalCommand> = mutableListOf()
    var verifyData: PalVerifyDat? = null

    /** The package the manifest came in: the last segment of its URI. */
    val packageName: String?
        get() = uri.lastPathSegment
}
