/*
 * Lists tipping error tags as singletons, each with a numeric hexCode: 0xff for Unknown, 0x01 for
 * TooLow and 0x00 for TooHigh.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagError(val hexCode: Int) : TippingEventTag {

    object Unknown : TippingEventTagError(0xff) {
        override fun toString() = "Unknown"
    }

    object TooLow : TippingEventTagError(0x01) {
        override fun toString() = "TooLow"
    }

    object TooHigh : TippingEventTagError(0x00) {
        override fun toString() = "TooHigh"
    }
}
