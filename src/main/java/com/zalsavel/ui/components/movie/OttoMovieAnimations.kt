/*
 * Maps each selectable movie to its Lottie raw resource. findByValue matches the XML integer
 * against declaration order, so reordering constants changes which animation an attribute selects.
 */
package com.zalsavel.ui.components.movie

import androidx.annotation.RawRes
import com.torlatro.internallibgenerator.R

enum class OttoMovieAnimations(@RawRes val rawRes: Int) {
    PRODUCT_LIB(R.raw.lottie_movie_anim_product_lib),
    QUICK_PAYMENTS(R.raw.lottie_movie_anim_quick_payments),
    SMART_POINT_OF_SALE(R.raw.lottie_movie_anim_smart_point_of_sale),
    START_RUN_GROW(R.raw.lottie_movie_anim_start_run_grow),
    TEAMWORK(R.raw.lottie_movie_anim_teamwork);

    companion object {
        fun findByValue(value: Int): OttoMovieAnimations? {
            // Returns null for any integer outside 0 to 4, such as the -1 default.
            return values().firstOrNull { it.ordinal == value }
        }
    }
}
