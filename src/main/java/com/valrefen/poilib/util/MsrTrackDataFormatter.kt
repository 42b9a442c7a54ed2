package com.valrefen.poilib.util

import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.PoiLibFailureException
import java.nio.charset.StandardCharsets

/**
 * Parses magnetic stripe track data.
 */
object MsrTrackDataFormatter {

    private val TRACK2 = Regex("^;?([0-9*]{1,19})=([0-9*]{4})([0-9*]{3})([^?]*)\\??$")

    /**
     * Parses ASCII track 2, with or without its ';' and '?' sentinels, e.g.
     * ";4111111111111111=25122010000?" gives PAN 4111111111111111, expiry 2512, service code 201
     * and discretionary data 0000.
     */
    @JvmStatic
    @Throws(PoiLibFailureException::class)
    fun parseAsciiTrack2(track: String): Track2Data {
        val match = TRACK2.matchEntire(track.trim())
            ?: throw PoiLibFailureException("Failed to parse track 2 data", ErrorCodes.BAD_CARD)
        val (pan, expiry, serviceCode, discretionary) = match.destructured
        return Track2Data(pan, expiry, serviceCode, discretionary)
    }

    /**
     * Cuts raw track 2 text after its end sentinel, adding the sentinel when it is missing.
     */
    @JvmStatic
    fun parseRawTrack2(track: String): String = track.trim().substringBefore('?') + "?"

    /**
     * Decodes track data sent as hex-encoded ASCII, e.g. "3B313233343F" gives ";1234?".
     */
    @JvmStatic
    fun parseHexTrackData(hexTrack: String): String =
        String(Hex.decode(hexTrack.trim()), StandardCharsets.US_ASCII)
}
