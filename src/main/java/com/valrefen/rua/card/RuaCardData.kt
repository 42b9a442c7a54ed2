/*
 * Turns an RUA reader message, or raw unencrypted track data, into the card data the payment
 * library consumes. The message constructor reads the card type and chooses a KSN. It normalizes
 * swiped or EMV track 2 and takes expiry, service code and BIN from it. PIN data is built only
 * when both the PIN block and its KSN pass validation. The card is then classified as gift, debit
 * or credit, and that class also picks the PAN masking format.
 */
package com.valrefen.rua.card

import com.valrefen.binmap.BinMap
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.CardData
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.MsrTrackDataFormatter
import com.valrefen.poilib.util.Track2Data
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.roam.roamreaderunifiedapi.constants.Parameter
import java.nio.charset.StandardCharsets

class RuaCardData : CardData, BasicCardData {
    internal val applicationId: String
    private val serviceCode: String
    private val cardholderName: String
    private val track2e: String
    private val bin: String
    private val ksn: String?
    private val expiryDate: String
    private val maskedCardNumber: String
    private val poiCardType: PoiCardType
    private val entryMode: String
    private val rawCardData: RawCardData?
    private val isEncrypted: Boolean
    /**
     * Set by the message constructor only when both PIN values are valid, always null from raw
     * data, and chosen by the caller in the copy constructor.
     */
    val pinData: RuaPinData?
    private val hasChipServiceCode: Boolean

    /**
     * Copies the given card data, replacing its card type and PIN data.
     */
    constructor(ruaCardData: RuaCardData, cardType: PoiCardType, pinData: RuaPinData?) {
        applicationId = ruaCardData.applicationId
        serviceCode = ruaCardData.serviceCode
        cardholderName = ruaCardData.cardholderName
        track2e = ruaCardData.track2e
        bin = ruaCardData.bin
        ksn = ruaCardData.ksn
        expiryDate = ruaCardData.expiryDate
        maskedCardNumber = ruaCardData.maskedCardNumber
        poiCardType = cardType
        entryMode = ruaCardData.entryMode
        rawCardData = ruaCardData.rawCardData
        isEncrypted = ruaCardData.isEncrypted
        hasChipServiceCode = ruaCardData.hasChipServiceCode
        this.pinData = pinData
    }


    internal constructor(
            context: RuaContext,
            message: RuaMessage,
            binMap: BinMap? = null,
            transCardType: PoiCardType? = null
    ) {
        applicationId = message.get(Parameter.ApplicationIdentifier).toString()
        cardholderName = message.get(Parameter.CardHolderName).toString()
        // Falls back to "swiped" only for card types that the when below rejects with an exception
        // anyway.
        entryMode = getEntryMode(message) ?: "swiped"

        var autoCardType: PoiCardType
        val track2Data: Track2Data
        // A missing card type becomes the text "null", which reaches the else branch and throws
        // with code 3130.
        when (message.get(Parameter.CardType).toString()) {
            "MagneticStripe" -> {
                // The OnGuard KSN arrives hex encoded
                ksn = if (message.get(Parameter.OnGuardKSN) != null) {
                    // OnGuard KSN bytes are decoded from hex and read as US-ASCII; otherwise the
                    // plain KSN parameter is used.
                    String(Hex.decode(message.get(Parameter.OnGuardKSN).toString()), StandardCharsets.US_ASCII)
                } else {
                    message.get(Parameter.KSN).toString()
                }
                val parsedRawTrack2 = MsrTrackDataFormatter.parseRawTrack2(message.get(Parameter.Track2Data).toString())
                // Only the stored track2e loses the trailing '?', while parseAsciiTrack2 still
                // receives the unstripped string.
                track2e = parsedRawTrack2.removeSuffix("?")
                track2Data = MsrTrackDataFormatter.parseAsciiTrack2(parsedRawTrack2)
            }

            // EMV Message
            "ContactEMV", "ContactlessEMV" -> {
                ksn = if (message.get(Parameter.OnGuardKSN) != null) {
                    String(Hex.decode(message.get(Parameter.OnGuardKSN).toString()), StandardCharsets.US_ASCII)
                } else {
                    message.get(Parameter.KSN).toString()
                }
                // Uses Track2DataMasterCard only when Track2EquivalentData is absent or empty.
                track2e =
                        if (!message.get(Parameter.Track2EquivalentData)?.toString().isNullOrEmpty()) {
                            formatTrack2EquivalentDataForFreeway(message.get(Parameter.Track2EquivalentData).toString())
                        } else {
                            formatTrack2EquivalentDataForFreeway(message.get(Parameter.Track2DataMasterCard).toString())
                        }
                // Must run after track2e is assigned, because parseTrack2EquivalentData reads that
                // field and not a parameter.
                track2Data = parseTrack2EquivalentData()
            }

            else ->
                throw PoiLibFailureException(
                        "Unsupported card type: ${message.get(Parameter.CardType)}", 3130
                )
        }
        expiryDate = track2Data.expiryDate
        serviceCode = track2Data.serviceCode
        // The BIN is the first six PAN digits, and the gift card check below uses it.
        bin = track2Data.pan.substring(0, 6)

        // Both values are cast to String?, and PIN data exists only when the block passes
        // isValidBlock and the PIN KSN passes isValidKSN; otherwise it is null.
        pinData = (message.get(Parameter.OnlinePINBlock) as String?).let {
            val pin: String? = if (it.isValidBlock()) {
                it
            } else {
                null
            }
            val ksn: String? = (message.get(Parameter.OnlinePINSMID) as String?).let {
                if (it.isValidKSN()) {
                    it
                } else {
                    null
                }
            }
            if (pin != null && ksn != null) {
                RuaPinData(pin, ksn)
            } else {
                null
            }
        }
        // Gift wins when either the transaction asked for it or the BIN lookup says so; debit
        // further needs both a debit AID and PIN data, so a debit AID without a PIN block yields
        // CREDIT.
        autoCardType = if (transCardType == PoiCardType.GIFT_CARD || CardHelper.isGiftCard(binMap, bin)) {
            PoiCardType.GIFT_CARD
        } else {
            if (context.isDebit(applicationId) && pinData != null) {
                PoiCardType.DEBIT
            } else {
                PoiCardType.CREDIT
            }
        }
        // PANs shorter than ten digits are rejected before masking.
        if (track2Data.pan == null || track2Data.pan.length < 10) {
            throw PoiLibFailureException("Invalid pan data for masking: $track2Data" +
                    ".pan")
        }
        maskedCardNumber =
                if (autoCardType == PoiCardType.GIFT_CARD) CardHelper.createMaskedPanGiftcard(track2Data.pan)
                else CardHelper.createMaskedPan(track2Data.pan, '*')
        poiCardType = autoCardType
        // Message-built data never carries raw track data and is always flagged as encrypted.
        rawCardData = null
        isEncrypted = true
        this.hasChipServiceCode = CardHelper.hasChipCardServiceCode(serviceCode)
    }

