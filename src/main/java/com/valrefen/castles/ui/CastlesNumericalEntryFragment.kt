/*
 * Adapts the shared numerical entry screen to the Castles device. It passes a fixed physical key
 * map to the base class and wraps the config's decimal format in a DecimalFormatter. The base
 * class handles entry, sound and the onEntry callback. This subclass supplies only the key codes
 * and routes base-class error messages to the injected logger.
 */
package com.valrefen.castles.ui

import com.valrefen.logger.Logger
import com.valrefen.poi.ui.sdk.DecimalFormatter
import com.valrefen.poi.ui.sdk.NumericalEntryFragment
import com.valrefen.poi.ui.sdk.PinpadStyle
import com.valrefen.poi.ui.sdk.PinpadText
import com.valrefen.poi.ui.sdk.PoiKeyboardListener
import com.valrefen.poi.ui.sdk.SoundGenerator
import com.valrefen.poilib.currency.PoiDecimalFormat

import java.math.BigDecimal

/**
 * All arguments except logger go to the base constructor. decimalFormat::format is a bound method
 * reference, so formatting always uses this PoiDecimalFormat instance.
 */
class CastlesNumericalEntryFragment(pinpadText: PinpadText, pinpadStyle: PinpadStyle,
                                    decimalFormat: PoiDecimalFormat, showVirtualKeyboard: Boolean,
                                    type: NumericalEntryFragment.Type, private val logger: Logger,
                                    soundGenerator: SoundGenerator, onEntry: (BigDecimal) -> Unit)
    : NumericalEntryFragment(pinpadText, pinpadStyle, DecimalFormatter(decimalFormat::format), showVirtualKeyboard,
        type, soundGenerator, onEntry) {

    /**
     * A singleton holding constant key values: one per digit, plus asterisk, pound and the three
     * coloured function keys. Each getter returns its matching private value.
     */
    private object CastlesKeyCodes : PoiKeyboardListener.KeyCodes {
        private val code0 = 7
        private val code1 = 8
        private val code2 = 9
        private val code3 = 10
        private val code4 = 11
        private val code5 = 12
        private val code6 = 13
        private val code7 = 14
        private val code8 = 15
        private val code9 = 16

        private val codeAsterisk = 17
        private val codePound = 18

        /**
         * The function keys use values that are not contiguous with the digit range.
         */
        private val codeRedX = 4
        private val codeGreenCircle = 66
        private val codeYellowCheveron = 67

        override fun getCode0(): Int {
            return code0
        }

        override fun getCode1(): Int {
            return code1
        }

        override fun getCode2(): Int {
            return code2
        }

        override fun getCode3(): Int {
            return code3
        }

        override fun getCode4(): Int {
            return code4
        }

        override fun getCode5(): Int {
            return code5
        }

        override fun getCode6(): Int {
            return code6
        }

        override fun getCode7(): Int {
            return code7
        }

        override fun getCode8(): Int {
            return code8
        }

        override fun getCode9(): Int {
            return code9
        }

        override fun getCodeAsterisk(): Int {
            return codeAsterisk
        }

        override fun getCodePound(): Int {
            return codePound
        }

        override fun getCodeRedX(): Int {
            return codeRedX
        }

        override fun getCodeYellowCheveron(): Int {
            return codeYellowCheveron
        }

        override fun getCodeGreenCircle(): Int {
            return codeGreenCircle
        }
    }
    /**
     * The base class reads this map to match physical key events against these codes.
     */
    override val physicalKeyMap: PoiKeyboardListener.KeyCodes = CastlesKeyCodes

    /**
     * Error text from the base class is written through logger.i.
     */
    override fun logError(logStr: String) {
        logger.i(logStr)
    }

    companion object {
        const val TAG = "NumericalEntry"
    }
}
