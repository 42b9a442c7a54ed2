/*
 * Lists tipping screen tags as singletons, each with a distinct hexCode: Unknown is 0xff, and
 * PredefinedOptions, CustomAmount, TotalAmount and RequestTipping take 0x00 through 0x03 in
 * declaration order.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagScreen(val hexCode: Int) : TippingEventTag {

    object Unknown : TippingEventTagScreen(0xff) {
        override fun toString() = "Unknown"
    }

    object PredefinedOptions : TippingEventTagScreen(0x00) {
        override fun toString() = "PredefinedOptions"
    }

    object CustomAmount : TippingEventTagScreen(0x01) {
        override fun toString() = "CustomAmount"
    }

    object TotalAmount : TippingEventTagScreen(0x02) {
        override fun toString() = "TotalAmount"
    }

    object RequestTipping : TippingEventTagScreen(0x03) {
        override fun toString() = "RequestTipping"
    }
}
