package com.valrefen.ram.card

import com.valrefen.logger.Logger
import com.valrefen.poilib.CardEncryptionMode
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.SecretTrackString
import com.valrefen.poilib.util.ImmutableByteBuffer
import java.nio.charset.StandardCharsets

/**
 * Raw card data containing significant bytes from magnetic stripe or chip/contactless card tracks collected from
 * a RAM POI.
 */
class RamRawCardData(
    private val rawTrack1Data: String?,
    private val rawTrack2Data: String,
    private val pan: String?,
    private var encryptionModeName: String?,
    private val entryModeName: String,
    ksn: String? = null,
    tracke: String? = null,
    track1e: String? = null,
    track2e: String? = null
) : RawCardData(rawTrack2Data.toByteArray(StandardCharsets.US_ASCII), null) {

    private var secretKsn: SecretTrackString?
    private val secretTracke: SecretTrackString?
    private val secretTrack1e: SecretTrackString?
    private val secretTrack2e: SecretTrackString?
  init {
    this.secretKsn = ksn?.let { SecretTrackString(it) }
    this.secretTracke = tracke?.let { SecretTrackString(it) }
    this.secretTrack1e = track1e?.let { SecretTrackString(it) }
    this.secretTrack2e = track2e?.let { SecretTrackString(it) }
  }

  /**
   * Encryption mode of the track data, if any.
   */
  override fun getEncryptionMode(): CardEncryptionMode {
    return if (encryptionModeName?.equals("onguard", ignoreCase = true) == true) {
      CardEncryptionMode.ONGUARD
    } else {
      CardEncryptionMode.NONE
    }
  }

  /**
   * Whether this data was obtained from a physical hosted card, a pass code, or another card source.
   */
  override fun getRawCardType(): RawCardType {
    return RawCardType.CARD
  }

  /**
   * Cardholder name.
   */
  override fun getCardHolderName(): String {
    return ""
  }

    override fun getExpirationDate(): String? {
        return ""
    }

    /**
   * What kind of MSR was used to read magnetic stripe data.
   */
  override fun msrType(): String {
    return "ingenico"
  }

    override fun getKsn(): SecretTrackString? {
        return secretKsn
    }

    override fun getTracke(): SecretTrackString? {
        return secretTracke
    }

    override fun getTrack1e(): SecretTrackString? {
        return secretTrack1e
    }

    override fun getTrack2e(): SecretTrackString? {
        return secretTrack2e
    }

    /**
     * How data was acquired from the card.
     *
     */
  override fun getEntryMode(): String {
    return entryModeName
  }

    override fun getTrack1Data(): String? {
        return pan ?: rawTrack1Data
    }

    override fun getTrack2Data(): String? {
        return pan ?: rawTrack2Data
    }

  companion object {
    /**
     * Converts raw MSR track data to [RamRawCardData], preserving raw track 1 and track 2 data.
     */
    @Throws(PoiLibFailureException::class)
    fun cardFromRawMsrData(msrCardBytes: ImmutableByteBuffer): RamRawCardData {
      val tracks = RamCardHelper.getRawMsrRamTracks(msrCardBytes)

      return RamRawCardData(tracks[0],tracks[1],null, null, "swiped",null,null,tracks[0], tracks[1])
    }
  }

  /**
   * Sets the onGuard encryption mode and the KSN parsed from the data received from the POI.
   * @param ksnBytes the data to parse
   * @param logger [Logger] for the reported warnings
   */
  fun setEncryption(ksnBytes: ImmutableByteBuffer, logger: Logger) {
    RamCardHelper.getRamKsn(ksnBytes, logger)?.let {
        encryptionModeName = "onguard"
        secretKsn = SecretTrackString(it)
    }
  }
}
