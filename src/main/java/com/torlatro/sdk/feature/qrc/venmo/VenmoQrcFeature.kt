package com.torlatro.sdk.feature.qrc.venmo

/**
 * QR code payments to Venmo; its actions ([VenmoQrcAction]) carry [Configuration.ID].
 */
internal interface VenmoQrcFeature {

    object Configuration {
        const val ID: String = "VenmoQrcPayments"
    }
}
