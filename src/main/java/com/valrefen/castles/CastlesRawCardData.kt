/*
 * Adapts one card swipe's track, PAN and encrypted fields to the RawCardData accessors. The
 * constructor passes track 2 to the superclass as US-ASCII bytes and wraps each non-null encrypted
 * value in a SecretTrackString once, and every getter then returns only those stored values.
 */
package com.valrefen.castles

import com.valrefen.poilib.CardEncryptionMode
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.SecretTrackString

/**
 * Castles swipe payload as a [RawCardData].
 */
class CastlesRawCardData(
    private val track1Data: String?,
    private val track2Data: String,
    private val pan: String?,
    private val encryptionMode: String?,
    private val entryMode: String?,
    private val expiryDate: String = "",
    ksn: String? = null,
    tracke: String? = null,
    track1e: String? = null,
    track2e: String? = null,
) : RawCardData(track2Data.toByteArray(Charsets.US_ASCII), null) {

    /**
     * A null input stays null, so the matching getter returns null rather than an empty secret.
     */
    private val secretKsn = ksn?.let { SecretTrackString(it) }
    private val secretTracke = tracke?.let { SecretTrackString(it) }
    private val secretTrack1e = track1e?.let { SecretTrackString(it) }
    private val secretTrack2e = track2e?.let { SecretTrackString(it) }

    // A known PAN takes precedence over the raw track data.
    override fun getTrack1Data(): String? = pan ?: track1Data

    /**
     * When pan is set, both track getters return it, so the stored track strings are not returned.
     */
    override fun getTrack2Data(): String? = pan ?: track2Data

    /**
     * Only the exact lowercase "tdes" selects TDES; "TDES", any other string or null gives NONE.
     */
    override fun getEncryptionMode(): CardEncryptionMode =
        if (encryptionMode == "tdes") CardEncryptionMode.TDES else CardEncryptionMode.NONE

    override fun getRawCardType(): RawCardType = RawCardType.CARD

    override fun getCardHolderName(): String = ""

    /**
     * Empty when the caller omits it.
     */
    override fun getExpirationDate(): String = expiryDate

    override fun getEntryMode(): String? = entryMode

    override fun msrType(): String = "castlestech"

    override fun getKsn(): SecretTrackString? = secretKsn

    override fun getTracke(): SecretTrackString? = secretTracke

    override fun getTrack1e(): SecretTrackString? = secretTrack1e

    override fun getTrack2e(): SecretTrackString? = secretTrack2e
}
