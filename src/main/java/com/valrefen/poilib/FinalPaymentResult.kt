package com.valrefen.poilib

/**
 * The end of a payment: what was paid, the host's answer, the Interac details and the card
 * holder's language.
 */
class FinalPaymentResult(
    val data: PaymentData?,
    hostData: HostResponseData?,
    val interacData: InteracData?,
    languageCode: String?
) {
    val hostResponseData: HostResponseData? = hostData
    val language: String? = languageCode
}
