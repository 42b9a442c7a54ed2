/*
 * Builds the whole US/Canada receipt text once, in the constructor, and serves that stored string
 * afterwards. The init block drives a ReceiptFormatter through a fixed series of section writers.
 * Each writer reads receiptData and receiptConfig and either writes its lines or returns without
 * writing. The transaction-type label from getTransactionTypeString is reused in the banner, the
 * details block and the EMV banner. Card-not-present receipts skip the Interac, CVM, DCC and EMV
 * sections and mask the card fields. Amounts go through ReceiptUtil.printAmount and dates use the
 * receipt locale.
 */
package com.valrefen.fcc.receipt

import com.valrefen.fcc.repeat
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.host.AccountType
import com.valrefen.poilib.util.StringUtil
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Formats the receipt once per instance, so changes made to receiptData after construction never
 * appear in the output.
 */
internal class UsCanadaReceiptResponseFormatter(private val receiptData: ReceiptData,
                                            private val receiptConfig: ReceiptConfig,
                                            private val logger: Logger):
    ReceiptResponseFormatter {

    companion object {
        /**
         * Matches one bracketed word token such as [MARGIN]; because \w does not match spaces, a
         * token like [FOREIGN AMOUNT] is left untouched.
         */
        private val DCC_DISCLAIMER_ITEMS_REGEX = Regex("(\\[\\w+])")

        /**
         * Replaces each recognised token with the matching rate field and leaves any other
         * bracketed word unchanged; for example "Includes [margin]% margin" with margin 3.5
         * becomes "Includes 3.5% margin".
         */
        internal fun fillDisclaimerPlaceholders(disclaimer: String, ratesData: DccRatesData): String {
            return DCC_DISCLAIMER_ITEMS_REGEX.replace(disclaimer) {
                // Uppercasing the matched text makes the tokens case-insensitive, so [Margin] and
                // [MARGIN] both match.
                when (it.value.uppercase()) {
                    "[FOREIGNCURRENCY]" -> ratesData.foreignCurrencyAlpha
                    "[MARGIN]" -> ratesData.margin
                    "[FOREIGNCURRENCYAMOUNT]" -> ratesData.foreignAmount.toString()
                    else -> it.value
                }
            }
        }
    }

    // Receipt label to EMV tag
    private val emvHashMap = hashMapOf("AID" to 0x84,
        "TVR" to 0x95,
        "IAD" to 0x9F10,
        "TSI" to 0x9B,
        "ARC" to 0x8A,
        "AC" to 0x9F26,
        "CVM" to 0x9F34)

    // EMV tags printed for a chip decline
    private var emvDeclineTags = arrayOf(0x50,
        0x82,
        0x95,
        0x9A,
        0x9C,
        0x5F2A,
        0x5F34,
        0x9F02,
        0x9F03,
        0x9F07,
        0x9F0D,
        0x9F0E,
        0x9F0F,
        0x9F12,
        0x9F1A,
        0x9F26,
        0x9F27,
        0x9F34,
        0x9F36,
        0x9F37
    )

    /**
     * Assigned only at the end of init; printString and printList read it and never rebuild the
     * receipt.
     */
    private val receiptString: String

    /**
     * Property initializers run in declaration order, so this field, emvHashMap and emvDeclineTags
     * must stay above the init block, which already uses them through the section writers.
     */
    private val text: ReceiptText = ReceiptText(receiptData.receiptLocale)

    init {
        // Every section writer appends to this one builder, so the order of the calls below is the
        // order of lines on the receipt.
        val builder = ReceiptFormatter(receiptConfig.width, receiptConfig.marginRight, receiptConfig.marginLeft)
        val transTypeString = getTransactionTypeString()

        builder.run {
            printHeader(receiptConfig.header)
            writeBanner('*', transTypeString.uppercase())
            writeApprovedDeclined(this)
            writeBlankLine()
            writeBlankLine()
            writeBasicReceiptData(this)
            writeGiftCardDataIfNeeded(this)
            // Card-not-present receipts have no card-reading data, so only the totals are written
            // between the blank lines.
            if (receiptData.cardNotPresentTransaction) {
                writeBlankLine()
                writeTotalAmounts(this)
                writeBlankLine()
            } else {
                writeInteracDataIfNeeded(this)
                writeBlankLine()
                writeTotalAmounts(this)
                writeBlankLine()
                writeCvmVerifiedIfNeeded(this)
                writeDccInfoIfNeeded(this)
                writeEmvDataIfNeeded(this)
            }
            // The signature and footer sections are written on both paths.
            writeSignatureIfNeeded(this)
            printFooter(receiptConfig.footer)
        }

        receiptString = builder.toString()
    }

    /**
     * Gift-card labels win when one applies; otherwise the label comes from the transaction type,
     * and any type other than SALE, AUTH or REFUND yields an empty string, which leaves the banner
     * text empty.
     */
    private fun getTransactionTypeString(): String {
        if (receiptData.isGiftCard) {
            val giftCardTransTypeString = getGiftCardTransactionTypeString()
            if (giftCardTransTypeString != null)
                return giftCardTransTypeString
        }

        val typeStringResource =
                when (receiptData.transactionType) {
                    TransactionType.SALE -> text.purchase
                    TransactionType.AUTH -> {
                        // An EBT balance inquiry is sent as AUTH, so it is relabelled as an
                        // inquiry instead of an authorization.
                        if (receiptData.isEbt &&
                            (receiptData.giftCardAuthTransType == AuthServiceTransType.INQUIRY) ) {
                            text.inquiry
                        } else
                            text.authorization
                    }
                    TransactionType.REFUND -> text.`return`
                    else -> ""
                }
        return typeStringResource
    }

    /**
     * The credit type takes precedence over the auth type. When the credit type is set but is not
     * ISSUE, RELOAD or ACTIVATE, the result is null and the auth type is never checked, so the
     * caller falls back to the generic label.
     */
    private fun getGiftCardTransactionTypeString(): String? {
        var transTypeString: String? = null

        if (receiptData.giftCardCreditTransType != null) {
            when (receiptData.giftCardCreditTransType) {
                CreditServiceTransType.ISSUE -> transTypeString = text.issue
                CreditServiceTransType.RELOAD -> transTypeString = text.reload
                CreditServiceTransType.ACTIVATE -> transTypeString = text.activate
                else -> transTypeString = null
            }
        } else if (receiptData.giftCardAuthTransType != null) {
            when (receiptData.giftCardAuthTransType) {
                AuthServiceTransType.CASHOUT -> transTypeString = text.cashout
                AuthServiceTransType.INQUIRY -> transTypeString = text.inquiry
                AuthServiceTransType.DEACTIVATE -> transTypeString = text.deactivate
                else -> transTypeString = null
            }
        }
        return transTypeString
    }

    /**
     * The approval status goes in the middle slot of writeLine, with both side slots left null.
     */
    private fun writeApprovedDeclined(builder: ReceiptFormatter) {
        if (receiptData.isApproved)
            builder.writeLine(null, text.approved.uppercase(), null)
        else
            builder.writeLine(null, text.declined.uppercase(), null)
    }

    private fun writeBasicReceiptData(builder: ReceiptFormatter) {
        val isScanEntryMode = receiptData.freewayCardEntry == PosEntryModeType.SCANNED
        // Shown in place of the authorization code when approvalCode is empty.
        val maskedCharsPlaceholder = "******"

        // Sets column 2 of the key/value rows to offset 18; the EMV sections later change this
        // offset.
        builder.setCol2Offset(18)
        if (receiptConfig.enablePrintInvoiceNumber)
            builder.write2Column(text.invoiceNo.uppercase(), receiptData.invoiceNumber)
        // For scanned entry the network name is written as its own line above the key/value rows.
        if (isScanEntryMode)
            builder.writeLine(receiptData.network, null, null)
        builder.write2Column(text.terminalId.uppercase(), receiptData.terminalId)
        builder.write2Column(text.transDate.uppercase(), formatDate(receiptData.transactionDate))
        val transTypeString = getTransactionTypeString()
        builder.write2Column(text.transType.uppercase(), transTypeString.uppercase())
        // Without a scanned entry, the card type is six asterisks, the entry mode is blank and the
        // account number is sixteen asterisks. With a scanned entry, the real entry mode and the
        // masked number are shown.
        if (receiptData.cardNotPresentTransaction) {   //card details are masked when the card is not present
            builder.write2Column(text.cardType.uppercase(), repeat('*', 6))
            builder.write2Column(text.cardEntry.uppercase(), if (isScanEntryMode) getEntryMode().uppercase() else "")
            builder.write2Column(text.accountNum.uppercase(), if (isScanEntryMode) receiptData.maskedCardNumber else repeat('*', 16))
            builder.write2Column(text.authCode.uppercase(), receiptData.approvalCode.ifEmpty { maskedCharsPlaceholder })
        } else {
            // The word "debit" is matched case-insensitively. For EBT, underscores are stripped.
            // For credit, the issuer (or the localized unknown text) is joined to the card type,
            // for example "VISA" and "CREDIT" give "VISA CREDIT", and trim drops the trailing
            // space when cardType is empty.
            val cardType: String = if (receiptData.cardType.equals("debit", true)) {
                receiptData.cardType.trim()
            } else if (receiptData.isEbt) {  //EBT
                // Replace EBT_CASH with CASH and EBT_FOOD with FOOD
                receiptData.cardType.replace("_", "").trim()
            } else { //Credit card
                "${receiptData.cardIssuer ?: text.unknown.uppercase()} ${receiptData.cardType}".trim()
            }

            builder.write2Column(text.cardType.uppercase(), cardType)
            builder.write2Column(text.cardEntry.uppercase(), getEntryMode().uppercase())
            builder.write2Column(text.accountNum.uppercase(), receiptData.maskedCardNumber)
            builder.write2Column(text.authCode.uppercase(), receiptData.approvalCode.ifEmpty { maskedCharsPlaceholder })
        }
    }

    /**
     * The balance is written only for gift or EBT cards with a non-empty balance. Host messages
     * are written for the GIVEX network or EBT, and the blank line is written even when there are
     * no messages.
     */
    private fun writeGiftCardDataIfNeeded(builder: ReceiptFormatter){
        if ( (receiptData.isGiftCard || receiptData.isEbt) &&
            !receiptData.accountBalance.isNullOrEmpty())
            builder.write2Column(text.availableBalance.uppercase(), printAmount(receiptData.accountBalance!!))

        if (receiptData.network == "GIVEX" || receiptData.isEbt) {
            builder.writeBlankLine()
            receiptData.receiptMessages?.forEach {
                builder.writeLine(it.uppercase(), null, null)
            }
        }
    }

    /**
     * Interac-only rows. CHECKING prints as the chequing text, and any account type other than
     * CHECKING or SAVINGS prints blank.
     */
    private fun writeInteracDataIfNeeded(builder: ReceiptFormatter) {
        if (receiptData.interacMode) {
            val accountType: String
            when (receiptData.accountType) {
                AccountType.CHECKING -> accountType = text.chequing
                AccountType.SAVINGS -> accountType = text.savings
                else -> accountType = ""
            }
            builder.write2Column(text.accountType.uppercase(), accountType.uppercase())
            builder.write2Column(text.sequenceNum.uppercase(), receiptData.posSequenceNum)
            builder.write2Column(text.traceNum.uppercase(), receiptData.traceNumber)
            val responseCode = receiptData.bankResponseCode
            // A missing or empty bank response code is printed as "00".
            builder.writeLine("${text.responseCode.uppercase()}:", null,
                if (StringUtil.isNullOrEmpty(responseCode))
                    "00"
                else
                    responseCode
            )
        }
    }

    /**
     * The subtotal is written only when it exists and at least one of gratuity or cashback exists.
     * For example, subtotal 10.00 with gratuity 2.00 gives SUBTOTAL, GRATUITY and TOTAL lines,
     * while a plain sale gets only TOTAL, which is always written.
     */
    private fun writeTotalAmounts(builder: ReceiptFormatter) {
        if (receiptData.transactionSubtotal != null &&
                (receiptData.transactionGratuity != null || receiptData.transactionCashback != null)) {
            builder.writeLine("${text.subtotal.uppercase()}:", null, printAmount(receiptData.transactionSubtotal!!))
        }

        if (receiptData.transactionGratuity != null)
            builder.writeLine("${text.gratuity.uppercase()}:", null, printAmount(receiptData.transactionGratuity!!))

        if (receiptData.transactionCashback != null)
            builder.writeLine("${text.cashBack.uppercase()}:", null, printAmount(receiptData.transactionCashback!!))

        builder.writeLine("${text.total.uppercase()}:", null, printAmount(receiptData.transactionTotal))
    }

    private fun writeDccInfoIfNeeded(builder: ReceiptFormatter) {
        // The DCC block needs all three: the cardholder's election, the selection data and its
        // rates. If any is missing, nothing is written.
        if (!receiptData.isDccElected) return
        val dccData: DccSelectionData = receiptData.dccData ?: return
        val rates = dccData.rates ?: return

        builder.run {
            writeKeyValue(
                text.exchangeRate, "1 ${rates.promptData?.merchantLocalCurrencyAlpha ?: receiptConfig.currencyCode} = ${rates.rate} ${rates.foreignCurrencyAlpha}")
            writeKeyValue(text.rateIncludes, " ${rates.margin}% margin")
            writeKeyValue(text.transactionCurrency, "${rates.foreignCurrencyAlpha} ${rates.foreignAmount}")
            writeBlankLine()

            // Sales pick a disclaimer by uppercased issuer, and any other or null issuer gets the
            // default one. AUTH uses the pre-auth disclaimer, and every other type prints none.
            val disclaimer: String? = when (receiptData.transactionType) {
                TransactionType.SALE -> when (receiptData.cardIssuer?.uppercase()) {
                    "VISA" -> receiptConfig.dccVSDisclaimer
                    "MASTERCARD" -> receiptConfig.dccMCDisclaimer
                    else -> receiptConfig.dccDefaultDisclaimer
                }
                TransactionType.AUTH -> receiptConfig.dccPreAuthDisclaimer
                else -> null
            }

            if (disclaimer != null) {
                // Bracketed tokens in the configured disclaimer are filled from the same rates
                // shown above before the text is wrapped left-aligned.
                writeTextBlock(fillDisclaimerPlaceholders(disclaimer, rates), ReceiptFormatter.Alignment.LEFT)
            }
        }
    }

    override fun printString(): String {
        return receiptString
    }

    override fun printList(): List<String> {
        // Splitting on '\n' means a trailing newline in the receipt yields a final empty element.
        return receiptString.split('\n')
    }

    override fun receiptData(): ReceiptData = receiptData

    private fun writeEmvDataIfNeeded(builder: ReceiptFormatter) {
        // Without chip data, neither the EMV block nor the decline block is written.
        if (!receiptData.hasChipData) return

        val transTypeString = getTransactionTypeString()
        val transactionType = "EMV " + transTypeString.uppercase()

        builder.writeBanner('*', transactionType)

        // The application label comes from tag 0x50, and an absent tag or tag map prints an empty
        // value.
        builder.writeLine("${text.appLabel.uppercase()}:", null, receiptData.tagMap?.get(0x50)?.textValue?.uppercase() ?: "")

        if (receiptData.network.isNotEmpty())
            builder.writeLine("${text.networkLabel.uppercase()}:", null, receiptData.network)

        // A chip decline reports the mode as the card text; otherwise it reports the issuer text.
        builder.writeLine("${text.mode.uppercase()}:", null, if (receiptData.isChipDecline) text.card else text.issuer)
        builder.setCol2Offset(5)
        // hashMapOf gives a HashMap, so these rows print in hash order, not in the order listed.
        // The CVM row (tag 0x9F34) is skipped whenever ReceiptUtil.shouldHide9F34 returns true for
        // the entry mode and issuer.
        emvHashMap.forEach { (key, value) ->
            if (value == 0x9F34 && ReceiptUtil.shouldHide9F34(receiptData.freewayCardEntry, receiptData.cardIssuer)) {
                //Hide field in certain scenarios
            } else
                builder.write2Column(key, receiptData.tagMap?.get(value)?.textValue?.uppercase() ?: "")
        }
        builder.writeBlankLine()

        // Runs after the EMV rows and the blank line, so decline details follow the normal EMV
        // block.
        writeEmvDeclineDataIfNeeded(builder)
    }

    // Writes the offline EMV data and terminal action codes of a chip decline
    private fun writeEmvDeclineDataIfNeeded(builder: ReceiptFormatter) {
        if (!receiptData.isChipDecline) return

        builder.run {
            writeLine(null, text.declined.uppercase(), null)
            writeDashRule()
            writeLine(null, text.emvOfflineData.uppercase(), null)
            // A wider column 2 than the EMV rows above, to fit labels such as "TAG 9F0D".
            setCol2Offset(13)

            emvDeclineTags.forEach {
                // Each label is the tag text plus the tag number in uppercase hex, so 0x5F2A
                // becomes "5F2A". A missing tag prints an empty value.
                write2Column("${text.tag} ${Integer.toHexString(it).uppercase()}", receiptData.tagMap?.get(it)?.textValue?.uppercase() ?: "")
            }

            // Tags DF03 to DF05 are printed under the default, denial and online action-code
            // labels. Unlike the rows above, a missing value is passed on as null.
            write2Column(text.tacDefault.uppercase(), receiptData.tagMap?.get(0xDF03)?.textValue)
            write2Column(text.tacDenial.uppercase(), receiptData.tagMap?.get(0xDF04)?.textValue)
            write2Column(text.tacOnline.uppercase(), receiptData.tagMap?.get(0xDF05)?.textValue)
            writeDashRule()
            writeBlankLine()
        }
    }

    private fun writeCvmVerifiedIfNeeded(builder: ReceiptFormatter) {
        // A CDCVM verification prints the device-verified line, and online or offline PIN prints
        // the PIN-verified line. Any other method writes nothing.
        when (receiptData.cvmMethod) {
            CvmMethod.CDCVM -> {
                builder.writeLine(null, text.deviceVerified.uppercase(), null)
                builder.writeBlankLine()
            }
            CvmMethod.ONLINE_PIN,
            CvmMethod.OFFLINE_PIN -> {
                builder.writeLine(null, text.pinVerified.uppercase(), null)
                builder.writeBlankLine()
            }
            else -> {}
        }
    }

    private fun writeSignatureIfNeeded(builder: ReceiptFormatter) {
        // The signature block needs both the transaction flag and the config flag, and it is never
        // written for gift cards.
        if (!(receiptData.showSignatureLine && receiptConfig.printSignatureLine) || receiptData.isGiftCard) return

        builder.run {
            writeSignatureLine(null)
            writeLine(null, text.signature.uppercase(), null)
            writeBlankLine()
            writeTextBlock(receiptConfig.signatureDisclaimer, ReceiptFormatter.Alignment.LEFT)
            writeBlankLine()
        }
    }

    private fun getEntryMode(): String {
        val retString = when (receiptData.freewayCardEntry) {
            PosEntryModeType.KEYED -> text.manual
            PosEntryModeType.SCANNED -> text.scanned
            // Fallback swipes carry a suffix, for example BrandNotPresent gives "<fallback>-B
            // <swiped>" and Technical gives "<fallback>-T <swiped>".
            PosEntryModeType.SWIPED -> when (receiptData.fallbackMode) {
                FallbackMode.BrandNotPresent -> "${text.fallback}-B ${text.swiped}"
                FallbackMode.Technical -> "${text.fallback}-T ${text.swiped}"
                else -> text.swiped
            }
            PosEntryModeType.ICC -> text.chip
            // The VISA prefix is added only when the issuer contains uppercase "VISA", because
            // contains is case-sensitive here.
            PosEntryModeType.RICC, PosEntryModeType.RFID -> if (receiptData.cardIssuer?.contains("VISA") == true)
                "VISA ${text.contactless}"
            else text.contactless
            else -> receiptData.freewayCardEntry?.name ?: ""
        }
        return retString
    }

    /**
     * Uses a fixed 24-hour pattern in the receipt locale; for example, a transaction at 3:05:09 pm
     * on the first of March prints with the time "15:05:09".
     */
    private fun formatDate(date: Date): String {
        val dateFormat = "yyyy-MM-dd HH:mm:ss"
        return SimpleDateFormat(dateFormat, receiptData.receiptLocale).format(date)
    }

    /**
     * Hands the amount, together with the Interac flag, currency code, display currency, decimal
     * format and UTF-8 setting, to ReceiptUtil.printAmount, so all amounts on the receipt share
     * one formatting path.
     */
    private fun printAmount(amount: String) : String {
        return ReceiptUtil.printAmount(amount,
            receiptData.interacMode,
            receiptConfig.currencyCode,
            receiptData.displayCurrency,
            receiptData.decimalFormat,
            receiptConfig.useUTF8,
            logger
        )
    }
}
