/*
 * Loads localized receipt labels from the ReceiptText resource bundle once, when an instance is
 * built for a locale, and exposes each label as a read-only String property. The constructor runs
 * top to bottom. The bundle is fetched first, and then every property initializer reads one key
 * from it. The values never change afterward, so a label in another locale needs a new instance.
 */
package com.valrefen.fcc.receipt

import com.valrefen.fcc.receipt.encoding.UTF8Control
import java.util.Locale
import java.util.ResourceBundle

/**
 * The locale given here is used only for the single bundle lookup below and is not kept as a
 * property.
 */
class ReceiptText(locale: Locale) {

    /**
     * This is declared before the labels because Kotlin runs property initializers in declaration
     * order, and moving it below them would leave it unset when they read it. The UTF8Control
     * instance is passed as the ResourceBundle.Control that governs how the bundle is located and
     * loaded.
     */
    private val res = ResourceBundle.getBundle("ReceiptText", locale, UTF8Control())

    /**
     * getString throws MissingResourceException when a key is absent from the bundle and its
     * parents, so a translation that lacks any one of these keys makes construction fail for that
     * locale.
     */
    val accountType: String = res.getString("Account_Type")
    val accountNum: String = res.getString("Acct_Num")
    val appLabel: String = res.getString("App_Label")
    val approved: String = res.getString("Approved")
    val approvedAmount: String = res.getString("Approved_Amount")
    val approvedThankYou: String = res.getString("Approved_Thank_You")
    val authCode: String = res.getString("Auth_Code")
    val author: String = res.getString("Author")
    val authorization: String = res.getString("Authorization")
    val availableBalance: String = res.getString("Available_Balance")
    val card: String = res.getString("Card")
    val cardAcceptor: String = res.getString("Card_Acceptor")
    val cardAcceptorNumber: String = res.getString("Card_Acceptor_Number")
    val cardEntry: String = res.getString("Card_Entry")
    val cardNumber: String = res.getString("Card_Number")
    val cardType: String = res.getString("Card_Type")
    val cashBack: String = res.getString("Cashback")
    val chargeAmt: String = res.getString("Charge_Amt")
    val checkNo: String = res.getString("Check_No")
    /**
     * Checking and Chequing are separate keys, each read on its own, so a bundle must supply both.
     */
    val checking: String = res.getString("Checking")
    val chequing: String = res.getString("Chequing")
    val chip: String = res.getString("Chip")
    val chkEmpl: String = res.getString("Chk_Empl")
    val contactless: String = res.getString("Contactless")
    val customerCopy: String = res.getString("Customer_Copy")
    val date: String = res.getString("Date")
    val declined: String = res.getString("Declined")
    val duplicate: String = res.getString("Duplicate")
    val emvOfflineData: String = res.getString("EMV_Offline_Data")
    val entryMethod: String = res.getString("Entry_Method")
    val entryMode: String = res.getString("Entry_Mode")
    val exchangeRate: String = res.getString("Exchange_Rate")
    /**
     * Exp_Date and Expiry_Date are likewise distinct keys, as are Resp_Code and Response_Code and
     * Entry_Method and Entry_Mode.
     */
    val expDate: String = res.getString("Exp_Date")
    val expiryDate: String = res.getString("Expiry_Date")
    val fallback: String = res.getString("Fallback")
    val gratuity: String = res.getString("Gratuity")
    val issuer: String = res.getString("Issuer")
    val invoiceNo: String = res.getString("Invoice_No")
    val manual: String = res.getString("Manual")
    val scanned: String = res.getString("Scanned")
    val merchant: String = res.getString("Merchant")
    val merchantCopy: String = res.getString("Merchant_Copy")
    val merchantId: String = res.getString("Merchant_ID")
    val mode: String = res.getString("Mode")
    val networkLabel: String = res.getString("Network_Label")
    val nfcChip: String = res.getString("Nfc_Chip")
    val noSigRequired: String = res.getString("No_Signature_Required")
    val partial: String = res.getString("Partial")
    val pinVerified: String = res.getString("Pin_Verified")
    val deviceVerified: String = res.getString("Verified_By_Device")
    val purchase: String = res.getString("Purchase")
    /**
     * Keys are case-sensitive. This one is looked up as Rate_includes with a lowercase i, and the
     * bundle entry must match exactly.
     */
    val rateIncludes: String = res.getString("Rate_includes")
    val respCode: String = res.getString("Resp_Code")
    val responseCode: String = res.getString("Response_Code")
    /**
     * Backticks let the Kotlin keyword return serve as the property name. Kotlin callers write it
     * with backticks too, while Java callers see a getReturn getter.
     */
    val `return`: String = res.getString("Return")
    val rfid: String = res.getString("Rfid")
    val savings: String = res.getString("Savings")
    val schemeName: String = res.getString("Scheme_Name")
    val sequenceNum: String = res.getString("Sequence_Number")
    val server: String = res.getString("Server")
    val signature: String = res.getString("Signature")
    val subtotal: String = res.getString("Subtotal")
    val swiped: String = res.getString("Swiped")
    val tableNo: String = res.getString("Table_No")
    val tacDefault: String = res.getString("TAC_Default")
    val tacDenial: String = res.getString("TAC_Denial")
    val tacOnline: String = res.getString("TAC_Online")
    val tag: String = res.getString("Tag")
    val terminalFee: String = res.getString("Terminal_Fee")
    val terminalId: String = res.getString("Terminal_ID")
    val time: String = res.getString("Time")
    val tip: String = res.getString("Tip")
    val total: String = res.getString("Total")
    val totalDue: String = res.getString("Total_Due")
    val traceNum: String = res.getString("Trace_Number")
    val transDate: String = res.getString("Trans_Date")
    val transTime: String = res.getString("Trans_Time")
    val transType: String = res.getString("Trans_Type")
    val transNotCompleted: String = res.getString("Transact_Not_Completed")
    val transactionCurrency: String = res.getString("Transaction_Currency")
    val unknown: String = res.getString("Unknown")
    /**
     * These labels, down to the end of the class, are read the same way as the ones above, so each
     * one is also required at construction.
     */
    val issue: String = res.getString("Issue")
    val reload: String = res.getString("Reload")
    val activate: String = res.getString("Activate")
    val cashout: String = res.getString("Cashout")
    val inquiry: String = res.getString("Inquiry")
    val deactivate: String = res.getString("Deactivate")
}
