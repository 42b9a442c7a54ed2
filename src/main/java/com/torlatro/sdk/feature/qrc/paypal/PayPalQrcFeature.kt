package com.torlatro.sdk.feature.qrc.paypal

/**
 * QR code payments to PayPal; its actions ([PayPalQrcAction]) carry [Configuration.ID].
 */
public interface PayPalQrcFeature {

    public object Configuration {
        public const val ID: String = "PayPalQrcPayments"
    }
}
