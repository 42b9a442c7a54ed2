/*
 * Builds a complete text receipt once, during construction, from ReceiptData and ReceiptConfig,
 * and then serves that cached string. The init block creates one ReceiptFormatter and passes it to
 * the private write helpers in a fixed order: header, identifiers, EMV or scheme data, card data,
 * transaction-type banner, approval status, amounts, CVM notice, DCC details, signature area and
 * footer. Each helper reads receiptData, receiptConfig and the localized labels in text, and
 * appends lines to that shared formatter. printString and printList only return the finished
 * result. A companion function fills bracketed placeholders in DCC disclaimers.
 */
package com.valrefen.fcc.receipt

import com.valrefen.fcc.maskString
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.KnownTags
import com.valrefen.poilib.dcc.DccRatesData
import java.text.SimpleDateFormat
import java.util.Date

/**
 * All formatting happens in the init block, so printString and printList do no work beyond
 * returning or splitting the stored string.
 */
internal class UkReceiptResponseFormatter(private val receiptData: ReceiptData, private val receiptConfig: ReceiptConfig, private val logger: Logger) : ReceiptResponseFormatter {

    // EMV tags printed for chip transactions, by receipt label
    private val emvHashMap: HashMap<String, Int> = hashMapOf("AID" to 0x84,
                                                            "TVR"   to 0x95,
                                                            "IAD"   to 0x9F10,
                                                            "TSI"   to 0x9B,
                                                            "ARC"   to 0x8A,
                                                            "PSN"   to 0x5F34,
                                                            "CVM"   to 0x9F34)


    // EMV tags printed for offline chip declines
    private var emvDeclineTags: Array<Int> = arrayOf(0x50, 0x82,
            0x95, 0x9A,
            0x9C, 0x5F2A,
            0x5F34,
            0x9F02, 0x9F03,
            0x9F07, 0x9F0D,
            0x9F0E, 0x9F0F,
            0x9F12, 0x9F1A,
            0x9F26, 0x9F27,
            0x9F34, 0x9F36, 0x9F37
    )

    /**
     * Property initializers and the init block run in declaration order, so text, emvHashMap and
     * emvDeclineTags must stay above init or they would still be null while the receipt is built.
     */
    private val text = ReceiptText(receiptData.receiptLocale)

    /**
     * Assigned exactly once, as the last step of init.
     */
    private val receiptString: String

    /**
     * Gift cards try the gift-card label first and fall through to the general mapping when that
     * helper returns null. Any other transaction type yields an empty string, which gives a banner
     * with no label.
     */
    private fun getTransactionTypeString(): String {
        if (receiptData.isGiftCard) {
          getGiftCardTransactionTypeString()?.let { return it }
        }
        return when (receiptData.transactionType) {
            TransactionType.SALE -> text.purchase
            // An EBT authorization whose giftCardAuthTransType is INQUIRY is labelled as an
            // inquiry, and any other authorization as an authorization.
            TransactionType.AUTH -> if (receiptData.isEbt && receiptData.giftCardAuthTransType == AuthServiceTransType.INQUIRY) text.inquiry else text.authorization
            TransactionType.REFUND -> text.`return`
            else -> ""
        }
    }

    /**
     * The credit type takes precedence. If giftCardCreditTransType is set but unmapped, the result
     * is null even when giftCardAuthTransType is CASHOUT, so the caller falls back to the
     * transaction-type label.
     */
    private fun getGiftCardTransactionTypeString(): String? {
        when {
            receiptData.giftCardCreditTransType != null -> {
                return when (receiptData.giftCardCreditTransType) {
                    CreditServiceTransType.ISSUE -> text.issue
                    CreditServiceTransType.RELOAD -> text.reload
                    CreditServiceTransType.ACTIVATE -> text.activate
                    else -> null
                }
            }
            receiptData.giftCardAuthTransType != null -> {
                return when (receiptData.giftCardAuthTransType) {
                    AuthServiceTransType.CASHOUT -> text.cashout
                    AuthServiceTransType.INQUIRY -> text.inquiry
                    AuthServiceTransType.DEACTIVATE -> text.deactivate
                    else -> null
                }
            }
            else -> return null
        }
    }

