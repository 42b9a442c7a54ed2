package com.valrefen.castles

import android.os.Build

/**
 * A helper class for retrieving information about the Castles POI
 */
object CastlesHelper {
    /**
     * Compared exactly, and case-sensitively, against Build.BRAND.
     */
    private val supportedBrands = setOf("Castles", "Elo")

    /**
     * Checks the device to see whether or not the brand is supported by this library
     */
    @JvmStatic
    fun isCastlesDevice() = (Build.BRAND in supportedBrands)
}
