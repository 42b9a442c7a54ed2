/*
 * Flags for which card readers are on; both ALL and SWIPE leave contactlessReadCount at 0.
 */
package com.valrefen.castles

data class EnabledReaders(
    val contact: Boolean,
    val contactless: Boolean,
    val magstripe: Boolean,
    val contactlessReadCount: Int = 0
) {
    companion object {
        val ALL = EnabledReaders(true,true,true)
        val SWIPE = EnabledReaders(false,false,true)
    }
}
