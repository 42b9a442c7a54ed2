/*
 * Maps a what's-new page index to one of four colour styles, each pairing a card colour, a dot
 * colour and an illustration style.
 */
package com.zalsavel.ui.components.whatsnew

import androidx.annotation.ColorRes
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.torlatro.internallibgenerator.R

enum class OttoWhatsNewStyles(
        @ColorRes val cardColor: Int,
        @ColorRes val dotColor: Int,
        val illustrationStyles: OttoIllustrationStyles
) {
    MAGNETIC(R.color.backgroundInfo, R.color.borderInfo, OttoIllustrationStyles.MAGNETIC),
    LILAC(R.color.backgroundHighlight, R.color.borderAction, OttoIllustrationStyles.LILAC),
    MINT(R.color.backgroundSuccess, R.color.borderSuccess, OttoIllustrationStyles.MINT),
    DEFAULT(R.color.backgroundGroupedSecondary, R.color.borderForm, OttoIllustrationStyles.DEFAULT);

    companion object {

        fun findByValue(value: Int): OttoWhatsNewStyles {
            return entries.firstOrNull { it.ordinal == value } ?: DEFAULT
        }

        /**
         * Kotlin's % keeps the sign, so index -1 stays -1 and matches no ordinal, which falls back
         * to DEFAULT. Index 6 gives 6 % 4 = 2, which is MINT.
         */
        fun findByIndex(index: Int) = findByValue(index % entries.size)
    }
}