    // Reformats Track2EquivalentData string (from EMV) to be usable by freeway
    // converts first D to equals to mimic MSR track2, and strips ending F
    private fun formatTrack2EquivalentDataForFreeway(track2EquivalentData: String): String {
        // Example: "1234567890123456D25121010000F" becomes "1234567890123456=25121010000"; only
        // the first D is replaced and a single trailing F is removed.
        return track2EquivalentData.replaceFirst('D', '=').removeSuffix("F")
    }

    private fun parseTrack2EquivalentData(): Track2Data {

        val track2EquivalentRegex = Regex(TRACK2_EQUIVALENT_PATTERN)

        // matchEntire needs the whole string to fit: a PAN of 1 to 19 digits, '=', a 4-digit
        // expiry, a 3-digit service code, then at least one discretionary digit. For
        // "1234567890123456=25121010000" this gives expiry 2512, service code 101 and
        // discretionary 0000; anything else throws with code 3121.
        return track2EquivalentRegex.matchEntire(track2e)?.destructured?.let { (pan, expiry, serviceCode, discretionary) ->
            Track2Data(pan, expiry, serviceCode, discretionary)
        }
                ?: throw PoiLibFailureException(
                        "Failed to parse Track2 Equivalent Data", 3121
                )
    }

    /**
     * Used for raw unencrypted track data: the BIN comes from the first six characters and the
     * mask from the whole track2Data string. Most text fields are empty, there is no PIN data and
     * the data is marked as not encrypted.
     */
    internal constructor(rawCardData: RawCardData, cardType: PoiCardType) {
        applicationId = ""
        serviceCode = ""
        cardholderName = ""
        track2e = ""
        bin = rawCardData.track2Data.subSequence(0, 6).toString()
        ksn = ""
        expiryDate = ""
        maskedCardNumber =
                if (cardType == PoiCardType.GIFT_CARD) CardHelper.createMaskedPanGiftcard(rawCardData.track2Data)
                else CardHelper.createMaskedPan(rawCardData.track2Data, '*')
        poiCardType = cardType
        entryMode = "swiped"
        this.rawCardData = rawCardData
        isEncrypted = false
        pinData = null
        hasChipServiceCode = false
    }

    override fun cardHolderName(): String {
        return cardholderName
    }

    override fun maskedCardNumber(): String {
        return maskedCardNumber
    }

    override fun expiryDate(): String {
        return expiryDate
    }

    override fun entryMode(): String {
        return entryMode
    }

    /**
     * Fixed value, the same whichever constructor built the object, as are msrType and isInterac.
     */
    override fun encryptionMode(): String {
        return "onguard"
    }

    override fun encryptedTrack1(): Nothing? {
        return null
    }

    override fun encryptedTrack2(): String? {
        // Returns an empty string, not null, for data built from a raw track.
        return track2e
    }

    override fun encryptedTrackCombined(): Nothing? {
        return null
    }

    override fun ksn(): String? {
        return ksn
    }

    override fun maskedTrack1(): Nothing? {
        return null
    }

    override fun maskedTrack2(): Nothing? {
        return null
    }

    override fun msrType(): String {
        return "ingenico"
    }

    override fun cardType(): PoiCardType {
        return poiCardType
    }

    override fun isEncrypted(): Boolean {
        return isEncrypted
    }

    override fun isInterac(): Boolean {
        return false
    }

    override fun hasChipServiceCode(): Boolean {
        return hasChipServiceCode
    }

    override fun bin(): String {
        return bin
    }

    override fun rawCardData(): RawCardData? {
        return rawCardData
    }

    companion object {
        /**
         * Anchored at both ends; the trailing F is optional, though
         * formatTrack2EquivalentDataForFreeway has already removed one.
         */
        private const val TRACK2_EQUIVALENT_PATTERN = "^([0-9]{1,19})=([0-9]{4})([0-9]{3})([0-9]+)F?\$"

        /**
         * Uses the same card type strings the message constructor accepts; any other value returns
         * null.
         */
        fun getEntryMode(deviceMessage: RuaMessage): String? =
                when (deviceMessage.get(Parameter.CardType).toString()) {
                    "MagneticStripe" -> "swiped"
                    "ContactlessEMV" -> if (deviceMessage.get(Parameter.POSEntryMode) == RFID) "rfid" else "ricc"
                    "ContactEMV" -> "icc"
                    else -> null
                }
    }
}
