package com.valrefen.poilib

/**
 * The end of a payment: what was paid, the host's answer, the Interac details and the card
 * holder's language.
 */
class FinalPaymentResult(
    val data: PaymentData?,
    val hostData: HostResponseData?,
    val interacData: InteracData?,
    languageCode: String?
) {
    val language: String? = languageCode
}
