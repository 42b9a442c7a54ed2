package com.torlatro.sdk.feature.tipping.core

/**
 * Codes do not follow name order: CentsNotAllowed is 0x02 and CentsAllowed is 0x00.
 */
sealed class GratuityCurrencyExponent(
    val hexCode: Int
) {
    object CentsNotAllowed : GratuityCurrencyExponent(0X02)

    /**
     * Create Tip UI with cents capability.
     */
    object CentsAllowed : GratuityCurrencyExponent(0X00)
}
