package com.valrefen.fcc.pal

import com.valrefen.fcc.pal.engine.PalVerifyCommand

/**
 * The checks of a manifest's verify.dat, run after the manifest is installed.
 */
class PalVerifyDat(val name: String, val commands: List<PalVerifyCommand>) {
    companion object {
        /** The header's NAME names it; without one it takes the manifest's name. */
        fun fromParsed(manifest: PalManifest, header: Map<String, Any>, commands: List<PalVerifyCommand>): PalVerifyDat {
            return PalVerifyDat(header["NAME"] as? String ?: manifest.name, commands)
        }
    }
}
