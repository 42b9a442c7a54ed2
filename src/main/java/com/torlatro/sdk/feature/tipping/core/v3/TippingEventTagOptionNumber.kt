/*
 * Lists tipping option-number tags as singletons; NotSelect uses 0xff, and each OptionN has
 * hexCode N minus one, so Option1 is 0x00 and Option3 is 0x02.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagOptionNumber(val hexCode: Int) : TippingEventTag {

    object NotSelect : TippingEventTagOptionNumber(0xff) {
        override fun toString() = "NotSelect"
    }

    object Option1 : TippingEventTagOptionNumber(0x00) {
        override fun toString() = "Option1"
    }

    object Option2 : TippingEventTagOptionNumber(0x01) {
        override fun toString() = "Option2"
    }

    object Option3 : TippingEventTagOptionNumber(0x02) {
        override fun toString() = "Option3"
    }
}
