package com.valrefen.ram.card

import com.valrefen.logger.Logger
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.CardData
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.ImmutableByteBuffer

/**
 * Card data read from a RAM POI, exposed through the POILib API.
 */
class RamCardData constructor(
    private val encryptedData: String?,
    private val maskedPan: String,
    private val cardholderName: String?,
    private val expiryDate: String?,
    serviceCode: String?,
    // Initial values of fields below may be changed upon setting KSN.
    private var ksn: String?,
    private var encryptionMode: String?,
    private val msrType: String,
    private val entryMode: String,
    private val bin: String,
    private val cardType: PoiCardType,
    private val rawCardData: RawCardData?,
    private var encrypted: Boolean,
    private val chipServiceCodePresent : Boolean,
    val tagHolder: ChipTagHolder
) : BasicCardData, CardData {

    /**
     * Masked track 1 data compiled from [maskedPan], [cardholderName], [expiryDate], and the service code.
     */
    private val track1Masked =
        String.format("", maskedPan, cardholderName, expiryDate, serviceCode)
    /**
     * Masked track 2 data compiled from [maskedPan], [expiryDate], and the service code.
     */
    private val track2Masked = String.format("", maskedPan, expiryDate, serviceCode)

    /**
     * Type conversion methods for creating [RamCardData] instances from data provided by the RAM POI.
     */
    interface Converter {
        /**
         * Converts MSR track data to [RamCardData] for use in the POILib API.
         */
      @Throws(PoiLibFailureException::class)
      fun cardFromMsrData(msrCardBytes: ImmutableByteBuffer): RamCardData

      /**
       * Converts raw MSR track data to [RamCardData] for use in the
       * POILib API, preserving raw track 1 and track 2 data.
       */
      @Throws(PoiLibFailureException::class)
      fun cardFromRawMsrData(msrCardBytes: ImmutableByteBuffer): RamCardData

      /**
       * Converts manually entered card data to [RamCardData] for use in
       * the POILib API.
       */
      @Throws(PoiLibFailureException::class)
      fun cardFromManualData(bytes: ImmutableByteBuffer, tagHolder: ChipTagHolder): RamCardData

      /**
       * Converts tag data of chip card transactions to [RamCardData]
       * for use in the POILib API.
       */
      fun cardFromTagData(tagHolder: ChipTagHolder, entryMode: String): RamCardData

      /**
       * Converts tag data of contactless transactions to [RamCardData]
       * for use in the POILib API.
       */
      fun clessCardFromTagData(tagHolder: ChipTagHolder): RamCardData
    }

    /**
     * Sets the KSN parsed from the raw KSN received from the POI and marks the
     * card data as onGuard encrypted.
     *
     * @param ksnBytes The byte array received from the POI containing
     * the KSN.
     * @param logger [Logger] instance for collecting runtime messages.
     */
  fun setKsn(ksnBytes: ImmutableByteBuffer, logger: Logger) {
    RamCardHelper.getRamKsn(ksnBytes, logger)?.let {
      encrypted = true
      encryptionMode = "onguard"
      ksn = it
    }
  }

  override fun encryptedTrack1(): String?  = null

  override fun encryptedTrack2(): String? = encryptedData

  override fun encryptedTrackCombined(): String? = null

  override fun cardHolderName(): String? = cardholderName

  override fun maskedCardNumber(): String = maskedPan

  override fun isInterac(): Boolean = false

  override fun expiryDate(): String? = expiryDate

  override fun entryMode(): String = entryMode

  override fun encryptionMode(): String? = encryptionMode

  override fun maskedTrack1(): String = track1Masked

  override fun maskedTrack2(): String = track2Masked

  override fun cardType(): PoiCardType = cardType

  override fun ksn(): String? = ksn

  override fun msrType(): String =  msrType

  override fun bin(): String = bin

  override fun isEncrypted(): Boolean = encrypted

  override fun hasChipServiceCode(): Boolean = chipServiceCodePresent

  override fun rawCardData(): RawCardData? = rawCardData
}
