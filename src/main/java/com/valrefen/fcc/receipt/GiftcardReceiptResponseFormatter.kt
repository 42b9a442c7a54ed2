/*
 * Builds a gift card receipt once, during construction, and returns it either as one string or as
 * a list of lines. Kotlin initialises properties in declaration order, so text and
 * declinedTransactionOverrideData are set before receiptString runs the formatter that reads them.
 * The formatter writes the header, then the body lines from initializeGiftcardReceipt, then the
 * footer. Every amount goes through ReceiptUtil.printAmount with the receipt's currency and format
 * settings.
 */
package com.valrefen.fcc.receipt

import com.valrefen.logger.Logger
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import java.text.SimpleDateFormat
import java.util.Date

internal class GiftcardReceiptResponseFormatter(
    private val receiptData: ReceiptData,
    private val receiptConfig: ReceiptConfig,
    private val logger: Logger
) :
    ReceiptResponseFormatter {

    private val text: ReceiptText = ReceiptText(receiptData.receiptLocale)
    /**
     * Non-null only for a gift card that was not approved. It holds the formatted transaction
     * total and a formatted "0.00" balance.
     */
    private val declinedTransactionOverrideData: DeclinedTransactionOverrideData? =
        if (isDeclinedTransaction()) {
            DeclinedTransactionOverrideData(printAmount(receiptData.transactionTotal), printAmount("0.00"))
        } else {
            null
        }

    /**
     * Built once here, so printString and printList always return the same cached text.
     */
    private val receiptString =
        ReceiptFormatter(receiptConfig.width, receiptConfig.marginRight, receiptConfig.marginLeft).apply {
            printHeader(receiptConfig.header)
            initializeGiftcardReceipt()
            printFooter(receiptConfig.footer)
        }.toString()

    override fun printString(): String = receiptString

    /**
     * Splits on '\n' only. If the text ends with a newline, the list ends with an empty string.
     */
    override fun printList(): List<String> = receiptString.split('\n')

    override fun receiptData(): ReceiptData = receiptData

    private fun isDeclinedTransaction() = receiptData.isGiftCard && !receiptData.isApproved

    private fun ReceiptFormatter.initializeGiftcardReceipt() {
        writeBlankLine()
        writeLine(text.invoiceNo.uppercase(), ":", receiptData.invoiceNumber)
        writeApprovedDeclined()
        writeLine(text.cardAcceptorNumber.uppercase(), ":", receiptData.merchantNumber)
        writeLine(text.terminalId.uppercase(), ":", receiptData.terminalId)
        writeLine(text.transDate.uppercase(), ":", formatDate(receiptData.transactionDate))
        writeLine(text.transTime.uppercase(), ":", formatTime(receiptData.transactionDate))
        writeLine(text.transType.uppercase(), ":", getTransactionTypeString().uppercase())
        writeLine(text.networkLabel.uppercase(), ":", receiptData.cardIssuer ?: text.unknown.uppercase())
        writeLine(text.accountNum.uppercase(), ":", receiptData.maskedCardNumber)
        writeLine(text.expDate.uppercase(), ":", receiptData.expirationDate)
        val availableBalance = receiptData.accountBalance
        // A non-empty accountBalance always wins. Otherwise, transactions without override data
        // print "N/A", and declined gift cards print the formatted zero from the override.
        when {
            !availableBalance.isNullOrEmpty() -> {
                writeLine(text.availableBalance.uppercase(), ":", printAmount(receiptData.accountBalance!!))
            }
            declinedTransactionOverrideData == null -> {
                writeLine(text.availableBalance.uppercase(), ":", AUTH_CODE_PLACEHOLDER)
            }
            else -> {
                writeLine(text.availableBalance.uppercase(), ":", declinedTransactionOverrideData.accountBalance)
            }
        }
        writeLine(text.cardEntry.uppercase(), ":", getEntryMode().uppercase())
        // An empty approval code prints as "N/A".
        writeLine(text.authCode.uppercase(), ":", receiptData.approvalCode.ifEmpty { AUTH_CODE_PLACEHOLDER })

        // The declined total was formatted at construction from the same transactionTotal, so both
        // branches print the same value.
        if (declinedTransactionOverrideData == null) {
            writeLine(text.total.uppercase(), ":", printAmount(receiptData.transactionTotal))
        } else {
            writeLine(text.total.uppercase(), ":", declinedTransactionOverrideData.totalAmount)
        }

        writeBlankLine()
    }

    /**
     * Creates a new SimpleDateFormat on each call. The date prints day before month, and the time
     * uses a 24-hour clock with seconds.
     */
    private fun formatDate(date: Date) = SimpleDateFormat("dd/MM/yyyy", receiptData.receiptLocale).format(date)
    private fun formatTime(date: Date) = SimpleDateFormat("HH:mm:ss", receiptData.receiptLocale).format(date)

    /**
     * For gift cards, a matching credit type (issue, reload or activate) is checked first, then a
     * matching auth type (cashout, inquiry or deactivate). A gift card AUTH that matches neither
     * reads as purchase rather than authorization. Anything else falls to the general mapping,
     * where unlisted types give an empty string.
     */
    private fun getTransactionTypeString(): String {
        if (receiptData.isGiftCard) {
            when (receiptData.giftCardCreditTransType) {
                CreditServiceTransType.ISSUE -> return text.issue
                CreditServiceTransType.RELOAD -> return text.reload
                CreditServiceTransType.ACTIVATE -> return text.activate
                else -> {}
            }
            when (receiptData.giftCardAuthTransType) {
                AuthServiceTransType.CASHOUT -> return text.cashout
                AuthServiceTransType.INQUIRY -> return text.inquiry
                AuthServiceTransType.DEACTIVATE -> return text.deactivate
                else -> {}
            }
            if (receiptData.transactionType === TransactionType.AUTH) {
                return text.purchase
            }
        }
        return when (receiptData.transactionType) {
            TransactionType.SALE -> text.purchase
            TransactionType.AUTH -> text.authorization
            TransactionType.REFUND -> text.`return`
            else -> ""
        }
    }

    /**
     * Swiped entries carry a fallback tag; a technical fallback prints the fallback text, then "-T
     * ", then the swiped text. Unlisted entry modes print the enum name, and a null mode prints an
     * empty string.
     */
    private fun getEntryMode(): String = when (receiptData.freewayCardEntry) {
        PosEntryModeType.KEYED -> text.manual
        PosEntryModeType.SWIPED -> {
            when (receiptData.fallbackMode) {
                FallbackMode.BrandNotPresent -> text.fallback + "-B " + text.swiped
                FallbackMode.Technical -> text.fallback + "-T " + text.swiped
                else -> text.swiped
            }
        }
        PosEntryModeType.SCANNED -> text.scanned
        PosEntryModeType.ICC -> text.chip
        PosEntryModeType.RICC -> text.nfcChip
        PosEntryModeType.RFID -> text.rfid
        else -> receiptData.freewayCardEntry?.name ?: ""
    }

    private fun printAmount(amount: String): String = ReceiptUtil.printAmount(
        amount,
        receiptData.interacMode,
        receiptConfig.currencyCode,
        receiptData.displayCurrency,
        receiptData.decimalFormat,
        receiptConfig.useUTF8,
        logger
    )

    /**
     * The label reuses the authorization text, and the value depends only on isApproved.
     */
    private fun ReceiptFormatter.writeApprovedDeclined() {
        val label = text.authorization.uppercase()
        val approvedDeclined =
            if (receiptData.isApproved) {
                text.approved.uppercase()
            } else {
                text.declined.uppercase()
            }
        writeLine(label, ":", approvedDeclined)
    }

    /**
     * Holds preformatted strings, so the body never re-formats the amounts for a declined gift
     * card.
     */
    private class DeclinedTransactionOverrideData(
        val accountBalance: String,
        val totalAmount: String
    )

    companion object {
        private const val AUTH_CODE_PLACEHOLDER = "N/A"
    }
}
