package com.valrefen.castles

import com.valrefen.castles.util.DecimalFormatSerializer
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.SupportedLocale
import com.valrefen.poilib.ContactlessPriorityFlag
import com.valrefen.poilib.cashback.CashbackConfig
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.currency.SupportedDecimalFormat
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Serializable configuration class for overriding default POI activity settings
 *
 * @property contactlessPriorityFlag  An object for setting the contactless card read order of
 *                                     Advanced Payment Application (APK) or Android Payment Application (PPA).
 *                                     [ContactlessPriorityFlag]
 * @property debitAids The list of debit AIDs to use - anything not on this list is considered credit
 * @property locale the language to use - defaults to english
 * @property receiptFontSize the size of text of paper receipts
 * @property denyPinBypassAids List of AIDs to prevent "bypass pin"
 * @property pinKeyIndex Key index of PIN Encryption Key
 * @property supportsInterac if true, tunneled debit transactions which support Interac debit will be performed
 */
@Serializable
data class CastlesConfig(
    val contactlessPriorityFlag : ContactlessPriorityFlag = ContactlessPriorityFlag.DEFAULT,
    val debitAids: List<String> = DEFAULT_DEBIT_AIDS,
    val pinpadStyle: PinpadStyle = PinpadStyle.lightMode,
    val locale: SupportedLocale = SupportedLocale.ENGLISH,
    @Serializable(with = DecimalFormatSerializer::class)
    val decimalFormat: PoiDecimalFormat = SupportedDecimalFormat.PERIOD,
    val receiptFontSize: Int = DEFAULT_RECEIPT_FONT_SIZE,
    val denyPinBypassAids: List<String> = DEFAULT_PIN_BYPASS_AIDS,
    val pinKeyIndex: String = DEFAULT_PIN_KEY_INDEX,
    val supportsInterac: Boolean = DEFAULT_SUPPORTS_INTERAC,
    val printHealthCheckInterval: Int = DEFAULT_PRINT_HEALTH_CHECK,
    val cashbackWithPurchaseDomesticAids: List<String> = CASHBACK_WITH_PURCHASE_DOMESTIC_AIDS,
    val cashbackWithPurchaseInternationalAids: List<String> = CASHBACK_WITH_PURCHASE_INTERNATIONAL_AIDS,
    val cashbackWithoutPurchaseDomesticAids: List<String> = CASHBACK_WITHOUT_PURCHASE_DOMESTIC_AIDS,
    val cashbackWithoutPurchaseInternationalAids: List<String> = CASHBACK_WITHOUT_PURCHASE_INTERNATIONAL_AIDS
) {

    /**
     * Accepts the hex index with or without a leading "0x", so "0x1B" and "001B" both give 27.
     * Text that is empty or not hex falls back to 0x1B rather than failing deserialization.
     */
    @Transient
    val pinKeyIndexInt = pinKeyIndex
        .removePrefix("0x")
        .toIntOrNull(16)
        ?: DEFAULT_PIN_KEY_INDEX_INT

    /**
     * Out-of-range values are clamped rather than rejected: 0 becomes 5 and 100 becomes 30. The
     * default is also the minimum.
     */
    @Transient
    val coercedPrintHealthCheckInterval = printHealthCheckInterval.coerceIn(DEFAULT_PRINT_HEALTH_CHECK..MAXIMUM_PRINT_HEALTH_CHECK)

    /**
     * Built once at construction from the four cashback lists, so the arrays always match the
     * constructor values.
     */
    @Transient
    val castlesCashbackConfig = CashbackConfig(
        cashbackWithPurchaseDomesticAids.toTypedArray(),
        cashbackWithPurchaseInternationalAids.toTypedArray(),
        cashbackWithoutPurchaseDomesticAids.toTypedArray(),
        cashbackWithoutPurchaseInternationalAids.toTypedArray()
    )

    /**
     * Declared outside the constructor, so copy() starts it empty and equals() and hashCode()
     * ignore it.
     */
    internal val contactlessCreditAIDs: MutableSet<String> = mutableSetOf()

    /**
     * Created on first access for the configured locale. Because it is delegated, it has no
     * backing field to serialize.
     */
    internal val pinpadText: PinpadText by lazy {
        PinpadText(locale.locale)
    }

    companion object {
        internal const val MAX_SWIPE_QTY = 3
        internal const val MAX_INSERT_QTY = 3
        const val DEFAULT_RECEIPT_FONT_SIZE = 18

        val forceCashBack = false

        private const val A0000000032010 = "A0000000032010"
        private const val A0000000031010 = "A0000000031010" // Visa Credit
        private const val A0000000041010 = "A0000000041010" // MasterCard Credit
        private const val A0000000042203 = "A0000000042203" // MasterCard Debit
        private const val A0000000043060 = "A0000000043060" // MASTERCARD Maestro
        private const val A0000000980840 = "A0000000980840"
        private const val A0000002771010 = "A0000002771010" // Interac Canada Debit
        private const val A0000001523010 = "A0000001523010"
        private const val A0000001524010 = "A0000001524010"
        private const val A0000006200620 = "A0000006200620"
        /**
         * Any AID not in this list is treated as credit. Adding or removing an entry changes how
         * those cards are classified.
         */
        val DEFAULT_DEBIT_AIDS = listOf(
            A0000000032010, A0000000042203, A0000000043060, A0000000980840, A0000001524010,
            A0000002771010, A0000006200620
        )
        val DEFAULT_PIN_BYPASS_AIDS = listOf(
            A0000000043060, "A0000000033010", "A000000333010101", A0000002771010, A0000006200620
        )

        private val CASHBACK_WITH_PURCHASE_DOMESTIC_AIDS = listOf(
            "$A0000000031010*",
            "$A0000000032010*",
            "$A0000000041010*",
            "$A0000000043060*",
            "$A0000001523010*"
        )

        private val CASHBACK_WITH_PURCHASE_INTERNATIONAL_AIDS = listOf(
            "$A0000000041010*",
            "$A0000000043060*",
            "$A0000001523010*"
        )

        private val CASHBACK_WITHOUT_PURCHASE_DOMESTIC_AIDS = listOf(
            "$A0000000031010*",
            "$A0000000032010*",
            "$A0000000041010*",
            "$A0000000043060*"
        )

        private val CASHBACK_WITHOUT_PURCHASE_INTERNATIONAL_AIDS = listOf(
            ""
        )

        val DEFAULT_PIN_KEY_INDEX_INT = 0x1B
        /**
         * Four uppercase hex digits, so 0x1B becomes "001B". This parses back through
         * pinKeyIndexInt to the same 27.
         */
        val DEFAULT_PIN_KEY_INDEX = DEFAULT_PIN_KEY_INDEX_INT.toHexStringPadded()

        val DEFAULT_SUPPORTS_INTERAC = false

        /**
         * Lower bound of the clamp for printHealthCheckInterval, and also its default.
         */
        internal const val DEFAULT_PRINT_HEALTH_CHECK = 5

        internal const val MAXIMUM_PRINT_HEALTH_CHECK = 30

        internal const val MANUAL_ENTRY_MIN_LENGTH = 9

        internal const val MANUAL_ENTRY_MAX_LENGTH = 21

        private fun Int.toHexStringPadded(): String = String.format("%04x", this).uppercase()
    }
}