    /**
     * On a decline, the host's decline reason, if present, is centred above the DECLINED line.
     */
    private fun writeApprovedDeclined(formatter: ReceiptFormatter)
    {
        if (receiptData.isApproved)
        {
            formatter.writeLine(mid = text.approved.uppercase(), left = null, right = null)
        }
        else
        {
            if(receiptData.declineReason != null) {
                formatter.writeLine(mid = receiptData.declineReason, left = null, right = null)
            }
            formatter.writeLine(mid = text.declined.uppercase(), left = null, right = null)
        }
    }

    private fun writeBasicReceiptData(formatter: ReceiptFormatter) {
        // Invoice #: 09812738198
        if (receiptConfig.enablePrintInvoiceNumber) {
            // A null invoiceNumber is passed through unchanged as the value.
            formatter.writeLine(text.invoiceNo.uppercase(), ":", receiptData.invoiceNumber)
        }

        // Merchant #: *******1234
        formatter.writeLine(text.cardAcceptorNumber.uppercase(), ":", receiptData.merchantNumber?.let { maskString(orig = it, maskChar = '*', nrUnmaskedStart = 0, nrUnmaskedEnd = 4) })
        // Terminal ID: 61237123
        formatter.writeLine(text.terminalId.uppercase(), ":", receiptData.maskedTerminalId?.let { maskString(orig = it, maskChar = '*', nrUnmaskedStart = 0, nrUnmaskedEnd = 4) })
        // Trans Date: 12/03/2017
        formatter.writeLine(text.transDate.uppercase(), ":", formatDate(receiptData.transactionDate))
        // Trans Time: 15:03:41
        formatter.writeLine(text.transTime.uppercase(), ":", formatTime(receiptData.transactionDate))
    }

    init {
        val formatter = ReceiptFormatter(receiptConfig.width, receiptConfig.marginRight, receiptConfig.marginLeft)

        // The header is printed first and followed by two blank lines before any transaction data.
        formatter.printHeader(receiptConfig.header)

        formatter.writeBlankLine()
        formatter.writeBlankLine()

        //Request date/time/id
        writeBasicReceiptData(formatter)

        // EMV Data
        writeEmvDataIfNeeded(formatter)

        // Card data
        writeCardData(formatter)

        formatter.writeBlankLine()

        // Transaction type
        writeTransactionType(formatter)

        formatter.writeBlankLine()

        // Approval status
        writeApprovedDeclined(formatter)

        writeTotalAmounts(formatter)

        formatter.writeBlankLine()

        writeCvmVerifiedIfNeeded(formatter)

        writeDccInfoIfNeeded(formatter)

        writeSignatureIfNeeded(formatter)

        // Write footer
        formatter.printFooter(receiptConfig.footer)

        // The formatter's accumulated text becomes the immutable result. Nothing writes to the
        // formatter after this line.
        receiptString = formatter.toString()
    }

    /**
     * Print card number, expiration date and entry mode
     */
    private fun writeCardData(formatter: ReceiptFormatter) {

        // Card Number
        formatter.writeLine(text.cardNumber.uppercase(), ":", receiptData.maskedCardNumber)

        // Expiration Date
        formatter.writeLine(text.expDate.uppercase(), ":", receiptData.expirationDate)

        // Two blank lines separate the card number and expiry from the entry-mode line.
        formatter.writeBlankLine()
        formatter.writeBlankLine()

        // Entry Mode
        formatter.writeLine(left = text.entryMode.uppercase(), right = getEntryMode().uppercase(), mid = ":")
    }

    /**
     * Print transaction type
     */
    private fun writeTransactionType(formatter: ReceiptFormatter) {
        // The label from getTransactionTypeString is uppercased and framed with '*' characters.
        formatter.writeBanner('*', getTransactionTypeString().uppercase())
    }

