/*
 * Holds the receipt settings read from and written to XML by the Simple XML framework. Each
 * property carries the same element name on its getter and setter, so one name serves both
 * directions. Properties marked required = false keep the Kotlin default below when their element
 * is absent. The others (receiptFormat, printSignatureLine, width, marginRight, marginLeft) must
 * be present, or deserialization fails.
 */
package com.valrefen.fcc.receipt

import org.simpleframework.xml.Element

class ReceiptConfig {
    /**
     * Parsed case-insensitively by ReceiptFormat's converter, so "us" and "US" both give US.
     */
    @get:Element(name = "receiptFormat")
    @set:Element(name = "receiptFormat")
    var receiptFormat: ReceiptFormat = ReceiptFormat.US

    @get:Element(name = "defaultLanguage", required = false)
    @set:Element(name = "defaultLanguage", required = false)
    var defaultLanguage: String = "en"

    @get:Element(name = "printSignatureLine")
    @set:Element(name = "printSignatureLine")
    var printSignatureLine: Boolean = true

    /**
     * Header, footer and signatureDisclaimer default to empty strings, not null.
     */
    @get:Element(name = "header", required = false)
    @set:Element(name = "header", required = false)
    var header: String = ""

    @get:Element(name = "footer", required = false)
    @set:Element(name = "footer", required = false)
    var footer: String = ""

    @get:Element(name = "signatureDisclaimer", required = false)
    @set:Element(name = "signatureDisclaimer", required = false)
    var signatureDisclaimer: String = ""

    @Suppress("DEPRECATION")
    @get:Element(name = "currencyCode", required = false)
    @set:Element(name = "currencyCode", required = false)
    @Deprecated(level = DeprecationLevel.WARNING,
            message = "Moving to FccGeneralConfig.displayCurrency to use throughout the FCC.")
    var currencyCode: String = ""

    /**
     * Width and margins are character counts. ReceiptFormatter takes the same three values and
     * subtracts both margins from the width, so the defaults give a 40-column text area.
     */
    @get:Element(name = "width")
    @set:Element(name = "width")
    var width = 40

    @get:Element(name = "marginRight")
    @set:Element(name = "marginRight")
    var marginRight = 0

    @get:Element(name = "marginLeft")
    @set:Element(name = "marginLeft")
    var marginLeft = 0

    @get:Element(name = "enableCardNotPresentReceiptText", required = false)
    @set:Element(name = "enableCardNotPresentReceiptText", required = false)
    var enableCardNotPresentReceiptText = false

    /**
     * The DCC disclaimer defaults are literal text. "\n\n" separates paragraphs, and bracketed
     * tokens such as [margin] and [ForeignCurrency] stay in the string as written unless other
     * code replaces them.
     */
    @get:Element(name = "dccMCDisclaimer", required = false)
    @set:Element(name = "dccMCDisclaimer", required = false)
    var dccMCDisclaimer = "Please debit my account for the total amount of this transaction in the " +
            "Transaction Currency shown above. I acknowledge I have a choice to pay in US Dollars and my currency choice is final. " +
            "I have chosen not to use the Mastercard Currency Conversion process and agree that I will have no recourse " +
            "against Mastercard concerning the currency conversion or its disclosure.\n" +
            "\n" +
            "The exchange rate used for this transaction is a wholesale interbank exchange rate plus an international transaction selection fee."

    @get:Element(name = "dccVSDisclaimer", required = false)
    @set:Element(name = "dccVSDisclaimer", required = false)
    var dccVSDisclaimer = "I have been offered a choice of currencies and agree to pay in the Transaction Currency above." +
            "\n\nCurrency Conversion is provided by the merchant."

    @get:Element(name = "dccPreAuthDisclaimer", required = false)
    @set:Element(name = "dccPreAuthDisclaimer", required = false)
    var dccPreAuthDisclaimer = "In the event that I am not present at checkout, I accept that any final amount owed will be settled in the same currency and that the currency conversion " +
            "will be performed using the rate in force on that date without further consultation with myself. Exchange Rate Mark-Up [margin]%"

    @get:Element(name = "dccDefaultDisclaimer", required = false)
    @set:Element(name = "dccDefaultDisclaimer", required = false)
    var dccDefaultDisclaimer = "I accept that I have been offered a choice of currencies for payment. " +
            "I accept the Conversion Rate and final amount and that the final selected transaction currency is" +
            " [ForeignCurrency]. I also accept that my choice of currency is final. Exchange Rate Mark-Up [margin]%."

    @get:Element(name = "enableForceReceiptLanguage", required = false)
    @set:Element(name = "enableForceReceiptLanguage", required = false)
    var enableForceReceiptLanguage: Boolean = false

    @get:Element(name = "enablePrintInvoiceNumber", required = false)
    @set:Element(name = "enablePrintInvoiceNumber", required = false)
    var enablePrintInvoiceNumber: Boolean = false

    /**
     * Defaults to true when the element is missing.
     */
    @get:Element(name = "useUTF8", required = false)
    @set:Element(name = "useUTF8", required = false)
    var useUTF8: Boolean = true
}
