package com.valrefen.castles.libraries

import CTOS.emv.EMVOnlinePinData

/**
 * The PIN entry screen the kernels ask for a PIN through.
 */
interface PinUi {
    /** Shows the virtual PIN pad; its buttons' places (left, top, right, bottom, key), or null without an activity. */
    fun showVirtualPin(): Array<IntArray>?

    /** Takes an online PIN and puts the PIN block into [onlinePinData]. */
    fun getPin(onlinePinData: EMVOnlinePinData)

    /** Closes the PIN entry screen. */
    fun getPinComplete()
}
