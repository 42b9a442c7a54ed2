package com.zalsavel.ui.components.illustration

import androidx.annotation.StyleRes
import com.torlatro.internallibgenerator.R

/**
 * An illustration colour scheme. value is the integer stored in i_styles / m_styles and equals the
 * ordinal; styleRes holds the scheme's colours as OttoIllustrationImage attributes.
 */
enum class OttoIllustrationStyles(val value: Int, @StyleRes val styleRes: Int) {
    DEFAULT(0, R.style.OttoIllustration_Default),
    MAGNETIC(1, R.style.OttoIllustration_Magnetic),
    LILAC(2, R.style.OttoIllustration_Lilac),
    MINT(3, R.style.OttoIllustration_Mint);

    companion object {
        /** An unmatched value gives DEFAULT. */
        fun findByValue(value: Int): OttoIllustrationStyles = values().firstOrNull { it.value == value } ?: DEFAULT
    }
}
