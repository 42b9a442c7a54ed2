/*
 * Exposes, as read-only properties, everything about one transaction that a receipt may print.
 * This covers card entry and chip results, host response codes, masked card and terminal
 * identifiers, amounts, DCC, EBT and gift-card details, and locale. Monetary amounts are already
 * strings, with displayCurrency and decimalFormat alongside. Nullable members mark values that a
 * transaction may lack.
 */
package com.valrefen.fcc.receipt

import com.valrefen.network.freeway.models.AuthServiceTransType
import com.valrefen.network.freeway.models.CreditServiceTransType
import com.valrefen.network.freeway.models.PosEntryModeType
import com.valrefen.poilib.FallbackMode
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.dcc.DccSelectionData
import com.valrefen.poilib.host.AccountType
import java.util.Date
import java.util.Locale

interface ReceiptData {
    val freewayCardEntry: PosEntryModeType
    val hasChipData: Boolean
    /**
     * Chip tag objects keyed by integer tag number. Null when no chip map exists, which is
     * separate from the hasChipData flag.
     */
    val tagMap: Map<Int, ChipTag>?
    val cvmMethod: CvmMethod
    val fallbackMode: FallbackMode
    val isPartialApproval: Boolean
    val interacMode: Boolean
    val isChipDecline: Boolean

    /**
     * Nullable, so receipt code must handle an unknown transaction type.
     */
    val transactionType: TransactionType?
    val accountType: AccountType
    val declineReason: String?
    val bankResponseCode: String
    val approvalCode: String
    val transactionDate: Date
    val terminalId: String
    val maskedTerminalId: String
    val maskedCardNumber: String
    val expirationDate: String
    val cardType: String
    val cardIssuer: String?
    val isCallIssuer: Boolean
    val network: String
    val isApproved: Boolean
    /**
     * Null means no reason text is supplied for a missing signature.
     */
    val noSignatureMessage: String?
    val transactionGratuity: String?
    val transactionSubtotal: String?
    val transactionCashback: String?
    val transactionTotal: String
    val traceNumber: String?
    val posSequenceNum: String?
    val isDccElected: Boolean
    /**
     * Nullable even when isDccElected is true, so readers must check both.
     */
    val dccData: DccSelectionData?
    val isEbt: Boolean
    val isGiftCard: Boolean
    val accountBalance: String?
    val giftCardAuthTransType: AuthServiceTransType?
    val giftCardCreditTransType: CreditServiceTransType?
    val merchantNumber: String
    val authCode: String?
    val invoiceNumber: String?
    val displayCurrency: PoiCurrency
    val decimalFormat: PoiDecimalFormat
    /**
     * Optional extra lines; null and an empty list both mean none.
     */
    val receiptMessages: List<String>?
    val cardNotPresentTransaction: Boolean
    val showSignatureLine: Boolean
    val receiptLocale: Locale

    /**
     * Returns a masked card number built together with the BIN, or null when none can be given.
     */
    fun maskedPanWithBin(): String?
}
