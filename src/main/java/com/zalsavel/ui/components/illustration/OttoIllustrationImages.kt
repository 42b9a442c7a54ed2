package com.zalsavel.ui.components.illustration

import androidx.annotation.DrawableRes
import com.torlatro.internallibgenerator.R

/**
 * The illustrations an [OttoIllustration] can show; value is the integer stored in i_image.
 */
enum class OttoIllustrationImages(val value: Int, @DrawableRes val drawableRes: Int) {
    ID_CARD(0, R.drawable.otto_icon_symbols_id_card_l),
    THUMBS_UP(1, R.drawable.ic_t2_thumbs_up_b_954);

    companion object {
        /** Null when no illustration has [value] (e.g. -1 for an unset i_image). */
        fun findByValue(value: Int): OttoIllustrationImages? = values().firstOrNull { it.value == value }
    }
}
