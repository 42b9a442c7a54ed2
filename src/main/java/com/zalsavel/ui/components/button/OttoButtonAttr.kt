/*
 * Reads a button's type and style from an OttoButton TypedArray, falling back to DEFAULT and
 * PRIMARY, then recycles the array.
 */
package com.zalsavel.ui.components.button

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

data class OttoButtonAttr(val attrsTypedArray: TypedArray) {

    var type: OttoButtonTypes = OttoButtonTypes.DEFAULT
    var style: OttoButtonStyles = OttoButtonStyles.PRIMARY

    init {
        try {
            // The XML integer is used as an ordinal, so attribute values must follow enum
            // declaration order.
            type = OttoButtonTypes.values()[attrsTypedArray.getInt(R.styleable.OttoButton_b_type, OttoButtonTypes.DEFAULT.ordinal)]
            style = OttoButtonStyles.values()[attrsTypedArray.getInt(R.styleable.OttoButton_b_style, OttoButtonStyles.PRIMARY.ordinal)]
        } finally {
            // After recycling, attrsTypedArray must not be read again.
            attrsTypedArray.recycle()
        }
    }
}
