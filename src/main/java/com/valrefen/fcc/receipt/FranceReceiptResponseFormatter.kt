/*
 * Builds a French card-payment receipt as one text block, once, when the object is constructed
 * from ReceiptData and ReceiptConfig. The init block drives a single ReceiptFormatter through
 * fixed sections in order: title lines, header, date, transaction-type banner, card and amount
 * fields, EMV tags or scheme name, outcome, optional signature block, then footer. The finished
 * text is kept in receiptString, which printString returns and printList splits by line. Chip
 * values come from receiptData.tagMap keyed by numeric tag id, and a missing tag usually prints as
 * an empty value.
 */
package com.valrefen.fcc.receipt

import com.valrefen.fcc.maskString
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.KnownTags
import java.text.SimpleDateFormat
import java.util.Date

class FranceReceiptResponseFormatter(
        private val receiptData: ReceiptData,
        private val receiptConfig: ReceiptConfig,
        private val logger: Logger
) : ReceiptResponseFormatter {
    /**
     * Shares the receipt locale with formatDateTime, so labels and the date follow the same
     * locale.
     */
    private val text = ReceiptText(receiptData.receiptLocale)
    private val receiptString: String
    /**
     * Maps printed labels to tag ids for writeEmvDataIfNeeded. Rows follow HashMap iteration
     * order, which depends on key hashes, not on the order listed here.
     */
    private val emvHashMap = hashMapOf(
        "AID" to 0x84,
        "TVR" to 0x95,
        "IAD" to 0x9F10,
        "TSI" to 0x9B,
        "ARC" to 0x8A,
        "PSN" to 0x5F34,
        "CVM" to 0x9F34
    )

    /**
     * Tags printed, in this order, only in the chip-decline block.
     */
    private var emvDeclineTags = arrayOf(0x50, 0x82, 0x95, 0x9A, 0x9C, 0x5F2A, 0x5F34, 0x9F02, 0x9F03, 0x9F07, 0x9F0D, 0x9F0E, 0x9F0F, 0x9F12, 0x9F1A, 0x9F26, 0x9F27, 0x9F34, 0x9F36, 0x9F37)

    override fun printString(): String {
        return receiptString
    }

    override fun printList(): List<String> {
        // A receipt ending in a newline yields a trailing empty string in the list.
        return receiptString.split('\n')
    }

    override fun receiptData(): ReceiptData {
        return receiptData
    }

    /**
     * Kotlin runs initializers in declaration order, so text, emvHashMap and emvDeclineTags must
     * stay declared above this block or they would still be null when the writers read them.
     */
    init {
        val f = ReceiptFormatter(receiptConfig.width, receiptConfig.marginRight, receiptConfig.marginLeft)

        writePreHeader(f)
        f.printHeader(receiptConfig.header)

        writeTransDate(f)
        f.writeBlankLine()

        writeTransactionType(f)
        f.writeBlankLine()

        writeReceiptData(f)
        f.writeBlankLine()

        writeEmvDataIfNeeded(f)
        f.writeBlankLine()

        writeApprovedDeclined(f)
        f.writeBlankLine()

        writeSignatureIfNeeded(f)

        f.printFooter(receiptConfig.footer)
        // Computed once, so later calls to printString and printList return this same text.
        receiptString = f.toString()
    }

    private fun writePreHeader(f: ReceiptFormatter) {
        f.writeLine(null, RECEIPT_TITLE.uppercase(), null)
        writeContactlessIfNeeded(f)
        writeAppNameIfNeeded(f)

        writeAidIfNeeded(f)
    }

    private fun writeTransDate(f: ReceiptFormatter) {
        f.writeLine(null, "${text.date.uppercase()}: ${formatDateTime(receiptData.transactionDate)}", null)
    }

    private fun writeReceiptData(f: ReceiptFormatter) {
        // A null terminal id reaches writeLine as a null value.
        f.writeLine(label = text.terminalId.uppercase() + ":", valueParam = receiptData.maskedTerminalId?.maskString('*', 0, 4))
        f.writeLine(label = text.checkNo.uppercase() + ":", valueParam = receiptData.invoiceNumber)
        f.writeLine(label = text.cardType.uppercase() + ":", valueParam = receiptData.cardType)
        f.writeLine(label = text.cardNumber.uppercase() + ":", valueParam = receiptData.maskedCardNumber)
        // getEntryMode can return an empty string, which uppercase leaves empty.
        f.writeLine(label = text.entryMethod.uppercase() + ":", valueParam = getEntryMode().uppercase())
        f.writeLine(label = text.responseCode.uppercase() + ":", valueParam = receiptData.bankResponseCode)
        f.writeLine(label = text.authCode.uppercase() + ":", valueParam = receiptData.authCode)

        f.writeBlankLine()
        f.writeLine(label = "${text.total.uppercase()}:", valueParam = printAmount(receiptData.transactionTotal))
        f.writeBlankLine()

        writeCvmVerifiedIfNeeded(f)
    }


    /**
     * Only CDCVM and the two PIN methods print a line; any other method, or null, writes nothing.
     */
    private fun writeCvmVerifiedIfNeeded(f: ReceiptFormatter) {
        when (receiptData.cvmMethod) {
            CvmMethod.CDCVM -> f.writeLine(null, text.deviceVerified.uppercase(), null)
            CvmMethod.ONLINE_PIN, CvmMethod.OFFLINE_PIN -> f.writeLine(null, text.pinVerified.uppercase(), null)
            else -> {

            }
        }
    }

    private fun writeContactlessIfNeeded(f: ReceiptFormatter) {
        // Only contactless chip entry (RICC) gets the contactless line.
        if (receiptData.freewayCardEntry == PosEntryModeType.RICC) {
            f.writeLine(null, text.contactless.uppercase(), null)
        }
    }

    private fun writeAppNameIfNeeded(f: ReceiptFormatter) {
        // Application preferred name (9F12), falling back to application label (50)
        (getFormattedTagOrNull(receiptData, 0x9F12) ?: getFormattedTagOrNull(receiptData, 0x50))?.let {
            f.writeLine(null, "${text.appLabel.uppercase()}: $it", null)
        }
    }

    private fun writeAidIfNeeded(f: ReceiptFormatter) {
        if (receiptData.hasChipData) {
            // A chip receipt without tag 84 still prints the line, as "AID: " with nothing after
            // it.
            val aid = receiptData.tagMap?.get(0x84)?.textValue?.uppercase() ?: ""

            f.writeLine(null, "AID: ${aid}", null)
        }
    }

    private fun writeEmvDataIfNeeded(f: ReceiptFormatter) {
        if (receiptData.hasChipData) {
            emvHashMap.forEach { entry ->
                if (entry.value == 0x9F34) {
                    // Tag 9F34 is the only entry that can be skipped, and only when shouldHide9F34
                    // says so for this entry mode and issuer.
                    if (ReceiptUtil.shouldHide9F34(receiptData.freewayCardEntry, receiptData.cardIssuer)) {
                        return@forEach
                    }
                }
                f.writeLine(label = "${entry.key}:",
                        valueParam = receiptData.tagMap?.get(entry.value)?.textValue?.uppercase()
                                ?: "")
            }

            writeEmvDeclineDataIfNeeded(f)
        } else {
            // Without chip data, the EMV rows are replaced by the scheme name, or the unknown text
            // when cardIssuer is null.
            f.writeLine(label = "${text.schemeName.uppercase()}:", valueParam = receiptData.cardIssuer ?: text.unknown.uppercase())
        }
    }

    private fun writeEmvDeclineDataIfNeeded(f: ReceiptFormatter) {
        if (receiptData.isChipDecline) {
            f.writeLine(null, text.declined.uppercase(), null)
            f.writeDashRule()
            f.writeLine(null, text.emvOfflineData.uppercase(), null)
            // Sets the value column before the two-column rows below are written.
            f.setCol2Offset(13)

            emvDeclineTags.forEach {
                // Labels use the upper-case hex id, so 0x9F26 goes through toHexString as "9f26"
                // and prints as "TAG 9F26" if text.tag reads "TAG".
                f.write2Column(
                        label = "${text.tag} ${Integer.toHexString(it).uppercase()}",
                        value = (receiptData.tagMap?.get(it)?.textValue?.uppercase())
                                ?: "")
            }

            // Terminal action codes: default (DF03), denial (DF04), online (DF05)
            f.write2Column(label = text.tacDefault.uppercase(),
                    value = receiptData.tagMap?.get(0xDF03)?.textValue)

            f.write2Column(label = text.tacDenial.uppercase(),
                    value = receiptData.tagMap?.get(0xDF04)?.textValue)

            f.write2Column(label = text.tacOnline.uppercase(),
                    value = receiptData.tagMap?.get(0xDF05)?.textValue)

            f.writeDashRule()
            f.writeBlankLine()
        }
    }

    private fun formatDateTime(date: Date): String {
        val formatter = SimpleDateFormat(DATE_FORMAT, receiptData.receiptLocale)
        return formatter.format(date)
    }

    private fun getEntryMode(): String {
        // A non-blank network adds " @", so KEYED gives the manual text plus " @", and ICC with a
        // blank network gives just "C".
        val network = AUTH_INDICATOR.takeIf { !receiptData.network.isBlank() } ?: ""
        when (receiptData.freewayCardEntry) {
            PosEntryModeType.KEYED -> {
                return "${text.manual.uppercase()}$network"
            }
            PosEntryModeType.ICC, PosEntryModeType.RICC -> return "C$network"
            null -> return ""
            else -> {
                // Entry modes other than KEYED, ICC and RICC print the enum constant name itself.
                return receiptData.freewayCardEntry?.name ?: ""
            }
        }
    }

    private fun printAmount(amount: String): String {
        return ReceiptUtil.printAmount(amount, receiptData.interacMode, receiptConfig.currencyCode,
                receiptData.displayCurrency, receiptData.decimalFormat, receiptConfig.useUTF8, logger)
    }

    private fun format(chipTag: ChipTag): String {
        // Looks up the display format registered for the tag id and trims padding from the result.
        return KnownTags.getTagInfo(chipTag.id).format.format(chipTag).trim()
    }

    private fun getFormattedTagOrNull(data: ReceiptData, tagId: Int): String? {
        // Returns null for an absent tag and also for one that formats to empty, so
        // writeAppNameIfNeeded falls back to tag 50 when 9F12 exists but is blank.
        return data.tagMap?.get(tagId)?.let { format(it) }?.takeIf { it.isNotEmpty() }
    }

    private fun writeTransactionType(f: ReceiptFormatter) {
        f.writeBanner('*', getTransactionTypeString().uppercase())
    }

    private fun getTransactionTypeString(): String {
        // A recognised gift-card operation replaces the plain sale, refund or auth name; a null
        // result falls through to the when below.
        if (receiptData.isGiftCard) {
            getGiftCardTransactionTypeString()?.let { return it }
        }

        return when (receiptData.transactionType) {
            TransactionType.SALE -> text.purchase
            TransactionType.REFUND -> text.`return`
            // An auth shows as an inquiry only for EBT with an INQUIRY auth trans type; every
            // other auth prints the authorization text.
            TransactionType.AUTH -> if (receiptData.isEbt && receiptData.giftCardAuthTransType == AuthServiceTransType.INQUIRY) text.inquiry else text.authorization
            null -> ""
            else -> ""
        }
    }

    private fun getGiftCardTransactionTypeString(): String? {
        // A credit trans type wins over an auth trans type; if both are null the method returns
        // null.
        if (receiptData.giftCardCreditTransType != null) {
            when (receiptData.giftCardCreditTransType) {
                CreditServiceTransType.ISSUE -> return text.issue
                CreditServiceTransType.RELOAD -> return text.reload
                CreditServiceTransType.ACTIVATE -> return text.activate
                null -> {}
            }
        } else if (receiptData.giftCardAuthTransType != null) {
            when (receiptData.giftCardAuthTransType) {
                AuthServiceTransType.CASHOUT -> return text.cashout
                AuthServiceTransType.INQUIRY -> return text.inquiry
                AuthServiceTransType.DEACTIVATE -> return text.deactivate
                null -> {}
            }
        }

        return null
    }

    private fun writeApprovedDeclined(f: ReceiptFormatter) {
        if (receiptData.isApproved) {
            f.writeLine(null, text.approvedThankYou.uppercase(), null)
        } else {
            if (receiptData.declineReason != null) {
                // The decline reason is printed as given, not upper-cased, and comes before the
                // DECLINED line.
                f.writeLine(null, receiptData.declineReason, null)
            }

            f.writeLine(null, text.declined.uppercase(), null)
        }
    }

    private fun writeSignatureIfNeeded(f: ReceiptFormatter) {
        // All three flags must agree, and gift-card receipts never get a signature block.
        if (receiptData.showSignatureLine && receiptConfig.printSignatureLine && !receiptData.isGiftCard) {
            f.writeSignatureLine(null)
            f.writeLine(null, text.signature.uppercase(), null)
            f.writeBlankLine()

            f.writeTextBlock(receiptConfig.signatureDisclaimer, ReceiptFormatter.Alignment.LEFT)
            f.writeBlankLine()
        }
    }

    companion object {
        private const val RECEIPT_TITLE = "Paiement Carte"
        private const val DATE_FORMAT = "dd/MM/yy HH:mm:ss a"
        private const val AUTH_INDICATOR = " @"
    }
}
