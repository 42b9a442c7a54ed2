/*
 * Bundles the callbacks a caller hands to FCC operations: one required response callback plus
 * optional reversal, card-data, AID-selection and request-modified hooks. Two getters swap in
 * shared companion defaults when the optional reversal or card-data callback is null.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.callbacks.DefaultFreewayErrorCallbacks
import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks
import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.aidselection.AidSelectionCallback

class FccCallbacks @JvmOverloads constructor(
    val responseCallback: FccResponseCallback,
    val reversalCallbacks: FreewayErrorCallbacks? = null,
    val cardDataReceivedCallback: CardDataReceivedCallback? = null,
    val aidSelectionCallback: AidSelectionCallback? = null,
    val requestModifiedCallback: RequestModifiedCallback? = null
) {
    /**
     * Returns the caller's reversal callbacks, or one shared DefaultFreewayErrorCallbacks instance
     * when none was given.
     */
    val reversalCallbackOrDefault: FreewayErrorCallbacks
        get() = reversalCallbacks ?: DEFAULT_REVERSAL_CALLBACK

    val cardDataReceivedCallbackOrDefault: CardDataReceivedCallback
        get() = cardDataReceivedCallback ?: DEFAULT_CARD_DATA_CALLBACK

    companion object {
        private val DEFAULT_REVERSAL_CALLBACK = DefaultFreewayErrorCallbacks()
        /**
         * The default card-data callback returns null for every card and payment option.
         */
        private val DEFAULT_CARD_DATA_CALLBACK = object : CardDataReceivedCallback {
            override fun getModifiedPaymentData(
                paymentOptions: PaymentOptions,
                basicCardData: BasicCardData
            ): ModifiedPaymentData? {
                return null
            }
        }
    }
}