    /**
     * Write amounts (do not apply proper writing if host response does not contain needed fields)
     */
    private fun writeTotalAmounts(formatter: ReceiptFormatter) {
        formatter.writeLine(text.authCode.uppercase(), ":", receiptData.authCode)

        // The subtotal appears only when another amount is added to it. For example, a subtotal of
        // 10.00 with a gratuity of 2.00 prints the subtotal, gratuity and total lines, while a
        // subtotal with neither gratuity nor cashback prints only the total.
        if(receiptData.transactionSubtotal != null && (receiptData.transactionGratuity != null || receiptData.transactionCashback != null)) {
            formatter.writeLine(text.subtotal.uppercase(), ":",printAmount(receiptData.transactionSubtotal!!))
        }

        if(receiptData.transactionGratuity != null) {
            formatter.writeLine(text.gratuity.uppercase(), ":", printAmount(receiptData.transactionGratuity!!))
        }

        if(receiptData.transactionCashback != null) {
            formatter.writeLine(text.cashBack.uppercase(), ":", printAmount(receiptData.transactionCashback!!))
        }

        // This line is printed for every receipt, declined ones included, using transactionTotal.
        formatter.writeLine(text.approvedAmount.uppercase(), ":", printAmount(receiptData.transactionTotal))

        // Account balance is displayed only for gift cards
        if(receiptData.isGiftCard && !receiptData.accountBalance.isNullOrEmpty()) {
            formatter.writeLine(text.availableBalance.uppercase(), ":", printAmount(receiptData.accountBalance!!))
        }
    }


    /**
     * Write all DCC related information if DCC was elected
     */
    private fun writeDccInfoIfNeeded(formatter: ReceiptFormatter) {

        // Print DCC info
        if (receiptData.isDccElected) {
            // If DCC was elected but no rates are present, the whole DCC section is silently
            // skipped.
            val dccRates = receiptData.dccData?.rates ?: return

            // The local currency falls back to the configured currency code. For example, with no
            // prompt data, a GBP config, a rate of 1.17 and EUR as the foreign currency, this
            // prints "1 GBP = 1.17 EUR".
            formatter.writeKeyValue(key = text.exchangeRate, value = "1 ${dccRates.promptData?.merchantLocalCurrencyAlpha ?: receiptConfig.currencyCode} = ${dccRates.rate} ${dccRates.foreignCurrencyAlpha}")
            formatter.writeKeyValue(key = text.rateIncludes, value = " ${dccRates.margin}% margin")
            formatter.writeKeyValue(key = text.transactionCurrency, value = "${dccRates.foreignCurrencyAlpha} ${dccRates.foreignAmount}")

            formatter.writeBlankLine()

            // Write DCC disclosure text
            val disclaimer = when (receiptData.transactionType) {
                TransactionType.SALE -> {
                    // The issuer is uppercased first, so "Visa" and "VISA" both select the Visa
                    // disclaimer. A null issuer uses the default disclaimer.
                    when (receiptData.cardIssuer?.uppercase()) {
                        "VISA" -> receiptConfig.dccVSDisclaimer
                        "MASTERCARD" -> receiptConfig.dccMCDisclaimer
                        else -> receiptConfig.dccDefaultDisclaimer
                    }
                }
                TransactionType.AUTH -> receiptConfig.dccPreAuthDisclaimer
                else -> null
            }

            // Refunds and other types get a null disclaimer and print nothing here.
            disclaimer?.let {
                val disclaimerText = fillDisclaimerPlaceholders(disclaimer, dccRates)
                formatter.writeTextBlock(disclaimerText, ReceiptFormatter.Alignment.LEFT)
            }
        }
    }

    override fun printString(): String {
        return receiptString
    }

    override fun printList(): List<String> {
        // If the receipt string ends with a newline, the returned list ends with an empty string.
        return receiptString.split('\n')
    }

    override fun receiptData(): ReceiptData {
        return receiptData
    }

