/*
 * Lists tipping style tags as singletons: Unknown is 0xff, and Total, Extra and Percent are 0x00,
 * 0x01 and 0x02, the same values as the GratuityRequestType HEX_CODE constants.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagStyle(val hexCode: Int) : TippingEventTag {

    object Unknown : TippingEventTagStyle(0xff) {
        override fun toString() = "Unknown"
    }

    object Total : TippingEventTagStyle(0x00) {
        override fun toString() = "Total"
    }

    object Extra : TippingEventTagStyle(0x01) {
        override fun toString() = "Extra"
    }

    object Percent : TippingEventTagStyle(0x02) {
        override fun toString() = "Percent"
    }
}
