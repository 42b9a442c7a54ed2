/*
 * Holds general settings that the Simple XML framework reads and writes through accessors. Each
 * property has an @Element annotation on both its getter and its setter under one element name,
 * because Simple needs that pairing to map a property through its accessors. Elements marked
 * required = false may be missing from the document, and the property then keeps the default shown
 * here. Tip and cashback options are delegated to restrictRange, and the companion object lists
 * the string modes for the DCC prompt logic.
 */
package com.valrefen.fcc

import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import com.valrefen.poilib.currency.SupportedCurrency
import com.valrefen.poilib.currency.SupportedDecimalFormat
import org.simpleframework.xml.Element

class FccGeneralConfig {

    /**
     * Null by default, and nothing in this class supplies a URL when the element is absent.
     */
    @get:Element(name = "binMapUrl", required = false)
    @set:Element(name = "binMapUrl", required = false)
    var binMapUrl: String? = null

    @get:Element(name = "dccBinRangeUrl", required = false)
    @set:Element(name = "dccBinRangeUrl", required = false)
    var dccBinRangeUrl: String? = null

    /**
     * This element and the three tip options lack required = false, so Simple treats them as
     * required and reading XML without them fails.
     */
    @get:Element(name = "tipEnabled")
    @set:Element(name = "tipEnabled")
    var tipEnabled = false

    //In Percentage.
    @get:Element(name = "tipOption1")
    @set:Element(name = "tipOption1")
    var tipOption1 by restrictRange(15, 0..100)

    //In Percentage.
    @get:Element(name = "tipOption2")
    @set:Element(name = "tipOption2")
    var tipOption2 by restrictRange(18, 0..100)

    //In Percentage.
    @get:Element(name = "tipOption3")
    @set:Element(name = "tipOption3")
    var tipOption3 by restrictRange(20, 0..100)

    @get:Element(name = "sendCardholderName", required = false)
    @set:Element(name = "sendCardholderName", required = false)
    var sendCardholderName = false

    /**
     * Stored separately from dccLocalCurrencyCode, so changing one does not update the other and
     * both must describe the same currency.
     */
    @get:Element(name = "dccLocalCurrency", required = false)
    @set:Element(name = "dccLocalCurrency", required = false)
    var dccLocalCurrency = "USD"

    @get:Element(name = "dccLocalCurrencyCode", required = false)
    @set:Element(name = "dccLocalCurrencyCode", required = false)
    var dccLocalCurrencyCode = 840

    @get:Element(name = "dccParagraph1", required = false)
    @set:Element(name = "dccParagraph1", required = false)
    var dccParagraph1 = "My charges will be converted using the exchange rate at the end of the hotel stay without further consultation."

    /**
     * The [clientName] token stays literally in the default text, and nothing in this class
     * replaces it.
     */
    @get:Element(name = "dccParagraph2", required = false)
    @set:Element(name = "dccParagraph2", required = false)
    var dccParagraph2 = "Currency conversion is provided by [clientName]."

    /**
     * Any string is accepted and stored as given, whether or not it appears in
     * DCC_PROMPT_LOGIC_MODES.
     */
    @get:Element(name = "dccPromptLogic", required = false)
    @set:Element(name = "dccPromptLogic", required = false)
    var dccPromptLogic: String = DCC_BIN_INCLUSIVE_PROMPT_LOGIC

    @get:Element(name = "deviceManagementUrl", required = false)
    @set:Element(name = "deviceManagementUrl", required = false)
    var deviceManagementUrl: String? = null

    @get:Element(name = "deviceManagementActivationKey", required = false)
    @set:Element(name = "deviceManagementActivationKey", required = false)
    var deviceManagementActivationKey: String? = null

    @get:Element(name = "offlineApprovalRule", required = false)
    @set:Element(name = "offlineApprovalRule", required = false)
    var offlineApprovalRule = OfflineApprovalRule.NONE

    @get:Element(name = "shouldUseFollowUpService", required = false)
    @set:Element(name = "shouldUseFollowUpService", required = false)
    var shouldUseFollowUpService = false

    /**
     * This class never compares the cashback options with this limit; the defaults 1000, 2000 and
     * 3000 all fall below 5000.
     */
    @get:Element(name = "maxCashbackAllowed", required = false)
    @set:Element(name = "maxCashbackAllowed", required = false)
    var maxCashbackAllowed = 5000

    @get:Element(name = "cashbackEnabled", required = false)
    @set:Element(name = "cashbackEnabled", required = false)
    var cashbackEnabled = false

    /**
     * The range 0..Int.MAX_VALUE passed to restrictRange covers exactly the non-negative Int
     * values.
     */
    @get:Element(name = "cashbackOption1", required = false)
    @set:Element(name = "cashbackOption1", required = false)
    var cashbackOption1 by restrictRange(1000, 0..Int.MAX_VALUE)

    @get:Element(name = "cashbackOption2", required = false)
    @set:Element(name = "cashbackOption2", required = false)
    var cashbackOption2 by restrictRange(2000, 0..Int.MAX_VALUE)

    @get:Element(name = "cashbackOption3", required = false)
    @set:Element(name = "cashbackOption3", required = false)
    var cashbackOption3 by restrictRange(3000, 0..Int.MAX_VALUE)

    @get:Element(name = "displayCurrency", required = false)
    @set:Element(name = "displayCurrency", required = false)
    var displayCurrency: PoiCurrency = SupportedCurrency.USD

    @get:Element(name = "decimalFormat", required = false)
    @set:Element(name = "decimalFormat", required = false)
    var decimalFormat: PoiDecimalFormat = SupportedDecimalFormat.PERIOD

    @get:Element(name = "dccContactlessOnlyAllowedWhenCvmRequired", required = false)
    @set:Element(name = "dccContactlessOnlyAllowedWhenCvmRequired", required = false)
    var dccContactlessOnlyAllowedWhenCvmRequired = true

    @get:Element(name = "dccAllowRefunds", required = false)
    @set:Element(name = "dccAllowRefunds", required = false)
    var dccAllowRefunds = false

    companion object {
        const val DCC_BIN_INCLUSIVE_PROMPT_LOGIC = "BinInclude"
        const val DCC_BIN_EXCLUSIVE_PROMPT_LOGIC = "BinExclude"
        const val DCC_ENTRY_MODE_PROMPT_LOGIC = "EntryMode"
        /**
         * Lists the three prompt logic strings, with exclusive mode first, while dccPromptLogic
         * defaults to the inclusive mode.
         */
        val DCC_PROMPT_LOGIC_MODES = listOf(DCC_BIN_EXCLUSIVE_PROMPT_LOGIC, DCC_BIN_INCLUSIVE_PROMPT_LOGIC, DCC_ENTRY_MODE_PROMPT_LOGIC)
    }
}
