package com.valrefen.ram.card

import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.RamConstants

/**
 * Conversion functions for creating [RamCardData] instances from tag data given by
 * RAM requests and responses.
 */
object RamCardDataConverter : RamCardData.Converter {

  /**
   * The track data separator in RAM data used to separate the PAN and expiration date.
   */
  private const val TRACK2_SEPARATOR: Char = '='

  /**
   * The separator used in the RAM chip and contactless tag data between the PAN and the expiration date.
   */
  private const val TRACK2_TAG_SEPARATOR = 'D'
  private const val TRACK1_SEPARATOR = '^'

  /**
   * The terminator used in the RAM chip and contactless tag data at the end of the expiration date and service
   * code.
   */
  private const val TRACK2_TAG_TERMINATOR = 'F'
  private const val ENTRYMODE_RFID: Byte = -111

  /**
   * Converts MSR track data to [RamCardData] for use in the POILib API.
   */
  @Throws(PoiLibFailureException::class)
  override fun cardFromMsrData(msrCardBytes: ImmutableByteBuffer): RamCardData {
      val tracks = RamCardHelper.getMsrRamTracks(msrCardBytes)
      return cardFromTrackData(tracks[1]!!, tracks[2]!!)
  }

  /**
   * Converts raw MSR track data to [RamCardData] for use in the
   * POILib API, preserving raw track 1 and track 2 data.
   */
  @Throws(PoiLibFailureException::class)
  override fun cardFromRawMsrData(msrCardBytes: ImmutableByteBuffer): RamCardData {
      val tracks = RamCardHelper.getRawMsrRamTracks(msrCardBytes)
      return cardFromTrackData(tracks[0], tracks[1])
  }

  /**
   * Converts manually entered card data to [RamCardData] for use in
   * the POILib API.
   */
  @Throws(PoiLibFailureException::class)
  override fun cardFromManualData(bytes: ImmutableByteBuffer, tagHolder: ChipTagHolder): RamCardData {
    // Byte buffers for the PAN, the two parts of the expiration date and the cardholder name.
    val pan = ArrayList<Byte>()
    val expHead = ArrayList<Byte>()
    val tail = ArrayList<Byte>()
    val nameData = ArrayList<Byte>()

    // Read the two parts of the expiration date (tag 2), the tail first.
    var offset = RamTagHelper.getTag(bytes, 0, 16, RamTagHelper.TagType.VARIABLE, pan, 1)
    offset = RamTagHelper.getTag(bytes, offset, 2, RamTagHelper.TagType.FIXED, tail)
    offset = RamTagHelper.getTag(bytes, offset, 2, RamTagHelper.TagType.FIXED, expHead)
    // Get the cardholder name
    RamTagHelper.getTag(bytes, offset, 3, RamTagHelper.TagType.VARIABLE, nameData, 1)

    val fullPan = String(pan.toByteArray())
    val fullExpDate = String(expHead.toByteArray()) + String( tail.toByteArray())
    val fullName = String(nameData.toByteArray())
    val maskedPan = CardHelper.createMaskedPan(fullPan, '*')!!
    val bin = maskedPan.substring(0, 6)
    // Service code not given with manual PAN.
    return RamCardData(
        "$fullPan=$fullExpDate$fullName", maskedPan,"", fullExpDate, "", null,
        null, "ingenico", "keyed", bin, PoiCardType.CREDIT, null, false, false, tagHolder
    )
  }

  /**
   * Builds [RamCardData] from swiped track 1 and track 2 data.
   */
  private fun cardFromTrackData(track1: String, track2: String) : RamCardData {

      if (track2.isNotEmpty()) {
        val split = track2.split('=')
        val maskedPan = CardHelper.createMaskedPan(split[0], '*')!!
        val bin = maskedPan.substring(0, 6)
        val expirationDate = split[1].substring(0, 4)
        val serviceCode = split[1].substring(4, 7)
        val name = if (track1.isNotEmpty()) {
          track1.split('^')[1]
        } else {
          ""
        }

        return RamCardData(
            track2, maskedPan, name, expirationDate, serviceCode, null, null, "ingenico",
            "swiped", bin, PoiCardType.CREDIT, null, false, CardHelper.hasChipCardServiceCode(serviceCode),
            ChipTagHolder(RamConstants.blacklistedTags)
        )
      } else {
        throw IllegalArgumentException("Invalid card data (track2 data required).")
      }
  }

  /**
   * Converts tag data of contactless transactions to [RamCardData]
   * for use in the POILib API.
   */
  override fun clessCardFromTagData(tagHolder: ChipTagHolder): RamCardData {
    var entryMode = "ricc"
    // Tag 9F39 holds the POS entry mode.
    if(tagHolder.get(0x9F39)?.value?.get(0) == ENTRYMODE_RFID)
        entryMode = "rfid"
    return cardFromTagData(tagHolder, entryMode)
  }

    /**
     * Converts tag data of chip card transactions to [RamCardData]
     * for use in the POILib API.
     */
    override fun cardFromTagData(tagHolder: ChipTagHolder, entryMode: String): RamCardData {
        // Track 2 equivalent data (57), falling back to track 2 data (9F6B).
        var tagTrack2 =  tagHolder.get(0x57)
        var track2Data = tagTrack2?.textValue
        if(tagTrack2==null || track2Data==null || track2Data.isEmpty())
            tagTrack2 =  tagHolder.get(0x9F6B)
        val cardholderName = tagHolder.get(0x5F20)?.textValue?: ""
        val cardType =  PoiCardType.CREDIT
        track2Data = tagTrack2!!.textValue
        val split = track2Data.split('D')
        val data = split[0] + "=" + split[1]
        val maskedPan = CardHelper.createMaskedPan(split[0], '*')!!
        val bin = maskedPan.substring(0, 6)
        val expirationDate = split[1].substring(0, 4)
        val serviceCode = split[1].substring(4, 7)

        return RamCardData(
            data, maskedPan, cardholderName, expirationDate, serviceCode, null, null, "ingenico",
            entryMode, bin, cardType, null, false, false, tagHolder
        )
    }
}
