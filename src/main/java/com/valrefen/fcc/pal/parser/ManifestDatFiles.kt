package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.PalFileHelper

/**
 * A manifest's manifest.dat and the verify.dat beside it, if any.
 */
internal data class ManifestDatFiles(val manifestFile: PalFileHelper.PalFile, val verifyDatFile: PalFileHelper.PalFile?)