    private fun writeEmvDataIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.hasChipData) {
            // App label: application preferred name, else application label
            formatter.writeLine(text.appLabel.uppercase(), ":",
                    getFormattedTagOrNull(receiptData, 0x9F12)
                            ?: getFormattedTagOrNull(receiptData, 0x50)
                            ?: (text.unknown.uppercase()))

            for (entry in emvHashMap.entries) {
                // When shouldHide9F34 is true, continue skips the whole CVM line, not just its
                // value.
                val value = if(entry.value == 0x9F34 &&
                        ReceiptUtil.shouldHide9F34(receiptData.freewayCardEntry, receiptData.cardIssuer)) {
                    continue
                }
                else {
                    receiptData.tagMap?.get(entry.value)?.textValue?.uppercase()?:""
                }
                formatter.writeLine(
                        entry.key, ":",
                        value)
            }
            // Offline decline details are only reachable on chip receipts, after the EMV lines.
            writeEmvDeclineDataIfNeeded(formatter)
        } else {
            // Non-chip cards print the scheme name instead, falling back to the "unknown" label
            // when cardIssuer is null.
            formatter.writeLine(text.schemeName.uppercase(), ":", receiptData.cardIssuer ?: text.unknown.uppercase())
        }
    }

    private fun writeEmvDeclineDataIfNeeded(formatter: ReceiptFormatter) {
        if (receiptData.isChipDecline) {
            formatter.writeLine(mid = text.declined.uppercase(), left = null, right = null)
            formatter.writeDashRule()
            formatter.writeLine(mid = text.emvOfflineData.uppercase(), left = null, right = null)
            formatter.setCol2Offset(13)
            for (tag in emvDeclineTags) {
                // Integer.toHexString gives lowercase digits without leading zeros, and these are
                // uppercased, so 0x5F2A becomes "5F2A" and 0x9A becomes "9A".
                formatter.write2Column(label = "${text.tag} ${Integer.toHexString(tag).uppercase()}",
                        value = receiptData.tagMap?.get(tag)?.textValue?.uppercase() ?: "")
            }
            // Unlike the tag rows, the TAC values from 0xDF03 to 0xDF05 are neither uppercased nor
            // defaulted, so a missing tag passes null.
            formatter.write2Column(label = text.tacDefault.uppercase(), value = receiptData.tagMap?.get(0xDF03)?.textValue)
            formatter.write2Column(label = text.tacDenial.uppercase(), value = receiptData.tagMap?.get(0xDF04)?.textValue)
            formatter.write2Column(label = text.tacOnline.uppercase(), value = receiptData.tagMap?.get(0xDF05)?.textValue)
            formatter.writeDashRule()
            formatter.writeBlankLine()
        }
    }

    private fun writeCvmVerifiedIfNeeded(formatter: ReceiptFormatter) {
        // ONLINE_PIN and OFFLINE_PIN share the same notice. Any other method, including null,
        // prints nothing.
        when (receiptData.cvmMethod) {
            CvmMethod.CDCVM -> {
                formatter.writeLine(mid = text.deviceVerified.uppercase(), left = null, right = null)
                formatter.writeBlankLine()
            }
            CvmMethod.ONLINE_PIN, CvmMethod.OFFLINE_PIN -> {
                formatter.writeLine(mid = text.pinVerified.uppercase(), left = null, right = null)
                formatter.writeBlankLine()
            }
            else -> { /* Do nothing */
            }
        }
    }

    private fun writeSignatureIfNeeded(formatter: ReceiptFormatter) {
        // Signature
        if (receiptData.showSignatureLine && receiptConfig.printSignatureLine && !receiptData.isGiftCard) {
            formatter.writeSignatureLine(null)
            formatter.writeLine(mid = text.signature.uppercase(), left = null, right = null)
            formatter.writeBlankLine()
            // The disclaimer is left-aligned, followed by a blank line before the footer.
            formatter.writeTextBlock(receiptConfig.signatureDisclaimer, ReceiptFormatter.Alignment.LEFT)
            formatter.writeBlankLine()
        }
    }

    private fun getEntryMode(): String {
        // Card-not-present transactions show a blank entry mode unless the card was scanned.
        if (receiptData.cardNotPresentTransaction && receiptData.freewayCardEntry != PosEntryModeType.SCANNED) {
            return ""
        }

        return when (receiptData.freewayCardEntry) {
            PosEntryModeType.KEYED -> text.manual
            PosEntryModeType.SCANNED -> text.scanned
            PosEntryModeType.SWIPED -> when (receiptData.fallbackMode) {
                // Fallback swipes combine labels, for example "<fallback>-B <swiped>" for a
                // brand-not-present fallback; the caller uppercases the result.
                FallbackMode.BrandNotPresent -> text.fallback + "-B" + " " + text.swiped
                FallbackMode.Technical -> text.fallback + "-T" + " " + text.swiped
                else -> text.swiped
            }
            PosEntryModeType.ICC -> text.chip
            PosEntryModeType.RICC -> text.nfcChip
            PosEntryModeType.RFID -> text.rfid
            else -> receiptData.freewayCardEntry?.name ?: ""
        }
    }

    /**
     * Format date according to receipt's locale.
     */
    private fun formatDate(date: Date): String {
        // The pattern is fixed as day/month/year, so 3 December 2017 prints as 03/12/2017. A new
        // SimpleDateFormat is made on each call and uses the JVM's default time zone.
        return SimpleDateFormat("dd/MM/yyyy", receiptData.receiptLocale).format(date)
    }

    /**
     * Format time according to receipt's locale.
     */
    private fun formatTime(date: Date): String {
        // The clock is 24-hour, so 3:03:41 pm prints as 15:03:41.
        return SimpleDateFormat("HH:mm:ss", receiptData.receiptLocale).format(date)
    }

    private fun printAmount(amount: String): String? {
        // This delegates to ReceiptUtil and may return null, which is then passed to writeLine as
        // the value.
        return ReceiptUtil.printAmount(amount, receiptData.interacMode, receiptConfig.currencyCode, receiptData.displayCurrency, receiptData.decimalFormat, receiptConfig.useUTF8, logger)
    }

    private fun format(tag: ChipTag): String {
        // The output format is chosen from KnownTags by tag id, and surrounding whitespace is
        // trimmed.
        val tagFormat = KnownTags.getTagInfo(tag.id).format
        return tagFormat.format(tag).trim()
    }

    private fun getFormattedTagOrNull(data: ReceiptData, tagId: Int): String? {
        return when (val tag = data.tagMap?.get(tagId)) {
            // A tag that formats to an empty string is treated as absent, so callers can chain
            // fallbacks with the elvis operator.
            null -> null
            else -> format(tag).let { s -> if (s.isNotEmpty()) {s} else {null} }
        }
    }

   companion object {

       /**
        * Regular expression to extract disclaimer placeholders when formatting DCC disclaimer
        */
       private val DCC_DISCLAIMER_ITEMS_REGEX = "(\\[\\w+])".toRegex()

       /**
        * Fill all occurrences of placeholder [name] with corresponding DCC rates value.
        * [margin] -> margin
        * [foreignCurrency] -> JPY
        * [foreignCurrencyAmount] -> 1000000
        * Unknown placeholders are left unchanged.
        */
       internal fun fillDisclaimerPlaceholders(disclaimer: String, ratesData: DccRatesData): String {
           // Matching is case-insensitive through uppercasing. For example, "Includes [Margin]% on
           // [foreignCurrency]" with a margin of 3.5 and JPY becomes "Includes 3.5% on JPY", while
           // "[other]" stays unchanged.
           return disclaimer.replace(DCC_DISCLAIMER_ITEMS_REGEX) { result ->
               when (result.value.uppercase()) {
                   "[FOREIGNCURRENCY]" -> ratesData.foreignCurrencyAlpha
                   "[MARGIN]" -> ratesData.margin
                   "[FOREIGNCURRENCYAMOUNT]" -> ratesData.foreignAmount.toString()
                   else -> result.value
               }
           }
       }
   }
}
