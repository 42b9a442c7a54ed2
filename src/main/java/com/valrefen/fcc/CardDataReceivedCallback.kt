package com.valrefen.fcc

import com.valrefen.poilib.BasicCardData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentOptions

/**
 * Sees the card once it is read and may change the payment (e.g. its amount) before it goes on;
 * null leaves it as it is.
 */
interface CardDataReceivedCallback {
    fun getModifiedPaymentData(paymentOptions: PaymentOptions, basicCardData: BasicCardData): ModifiedPaymentData?
}
