package com.valrefen.fcc.pal

import android.net.Uri

/**
 * The manifests of a PAL package, in installation order, and where the package lies.
 */
class PalProfile(val palLocation: Uri, val manifests: MutableList<PalManifest>)
