package com.valrefen.poilib.util

/**
 * The fields of a track 2: PAN, expiry (YYMM), service code and discretionary data.
 */
data class Track2Data(
    val pan: String,
    val expiryDate: String,
    val serviceCode: String,
    val discretionaryData: String
)
