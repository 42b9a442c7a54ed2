package com.valrefen.poilib

/**
 * The end of a payment: what was paid, the host's answer and the Interac details.
 */
data class FinalPaymentResult(
    val data: PaymentData?,
    val hostData: HostResponseData?,
    val interacData: InteracData?,
    val languageCode: String?
)
