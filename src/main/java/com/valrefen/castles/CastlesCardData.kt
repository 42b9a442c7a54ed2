/*
 * Exposes Castles card reads through the BasicCardData and CardData interfaces, deriving the
 * masked tracks and BIN from the masked PAN when the object is built. Most getters return
 * constructor values unchanged, but cardType can later be downgraded by updateCardType once
 * PIN-block and Interac support are known. The companion builds instances for unencrypted reads
 * and turns any instance, or null, into RawCardData, preferring stored raw data when present.
 */
package com.valrefen.castles

import com.valrefen.binmap.BinMap
import com.valrefen.castles.util.CardDataProvider
import com.valrefen.logger.Logger
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.CardData
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.chip.ChipTagHolder

class CastlesCardData(
    private val track1Encrypted: String?,
    private val track2Encrypted: String?,
    private val maskedPan: String,
    private val cardholderName: String?,
    private val expiryDate: String?,
    private val serviceCode: String?,
    private var ksn: String?,
    private val entryMode: String,
    private var cardType: PoiCardType?,
    private val rawCardData: RawCardData?,
    private var isEncrypted: Boolean,
    private val hasChipServiceCode: Boolean,
    internal val tagHolder: ChipTagHolder
) : BasicCardData, CardData {

    /**
     * Track 1 is "B", then masked PAN, name, and expiry followed directly by service code, joined
     * by '^'; track 2 joins PAN with expiry plus service code using '='.
     */
    private val track1Masked: String =
        "B%s^%s^%s%s".format(maskedPan, cardholderName, expiryDate, serviceCode)
    private val track2Masked: String = "%s=%s%s".format(maskedPan, expiryDate, serviceCode)
    /**
     * Null when the masked PAN has fewer than six characters.
     */
    private val bin: String? = if (maskedPan.length >= 6) maskedPan.substring(0..5) else null

    override fun cardHolderName(): String? {
        return cardholderName
    }

    override fun isInterac(): Boolean {
        // Only the last three characters are checked, e.g. "1201" becomes "201"; a null service
        // code stays null.
        val last3serviceCodes = serviceCode?.takeLast(3)

        return CardHelper.isInteracServiceCode(last3serviceCodes)
    }

    override fun hasChipServiceCode(): Boolean {
        return this.hasChipServiceCode
    }

    override fun maskedCardNumber(): String {
        // Keep the first 6 and the last 4 digits, mask the rest
        // ex: 512345******5559
        val front = maskedPan.substring(0..5)
        // Needs at least six characters, or the front substring throws; e.g. "5123450000005559"
        // gives front "512345", back "5559" and length 16.
        val back = maskedPan.substring(maskedPan.length - 4)
        var maskedPan = CardHelper.createMaskedPan(front, back, this.maskedPan.length, '*')

        // Gift cards get a second pass on top of the regular mask.
        if (cardType == PoiCardType.GIFT_CARD) {
            maskedPan = CardHelper.createMaskedPanGiftcard(maskedPan)
        }

        return maskedPan
    }

    override fun expiryDate(): String? {
        return expiryDate
    }

    override fun entryMode(): String {
        return entryMode
    }

    override fun cardType(): PoiCardType? {
        return this.cardType
    }

    override fun encryptionMode(): String {
        return "tdes"
    }

    override fun encryptedTrack1(): String? {
        return track1Encrypted
    }

    override fun encryptedTrack2(): String? {
        return track2Encrypted
    }

    // combined encrypted track 1 & 2
    override fun encryptedTrackCombined(): String? {
        return null
    }

    override fun maskedTrack1(): String {
        return track1Masked
    }

    override fun maskedTrack2(): String {
        return track2Masked
    }

    override fun ksn(): String? {
        return ksn
    }

    override fun bin(): String? {
        return bin
    }

    override fun msrType(): String {
        return "castlestech"
    }

    override fun rawCardData(): RawCardData? {
        return rawCardData
    }

    override fun isEncrypted(): Boolean {
        return isEncrypted
    }

    fun updateCardType(hasPinBlock: Boolean, supportsInterac: Boolean) {
        // An Interac card on an Interac-capable setup keeps its type even without a PIN block.
        if (isInterac() && supportsInterac) return

        // Debit without a PIN block is treated as credit
        if (cardType == PoiCardType.DEBIT && !hasPinBlock) {
            cardType = PoiCardType.CREDIT
        }
    }

    companion object : CardDataProvider {
        override fun handleUnencryptedCard(
            binMap: BinMap,
            entryMode: String,
            maskedPan: String,
            track2: String,
            isRawCardRead: Boolean,
            logger: Logger
        ): CastlesCardData? {
            return try {
                // A '*' in the PAN marks a masked read, so this path returns null without logging.
                if (maskedPan.contains('*').not()) {
                    // Retrieve BIN Number from track 2
                    val bin = track2.substring(1..6)
                    val isGiftCard = CardHelper.isGiftCard(binMap, bin)

                    // Clear data is kept only for gift cards or raw reads, and the type is set
                    // only for gift cards.
                    if (isGiftCard || isRawCardRead) {
                        val rawCardData =
                            CastlesRawCardData(
                                track1Data = null,
                                track2Data = track2,
                                maskedPan,
                                encryptionMode = null,
                                entryMode,
                            )
                        // The clear track 2 goes into the track2Encrypted slot, marked by
                        // isEncrypted false.
                        return CastlesCardData(
                            track1Encrypted = null,
                            track2Encrypted = track2,
                            maskedPan,
                            cardholderName = null,
                            expiryDate = null,
                            serviceCode = null,
                            ksn = null,
                            entryMode,
                            cardType = if (isGiftCard) PoiCardType.GIFT_CARD else null,
                            rawCardData,
                            isEncrypted = false,
                            hasChipServiceCode = false,
                            tagHolder = ChipTagHolder(),
                        )
                    } else {
                        logger.e("Data is not encrypted!")
                    }
                }
                null
            } catch (ex: Exception) {
                // Any exception, such as a track 2 shorter than seven characters, is logged and
                // becomes null.
                logger.e("Data is invalid", ex)
                return null
            }
        }

        /**
         * A separate JVM name is needed because the extension below compiles to the same signature
         * taking a CastlesCardData.
         */
        @JvmName("toRawCardDataOf")
        internal fun toRawCardData(card: CastlesCardData?): RawCardData = card.toRawCardData()

        internal fun CastlesCardData?.toRawCardData(): RawCardData {
            // Stored raw data wins; otherwise fields are rebuilt from getters, with masked tracks
            // when isEncrypted is true. For a null receiver every field is null except track2Data
            // and expiryDate, which fall back to empty strings.
            return this?.rawCardData() ?: CastlesRawCardData(
                track1Data = if (this?.isEncrypted == true) this.maskedTrack1() else this?.encryptedTrack1(),
                track2Data = if (this?.isEncrypted == true) this.maskedTrack2() else this?.encryptedTrack2() ?: "",
                null,
                encryptionMode = this?.encryptionMode(),
                entryMode = this?.entryMode(),
                expiryDate = this?.expiryDate() ?: "",
                ksn = this?.ksn(),
                tracke = this?.encryptedTrackCombined(),
                track1e = this?.encryptedTrack1(),
                track2e = this?.encryptedTrack2(),
            )
        }
    }
}
