/*
 * Derives receipt details from card and host data: it maps a CVM byte to a CvmMethod, picks a
 * formatter by receipt format, chooses a Locale from the card and default languages, classifies a
 * TransactionResponse and renders amounts with a currency. Every function reads only its arguments
 * and fixed private values, so calls may come in any order.
 */
package com.valrefen.fcc.receipt

import com.valrefen.logger.Logger
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.currency.Placement
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.currency.SupportedCurrency
import java.util.Locale

object ReceiptUtil {
    /**
     * Below are the languages that currently have full translations.
     */
    private val supportedLanguages = arrayListOf(
        "bg", "cs", "da", "de", "el", "en", "en-au", "en-ca", "es", "es-mx", "et", "fi", "fr",
        "fr-ca", "hr", "hu", "is", "it", "lb", "lt", "lv", "mt", "nl", "nl-be", "no", "pl", "pt",
        "ro", "sk", "sl", "sv"
    )

    /**
     * Only the first byte is read, so the tag needs at least one byte; each code is matched both
     * with and without the 0x40 bit, and any unlisted code falls back to NO_CVM.
     */
    fun getCvmMethod(tag: ChipTag): CvmMethod {
        val cvmCode = tag.value[0]
        return when {
            cvmCode == 0x1F.toByte() -> CvmMethod.NO_CVM
            cvmCode == 0x5F.toByte() -> CvmMethod.NO_CVM

            cvmCode == 0x1E.toByte() -> CvmMethod.SIGNATURE
            cvmCode == 0x5E.toByte() -> CvmMethod.SIGNATURE

            cvmCode == 0x01.toByte() -> CvmMethod.OFFLINE_PIN
            cvmCode == 0x04.toByte() -> CvmMethod.OFFLINE_PIN
            cvmCode == 0x41.toByte() -> CvmMethod.OFFLINE_PIN
            cvmCode == 0x44.toByte() -> CvmMethod.OFFLINE_PIN

            cvmCode == 0x02.toByte() -> CvmMethod.ONLINE_PIN
            cvmCode == 0x42.toByte() -> CvmMethod.ONLINE_PIN

            else -> CvmMethod.NO_CVM
        }
    }

    /**
     * Returns a receipt formatter instance.
     */
    fun getReceiptFormatter(
        receiptData: ReceiptData,
        receiptConfig: ReceiptConfig,
        logger: Logger
    ): ReceiptResponseFormatter {
        // The when has no else branch, so each new receipt format needs its own branch here; US
        // and CA share one formatter.
        return when (receiptConfig.receiptFormat) {
            ReceiptFormat.US, ReceiptFormat.CA -> UsCanadaReceiptResponseFormatter(receiptData, receiptConfig, logger)
            ReceiptFormat.UK -> UkReceiptResponseFormatter(receiptData, receiptConfig, logger)
            ReceiptFormat.FRANCE -> FranceReceiptResponseFormatter(receiptData, receiptConfig, logger)
            ReceiptFormat.GIFTCARD -> GiftcardReceiptResponseFormatter(receiptData, receiptConfig, logger)
        }
    }

    /**
     * A supported chunk of the card language wins unless forceReceiptLanguage is set; otherwise
     * the default is used only if it is listed exactly as given, since the check is
     * case-sensitive, and English is the last resort.
     */
    fun getCardLocale(
        language: String?,
        defaultLanguage: String?,
        forceReceiptLanguage: Boolean = false
    ): Locale {
        var localeCode = defaultLanguage
        var failure = false
        if (language != null && !forceReceiptLanguage) {
            // Two-character chunks mean hyphenated entries such as "en-au" can only come from the
            // default; for example "fren" gives ["fr", "en"], and "fr" is taken as the first
            // supported chunk.
            val languageChunks = language.lowercase(Locale.ROOT).chunked(2)
            val contains = languageChunks.find{
                return@find supportedLanguages.contains(it)
            }
            if(contains != null) {
                localeCode = contains
                // Setting this flag skips the default-language check below, because the chunk
                // found here is already in the list.
                failure = true
            }
        }
        if (!failure && (localeCode == null || !supportedLanguages.contains(localeCode))) {
            localeCode = null
        }
        return when {
            localeCode == null -> Locale.ENGLISH //default to english if no supported language is found
            localeCode == Locale.FRENCH.language -> Locale.FRENCH
            localeCode == Locale.ENGLISH.language -> Locale.ENGLISH
            localeCode == Locale.GERMAN.language -> Locale.GERMAN
            localeCode == Locale.ITALIAN.language -> Locale.ITALIAN
            localeCode == Locale.CANADA_FRENCH.language -> Locale.CANADA_FRENCH
            else -> Locale(localeCode)
        }
    }

    /**
     * Two-argument calls resolve here and always consult the card language.
     */
    fun getCardLocale(language: String?, defaultLanguage: String?) = getCardLocale(language, defaultLanguage, false)

    /**
     * Auth data is checked first, so a response with both auth and credit data is SALE or AUTH; a
     * null response, or one with neither, gives null.
     */
    internal fun getTransactionType(response: TransactionResponse?): TransactionType? {
        return when {
            response?.authResponseData() != null -> {
                if (response.captureResponseData() != null) {
                    TransactionType.SALE
                } else {
                    TransactionType.AUTH
                }
            }
            response?.creditResponseData() != null -> TransactionType.REFUND
            else -> null
        }
    }

    internal fun printAmount(
        amount: String,
        interacMode: Boolean,
        currencyCode: String,
        displayCurrency: PoiCurrency,
        decimalFormat: PoiDecimalFormat,
        useUtf8: Boolean,
        logger: Logger
    ): String {
        // A blank code counts as absent; any other code logs the warning on every call and
        // overrides displayCurrency.
        var code: String? = currencyCode
        if (code?.isNotBlank() == false){
            code = null
        }
        val warningMsg = "Found '$code' for deprecated field [ReceiptConfig.currencyCode]. " +
                "Use [FccGeneralConfig.displayCurrency] instead to set currency across all FCC features."
        code?.also {
            logger.w(warningMsg)
        }

        // Interac mode skips decimal formatting: with no code, an isoCode of "CAD" and an amount
        // of "12.34", the result is "CAD $12.34".
        if (interacMode) {
            val currencyString = code ?: displayCurrency.isoCode
            return "$currencyString ${"$"}$amount"
        }

        // An amount that does not parse as a Double is printed unchanged.
        val newAmount = amount.toDoubleOrNull()?.run { decimalFormat.format(this) } ?: amount

        val currencyToUse = run {
            code?.run {
                // An unknown ISO code still prints, through a PoiCurrency built from the code
                // itself with left placement.
                SupportedCurrency.getCurrencyFromIsoCodeOrNull(this)
                    ?: PoiCurrency(
                        this,
                        this,
                        this,
                        Placement.Left,
                        true
                    )
            } ?: displayCurrency
        }

        return currencyToUse.formatAmount(newAmount, useUtf8)
    }

    /**
     * True only for RICC entry with the issuer "visa" in any letter case; a null issuer gives
     * false.
     */
    fun shouldHide9F34(entryMode: PosEntryModeType?, cardIssuer: String?) =
        entryMode == PosEntryModeType.RICC && VISA_BRAND.equals(cardIssuer, true)

    val CDCVM_9F6C = 0x80.toByte()

    private val VISA_BRAND = "visa"
}
