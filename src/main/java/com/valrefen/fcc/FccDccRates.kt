package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.network.freeway.models.YesNoParam
import com.valrefen.poilib.dcc.DccRatesData
import com.valrefen.poilib.dcc.DccRatesPromptData
import java.math.BigDecimal

/**
 * The DCC rates Freeway offered in a rate lookup's reply, for the device's DCC prompt. Without a
 * reply DCC is not supported.
 */
internal class FccDccRates(response: TransactionResponse?, private val promptData: DccRatesPromptData?) : DccRatesData {
    private val reply = response?.dccRateResponseData()

    override fun isSupported(): Boolean = reply?.supported() == YesNoParam.YES

    override fun getRate(): BigDecimal? = reply?.rate()

    override fun getMargin(): String? = reply?.margin()

    override fun getForeignAmount(): BigDecimal? = reply?.foreignAmount()

    override fun getForeignCurrency(): String? = reply?.foreignCurrency()

    override fun getForeignCurrencyAlpha(): String? = reply?.foreignCurrencyAlpha()

    override fun getPromptData(): DccRatesPromptData? = promptData

    override fun getHostData(): String? = reply?.hostData()
}
