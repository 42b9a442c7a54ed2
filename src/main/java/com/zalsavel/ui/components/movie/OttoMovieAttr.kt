/*
 * Reads the movie's animation and illustration style from XML once, then recycles the array. A
 * missing animation becomes null, which leaves OttoMovie empty.
 */
package com.zalsavel.ui.components.movie

import android.content.res.TypedArray
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.torlatro.internallibgenerator.R

data class OttoMovieAttr(
    val attrsTypedArray: TypedArray
) {

    var style: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT
    var anim: OttoMovieAnimations? = null

    init {
        try {
            anim = OttoMovieAnimations.findByValue(attrsTypedArray.getInt(
                R.styleable.OttoMovie_m_anim,
                -1
            ))
            style = OttoIllustrationStyles.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoMovie_m_styles,
                    OttoIllustrationStyles.DEFAULT.ordinal
                )
            )
        } finally {
            // Recycled even if a read throws. The stored attrsTypedArray must not be used
            // afterwards.
            attrsTypedArray.recycle()
        }
    }
}
