/*
 * Adapts a reader's card read into the RawCardData shape. The constructor normalises both track
 * strings once: with no KSN they are treated as hex, decoded and stripped of sentinels; with a KSN
 * they are kept as given; when absent or the literal "null" they fall back to the PAN. The track
 * getters later prefer a usable PAN over those normalised tracks. Each encrypted value that is
 * supplied is wrapped once in a SecretTrackString.
 */
package com.valrefen.rua.card

import com.valrefen.poilib.CardEncryptionMode
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.SecretTrackString
import com.valrefen.poilib.util.MsrTrackDataFormatter
import java.nio.charset.StandardCharsets

internal class RuaRawCardData(
    private var track1Data: String?,
    private var track2Data: String,
    private val pan: String?,
    private val encryptionMode: String?,
    private val entryMode: String,
    private val expiryDate: String,
    ksn: String?,
    tracke: String? = null,
    track1e: String? = null,
    track2e: String? = null
) : RawCardData(track2Data.toByteArray(StandardCharsets.US_ASCII), null) {

    private val secretKsn = ksn?.let { SecretTrackString(it) }
    private val secretTracke = tracke?.let { SecretTrackString(it) }
    private val secretTrack1e = track1e?.let { SecretTrackString(it) }
    private val secretTrack2e = track2e?.let { SecretTrackString(it) }

    init {
        track1Data = parseTrackData(track1Data, ksn)
        // When track 2 is missing and there is no PAN either, the field holds the literal text
        // "null", not a Kotlin null.
        track2Data = parseTrackData(track2Data, ksn) ?: "null"
    }

    /**
     * A PAN that is non-empty and not the text "null" replaces both tracks. For example, pan
     * "4111111111111111" is returned by both track getters whatever the tracks hold.
     */
    override fun getTrack1Data(): String? = if (pan.isNullOrEmpty() || pan == "null") track1Data else pan

    override fun getTrack2Data(): String? = if (pan.isNullOrEmpty() || pan == "null") track2Data else pan

    override fun getEncryptionMode(): CardEncryptionMode =
        if (encryptionMode.equals(other = "onguard", ignoreCase = true)) {
            CardEncryptionMode.ONGUARD
        } else {
            CardEncryptionMode.NONE
        }

    override fun getRawCardType(): RawCardType = RawCardType.CARD

    override fun getCardHolderName(): String = ""

    override fun getExpirationDate(): String = expiryDate

    override fun getEntryMode(): String = entryMode

    override fun msrType(): String = "ingenico"

    override fun getKsn(): SecretTrackString? = secretKsn

    override fun getTracke(): SecretTrackString? = secretTracke

    override fun getTrack1e(): SecretTrackString? = secretTrack1e

    override fun getTrack2e(): SecretTrackString? = secretTrack2e

    // Without a KSN the track data is unencrypted hex and gets decoded; missing data falls back to the PAN
    private fun parseTrackData(trackData: String?, ksn: String?): String? =
        if (trackData == "null" || trackData.isNullOrEmpty()) {
            pan
        } else if (ksn.isNullOrEmpty()) {
            MsrTrackDataFormatter.parseHexTrackData(trackData).removeSentinels()
        } else {
            trackData
        }

    /**
     * Drops one leading ';' or '%' and one trailing '?', so ";4111=2512?" becomes "4111=2512".
     */
    private fun String.removeSentinels() = if (this.first() == ';' || this.first() == '%')
        this.drop(1).removeSuffix("?")
    else
        this.removeSuffix("?")
}
