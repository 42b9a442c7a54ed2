/*
 * Builds the on-screen text for each manual entry field from digits delivered one by one through
 * the EMVManualEntryEvent callbacks. Each handler either appends the digit or clears the field on
 * backspace. It then sends the whole field string to the fragment with showEnteredText and plays a
 * key tap. The four strings keep their contents across callbacks until a backspace or a clear
 * function resets them.
 */
package com.valrefen.castles

import CTOS.emv.EMVManualEntryEvent
import com.valrefen.castles.ui.ManualEntryFragment
import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.SoundGenerator

class ManualEntryEvent(
    private val manualEntryFragment: ManualEntryFragment,
    private val logger: Logger,
    private val soundGenerator: SoundGenerator
) : EMVManualEntryEvent() {
    private var maskedPAN: String = ""
    private var maskedEXP: String = ""
    private var maskedCSC: String = ""
    /**
     * Starts with its label, so after the keys 1 and 2 the display reads "ZIP: 12";
     * clearMaskedZIPStr restores the label, not an empty string.
     */
    private var maskedZIP: String = "ZIP: "

    fun clearMaskedPANStr() {
        maskedPAN = ""
    }

    fun clearMaskedEXPStr() {
        maskedEXP = ""
    }

    fun clearMaskedCSCStr() {
        maskedCSC = ""
    }

    fun clearMaskedZIPStr() {
        maskedZIP = "ZIP: "
    }

    // A digit of 0x08 (backspace) clears the entered text
    override fun onShowPAN(digitChar: Byte) {
        logger.d("onShowPAN trigger-->")
        if (digitChar != 0x08.toByte()) {
            // The byte is decoded alone as UTF-8, so it becomes one character only when it is an
            // ASCII value.
            maskedPAN += String(byteArrayOf(digitChar), 0, 1, Charsets.UTF_8)
        } else {
            clearMaskedPANStr()
        }
        manualEntryFragment.showEnteredText(maskedPAN)
        soundGenerator.keyTap()
    }


    override fun onShowEXP(digitChar: Byte) {
        logger.d("onShowEXP trigger-->")
        if (digitChar != 0x08.toByte()) {
            maskedEXP += String(byteArrayOf(digitChar), 0, 1, Charsets.UTF_8)
            // A slash is added after the second digit, so the keys 1, 2, 2, 5 display 1, 12/,
            // 12/2, 12/25; a backspace drops the slash along with the rest.
            if (maskedEXP.length == 2)
                maskedEXP += "/"
        } else {
            clearMaskedEXPStr()
        }
        manualEntryFragment.showEnteredText(maskedEXP)
        soundGenerator.keyTap()
    }

    override fun onShowCSC(digitChar: Byte) {
        logger.d("onShowCSC trigger-->")
        if (digitChar != 0x08.toByte()) {
            maskedCSC += String(byteArrayOf(digitChar), 0, 1, Charsets.UTF_8)
        } else {
            clearMaskedCSCStr()
        }
        manualEntryFragment.showEnteredText(maskedCSC)
        soundGenerator.keyTap()
    }


    override fun onShowADR(digitChar: Byte) {
        logger.d("onShowADR trigger-->")
        soundGenerator.keyTap()
    }

    override fun onShowZIP(digitChar: Byte) {
        logger.d("onShowZIP trigger-->")
        if (digitChar != 0x08.toByte()) {
            maskedZIP += String(byteArrayOf(digitChar), 0, 1, Charsets.UTF_8)
        } else {
            clearMaskedZIPStr()
        }
        manualEntryFragment.showEnteredText(maskedZIP)
        soundGenerator.keyTap()
    }

}
