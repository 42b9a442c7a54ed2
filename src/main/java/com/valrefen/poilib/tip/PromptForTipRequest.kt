package com.valrefen.poilib.tip

import com.valrefen.poilib.PoiLabelCollection
import com.valrefen.poilib.PoiLabelModifier
import com.valrefen.poilib.currency.PoiCurrency
import com.valrefen.poilib.currency.PoiDecimalFormat
import java.math.BigDecimal

/**
 * Asks the card holder for a tip: three preset percentages or an own amount, on the amount due.
 */
class PromptForTipRequest(
    amountOne: Int,
    amountTwo: Int,
    amountThree: Int,
    amountDueMinor: BigDecimal,
    currency: PoiCurrency?,
    val decimalFormat: PoiDecimalFormat
) : PoiLabelModifier {
    val tip1: Int = amountOne
    val tip2: Int = amountTwo
    val tip3: Int = amountThree
    val baseAmount: BigDecimal = amountDueMinor
    val displayCurrency: PoiCurrency? = currency
    private var labelCollection: PoiLabelCollection? = null

    override fun getLabels(): PoiLabelCollection? = labelCollection

    override fun setLabels(labels: PoiLabelCollection?) {
        labelCollection = labels
    }
}
