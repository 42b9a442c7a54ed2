package com.valrefen.fcc

import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.poilib.GiftCardTransactionType
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLabelModifier
import com.valrefen.poilib.properties.PoiDeviceFeatures
import com.valrefen.poilib.properties.PoiDeviceProperties

/**
 * Generates the prompt labels of a [PoiLabelModifier] from a transaction request when it has none yet.
 */
abstract class FccLabelFormatter<T : PoiLabelModifier> {

    /**
     * Parallel with poiValues: index i of each forms one label/value pair, so there are four pairs
     * at most.
     */
    protected val poiLabels = arrayOf("TILABEL1", "TILABEL2", "TILABEL3", "TILABEL4")
    protected val poiValues = arrayOf("TIVALUE1", "TIVALUE2", "TIVALUE3", "TIVALUE4")

    /**
     * Labels are generated only when null; labels already set, even empty ones, are left as they
     * are.
     */
    fun format(properties: PoiDeviceProperties, features: PoiDeviceFeatures, req: TransactionRequest, obj: T) {
        if (obj.labels == null)
            generateLabels(properties, features, req, obj)
    }

    abstract fun generateLabels(properties: PoiDeviceProperties, features: PoiDeviceFeatures, req: TransactionRequest, obj: T)

    /**
     * Any type without a mapping yields -1.
     */
    protected fun getGiftCardPrompt(paymentOpts: PaymentOptions) =
        when (paymentOpts.giftCardTransactionType) {
            GiftCardTransactionType.ACTIVATE -> 400
            GiftCardTransactionType.DEACTIVATE -> 410
            GiftCardTransactionType.INQUIRY -> 420
            GiftCardTransactionType.CASHOUT -> 430
            else -> -1
        }
}
