/*
 * Builds the values a receipt prints from three nullable sources: the transaction request, the
 * host response and the final payment result. Nearly every property is computed once in the init
 * block and then only read. Missing data falls back to empty strings, zero amounts or fixed
 * defaults. The init block runs in a set order because the private helpers read properties
 * assigned earlier in it: for example, cvmMethod must be set before showSignatureLine.
 */
package com.valrefen.fcc

import com.valrefen.binmap.BinMap
import com.valrefen.fcc.receipt.CvmMethod
import com.valrefen.fcc.receipt.ReceiptData
import com.valrefen.fcc.receipt.ReceiptUtil
import com.valrefen.fcc.receipt.TransactionType
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CardType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.ErrorCodes
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.InteracData
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.host.AccountType

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.experimental.and

/**
 * Any of request, response and finalPaymentResult may be null. errorCode only sets isChipDecline
 * and declineReason, and defaultLanguage with forceReceiptLanguage only choose the receipt locale.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal class FccReceiptData(
    private val request: TransactionRequest?,
    private val response: TransactionResponse?,
    private val finalPaymentResult: FinalPaymentResult?,
    binmap: BinMap,
    errorCode: Int?,
    defaultLanguage: String?,
    forceReceiptLanguage: Boolean,
    override val displayCurrency: PoiCurrency,
    override val decimalFormat: PoiDecimalFormat,
    override val cardNotPresentTransaction: Boolean = false
) : ReceiptData {

    /**
     * Source for interacMode, accountType, posSequenceNum and traceNumber.
     */
    private val interacData: InteracData?
    private val maskedPan: String
    private val authStatus: AuthorizationStatus?
    override val interacMode: Boolean
    override val isGiftCard: Boolean
    override val cardIssuer: String?
    override val maskedCardNumber: String
    override val freewayCardEntry: PosEntryModeType
    override val hasChipData: Boolean
    override val tagMap: Map<Int, ChipTag>?
    override val isChipDecline: Boolean
    override val transactionType: TransactionType?
    override val network: String
    override val isApproved: Boolean
    override val transactionTotal: String
    override val transactionGratuity: String?
    override val transactionSubtotal: String?
    override val transactionCashback: String?
    override val isCallIssuer: Boolean
    override val approvalCode: String
    override val noSignatureMessage: String?
    override val fallbackMode: FallbackMode
    override val cvmMethod: CvmMethod
    override val showSignatureLine: Boolean
    override val receiptLocale: Locale
    override val transactionDate: Date
    override val cardType: String
    override val isPartialApproval: Boolean
    override val bankResponseCode: String
    override val accountType: AccountType
    override val posSequenceNum: String?
    override val traceNumber: String?
    override val terminalId: String
    override val maskedTerminalId: String
    override val accountBalance: String?
    override val giftCardCreditTransType: CreditServiceTransType?
    override val giftCardAuthTransType: AuthServiceTransType?
    override val dccData: DccSelectionData?
    override val isDccElected: Boolean
    override val receiptMessages: List<String>?

    override val expirationDate = "**/**"
    override val merchantNumber: String
    override val authCode: String?
    override val declineReason: String?
    override val invoiceNumber: String?
    override val isEbt: Boolean

    /**
     * Assignment order matters. getTransactionTotalString reads isApproved, determineCvmMethod
     * reads tagMap, and shouldShowSignature reads interacMode, isApproved, isGiftCard,
     * freewayCardEntry and cvmMethod, so each of these must be set before its helper is called.
     */
    init {
        this.interacData = finalPaymentResult?.interacData

        val entryMode = request?.pos()?.entryMode()
        // Scanned entries build the number from eight asterisks plus the last four scanned digits.
        // All other entries take the card data's masked number, or an empty string.
        this.maskedPan = if (entryMode == PosEntryModeType.SCANNED) {
            "********" + request?.getLast4OfScannedAccount()
        } else {
            finalPaymentResult?.data?.cardData?.maskedCardNumber() ?: ""
        }
        this.authStatus = finalPaymentResult?.hostResponseData?.status
        // True only when the Interac data explicitly says so. Missing data counts as false.
        this.interacMode = this.interacData?.interacMode == true
        this.isGiftCard = this.request?.card()?.cardType() == CardType.GIFT_CARD
        // Interac gives an empty issuer and a scanned gift card gives "GIFT". Otherwise the issuer
        // comes from a BIN map prefix lookup on the masked number, and it stays null when nothing
        // matches.
        this.cardIssuer = if (interacMode) {
            ""
        } else if (entryMode == PosEntryModeType.SCANNED && this.request?.card()?.cardType() == CardType.GIFT_CARD) {
            "GIFT"
        } else {
            binmap.lookupMappingByPrefix(finalPaymentResult?.data?.cardData?.maskedCardNumber())?.issuerName
        }
        // A scanned gift card keeps maskedPan as built above. Every other card goes through
        // maskString.
        this.maskedCardNumber = if (this.request?.card()?.cardType() == CardType.GIFT_CARD && this.cardIssuer == "GIFT") {
            this.maskedPan
        } else {
            maskString(this.maskedPan, '*', 0, 4)
        }
        // With no entry mode the card counts as swiped, which sends shouldShowSignature down its
        // non-chip branch.
        this.freewayCardEntry = entryMode ?: PosEntryModeType.SWIPED
        this.hasChipData = finalPaymentResult?.data?.hasChipData() == true
        this.tagMap = finalPaymentResult?.data?.tagMap
        this.isChipDecline = errorCode == ErrorCodes.CHIP_DECLINE
        this.transactionType = ReceiptUtil.getTransactionType(this.response)
        this.network = this.response?.networkData()?.network() ?: ""
        this.isApproved = this.authStatus?.isApproved() == true
        this.transactionTotal = getTransactionTotalString()
        this.transactionGratuity = getTransactionGratuityString()
        this.transactionSubtotal = getTransactionSubtotalString()
        this.transactionCashback = getTransactionCashbackString()
        this.isCallIssuer = this.authStatus?.requiresReferral() == true
        this.approvalCode = this.finalPaymentResult?.hostResponseData?.approvalCode ?: ""
        this.noSignatureMessage = this.finalPaymentResult?.hostResponseData?.message ?: ""
        // With no payment data the receipt reports no fallback.
        this.fallbackMode = this.finalPaymentResult?.data?.fallbackMode ?: FallbackMode.NoFallback
        this.cvmMethod = determineCvmMethod()
        this.showSignatureLine = shouldShowSignature()
        // Set before the date is parsed, because the date format below is built with this locale.
        this.receiptLocale = ReceiptUtil.getCardLocale(this.finalPaymentResult?.language, defaultLanguage, forceReceiptLanguage)
        val paymentDate = this.request?.pos()?.paymentDate()
        // The pattern needs milliseconds and a literal Z, and the text is read as UTC. If the text
        // does not match, parse throws ParseException, which escapes the constructor. With no
        // payment date the receipt uses the current time.
        val parsedDate = paymentDate?.let { date ->
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", this.receiptLocale)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.parse(date)
        }
        this.transactionDate = parsedDate ?: Date()
        // A gift card gives an empty string and any other card type gives its enum name. No card
        // type gives "CREDIT".
        this.cardType = this.request?.card()?.cardType()?.let {
            if (it == CardType.GIFT_CARD) "" else it.name
        } ?: "CREDIT"
        // The host sends the partial flag as text, so it is compared with the string form of YES.
        this.isPartialApproval = this.response?.authResponseData()?.partialAmount() == YesNoParam.YES.toString()
        // The capture processor code wins over the auth one, and an empty string is used when both
        // are absent.
        this.bankResponseCode = response?.captureResponseData()?.processorResponseCode()
            ?: response?.authResponseData()?.processorResponseCode()
            ?: ""
        this.accountType = this.interacData?.accountType ?: AccountType.CHECKING
        this.posSequenceNum = this.interacData?.interacSequenceNumber ?: ""
        this.traceNumber = this.interacData?.controlData?.traceNumber ?: ""
        this.terminalId = this.request?.terminalId()?.value ?: ""
        // Only this copy is masked. terminalId keeps the raw value.
        this.maskedTerminalId = this.request?.terminalId()?.value?.let { maskString(it, '*', 0, 5) } ?: ""
        // The auth balance is preferred over the credit balance.
        this.accountBalance = this.response?.authResponseData()?.accountBalance()
            ?: this.response?.creditResponseData()?.accountBalance()
            ?: ""
        this.giftCardCreditTransType = this.request?.ccCreditService()?.transType()
        this.giftCardAuthTransType = this.request?.ccAuthService()?.transType()
        this.dccData = this.finalPaymentResult?.data?.dccSelectionData
        this.isDccElected = this.dccData?.userOptedIn() == true
        this.receiptMessages = this.response?.receiptData()?.receiptMessages()?.map { msg -> msg.text() }
        // The merchant number printed is the store id, masked the same way as the terminal id.
        this.merchantNumber = this.request?.storeId()?.value?.let { maskString(it, '*', 0, 5) } ?: ""
        this.authCode = this.response?.authResponseData()?.authorizationCode()
            ?: this.response?.creditResponseData()?.authorizationCode()
            ?: ""
        // Any other code, including a null errorCode, leaves declineReason null.
        this.declineReason = when (errorCode) {
            ErrorCodes.CHIP_DECLINE -> "Chip Decline"
            ErrorCodes.BAD_CARD -> "Invalid Cardholder Data"
            3025 -> "Freeway Failure"
            else -> null
        }
        this.invoiceNumber = this.request?.invoiceHeader()?.invoiceNumber()
        // Relies on cardType holding the enum name, so these literals must match the CardType
        // constant names.
        this.isEbt = this.cardType == "EBT_FOOD" || this.cardType == "EBT_CASH"
    }

    /**
     * Returns the card data's masked number directly, without the maskString or scanned-card
     * handling used for maskedCardNumber.
     */
    override fun maskedPanWithBin() = finalPaymentResult?.data?.cardData?.maskedCardNumber()

    /**
     * Example: an approved swiped credit card with NO_CVM gives true, because only ONLINE_PIN
     * suppresses the line off chip. An approved ICC card with ONLINE_PIN gives false, because chip
     * entries need SIGNATURE. Card-not-present sales that pass the first checks always show the
     * line.
     */
    private fun shouldShowSignature(): Boolean {
        return if (
            interacMode // Debit Card
            || !isApproved // Not Approved
            || isGiftCard // Gift Card
        ) false else if(cardNotPresentTransaction) true else {
            when(freewayCardEntry) {
                PosEntryModeType.ICC, PosEntryModeType.RICC -> cvmMethod == CvmMethod.SIGNATURE
                else -> cvmMethod != CvmMethod.ONLINE_PIN
            }
        }
    }

    // EMV .. or PinPad
    private fun determineCvmMethod(): CvmMethod {
        /*
         * Consumer device CVM is flagged in the second byte of tag 0x9F6C
        */
        tagMap?.get(0x9F6C)?.let { tag ->
            if (tag.getValue()!![1] and ReceiptUtil.CDCVM_9F6C == ReceiptUtil.CDCVM_9F6C) {
                return CvmMethod.CDCVM
            }
        }
        // Same second-byte test as above, applied to tag 0xFFFF02.
        tagMap?.get(0xFFFF02)?.let { tag ->
            if (tag.getValue()!![1] and ReceiptUtil.CDCVM_9F6C == ReceiptUtil.CDCVM_9F6C) {
                return CvmMethod.CDCVM
            }
        }
        // When both are present, 0xFFFF01 is used ahead of 0x9F34.
        tagMap?.get(0xFFFF01)?.let { return ReceiptUtil.getCvmMethod(tag = it) }
        tagMap?.get(0x9F34)?.let { return ReceiptUtil.getCvmMethod(tag = it) }

        // PinPad..
        finalPaymentResult?.data?.pinData?.pinBlock()?.let { return CvmMethod.ONLINE_PIN }
        return CvmMethod.NO_CVM
    }

    /**
     * Host amount strings are returned unformatted, while local amounts go through decimalFormat.
     */
    private fun getTransactionTotalString(): String {
        val finalAmount: String =
            if (this.isApproved) {
                // With auth data present, the capture amount is preferred over the auth amount. If
                // both are null, the chain goes on to the credit amount and then the payment's
                // transaction amount.
                this.response?.authResponseData()?.let { ad ->
                    this.response?.captureResponseData()?.amount() ?: ad.amount()
                } ?: this.response?.creditResponseData()?.amount() ?: this.decimalFormat.format(this.finalPaymentResult?.data?.transactionAmount?.toDouble() ?: 0.0)
            } else {
                // A declined sale shows the requested charge, for example 12.50 formatted by
                // decimalFormat. With no totals it shows 0.0 formatted.
                this.decimalFormat.format(this.request?.purchaseTotals()?.chargeAmount()?.toDouble() ?: 0.0)
            }
        return finalAmount
    }

    /**
     * Returns null when there is no tip, so the receipt can leave the line out.
     */
    private fun getTransactionGratuityString(): String? {
        val tipAmt = this.request?.purchaseTotals()?.tipAmount
        if (tipAmt != null) {
            return this.decimalFormat.format(tipAmt.toDouble())
        }
        return null
    }

    // All we can do is amt totals minus cash back and tip...
    private fun getTransactionSubtotalString(): String? {
        // Example: a charge of 25.00 with a 3.00 tip and 2.00 cash back gives 20.00. A missing tip
        // or cash back counts as zero, but a missing charge returns null.
        val pt = this.request?.purchaseTotals() ?: return null
        val chargeAmount = pt.chargeAmount ?: return null
        val tipAmount: BigDecimal = pt.tipAmount ?: BigDecimal.ZERO
        val cashBackAmount: BigDecimal = pt.cashBackAmount ?: BigDecimal.ZERO
        val subtotal = chargeAmount.subtract(tipAmount).subtract(cashBackAmount)
        return this.decimalFormat.format(subtotal.toDouble())
    }

    private fun getTransactionCashbackString(): String? {
        // Zero or negative cash back returns null, the same as a missing amount.
        val cashBackAmt = this.request?.purchaseTotals()?.cashBackAmount?.takeIf { incomingValue ->
            incomingValue > BigDecimal.ZERO
        } ?: return null
        return this.decimalFormat.format(cashBackAmt.toDouble())
    }
}
