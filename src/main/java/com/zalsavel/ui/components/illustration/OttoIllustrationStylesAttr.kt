/*
 * Reads three colour resource ids from a style's TypedArray, each with a fallback colour when the
 * style leaves it unset. The array is recycled in finally even if a read throws, so it must not be
 * used afterwards.
 */
package com.zalsavel.ui.components.illustration

import android.content.res.TypedArray
import androidx.annotation.ColorRes
import com.torlatro.internallibgenerator.R

/**
 * Reads a style's OttoIllustrationImage colours (colour resource ids) and recycles the array.
 */
class OttoIllustrationStylesAttr(attrsTypedArray: TypedArray) {

    @ColorRes val colorKeyFill: Int
    @ColorRes val colorKeyOutLines: Int
    @ColorRes val colorKeyShadow: Int

    init {
        try {
            // These are resource ids, not colours; callers resolve them with getColor.
            colorKeyFill = attrsTypedArray.getResourceId(R.styleable.OttoIllustrationImage_colorKeyFill, R.color.backgroundGroupedSecondary)
            colorKeyOutLines = attrsTypedArray.getResourceId(R.styleable.OttoIllustrationImage_colorKeyOutLines, R.color.textDefault)
            colorKeyShadow = attrsTypedArray.getResourceId(R.styleable.OttoIllustrationImage_colorKeyShadow, R.color.borderDivider)
        } finally {
            attrsTypedArray.recycle()
        }
    }
}
