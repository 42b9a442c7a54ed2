/*
 * Lists the method tags a tipping event can carry as singletons with distinct hexCode values: 0xff
 * for Unknown, and 0x00 through 0x03 for OnReaderButton, PositiveButton, NegativeButton and
 * Timeout, in that order.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagMethod(val hexCode: Int) : TippingEventTag {

    object Unknown : TippingEventTagMethod(0xff) {
        override fun toString() = "Unknown"
    }

    object OnReaderButton : TippingEventTagMethod(0x00) {
        override fun toString() = "OnReaderButton"
    }

    object PositiveButton : TippingEventTagMethod(0x01) {
        override fun toString() = "PositiveButton"
    }

    object NegativeButton : TippingEventTagMethod(0x02) {
        override fun toString() = "NegativeButton"
    }

    object Timeout : TippingEventTagMethod(0x03) {
        override fun toString() = "Timeout"
    }
}
