package com.torlatro.sdk.feature.cardreader.payment

/**
 * The older way to choose tipping for a payment; [None] offers no tip.
 */
@Deprecated("TippingStyle is deprecated, replaced with TippingConfiguration")
enum class TippingStyle {
    None;

    /** Null means no tipping mode is offered. */
    fun toTippingConfiguration(): InternalTippingConfiguration? = when (this) {
        None -> null
    }
}
