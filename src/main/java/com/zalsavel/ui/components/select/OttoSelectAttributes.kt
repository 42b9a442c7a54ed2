/*
 * Reads the styleable attributes of an OttoSelect view from a TypedArray into mutable fields, all
 * inside the constructor. A missing boolean falls back to false, a missing string to null, and the
 * type to SINGLE's int value before OttoSelectType.findByValue maps it. The array is recycled
 * before the constructor returns, so the fields are where callers read the values.
 */
package com.zalsavel.ui.components.select

import android.content.res.TypedArray

import com.torlatro.internallibgenerator.R

class OttoSelectAttributes(val attrsTypedArray: TypedArray) {
    var selectType: OttoSelectType = OttoSelectType.SINGLE
    var isSmall = false
    var requestFocus = false
    var isDisabled = false
    var placeHolderText: String? = null
    var hintText: String? = null
    var helperText: CharSequence? = null
    var multiCtaText: String? = null
    var contentDescription: String? = null
    var navigationIconContentDescription: String? = null
    var ctaContentDescription: String? = null

    init {
        selectType = OttoSelectType.SINGLE
        // The finally block recycles the array even when a read throws, so this object consumes
        // the TypedArray and it must not be read again afterwards.
        try {
            isSmall = attrsTypedArray.getBoolean(R.styleable.OttoSelect_sc_useSmall, false)
            requestFocus = attrsTypedArray.getBoolean(R.styleable.OttoSelect_sc_requestFocus, false)
            isDisabled = attrsTypedArray.getBoolean(R.styleable.OttoSelect_sc_disabled, false)
            placeHolderText = attrsTypedArray.getString(R.styleable.OttoSelect_sc_placeholder)
            hintText = attrsTypedArray.getString(R.styleable.OttoSelect_sc_label)
            helperText = attrsTypedArray.getString(R.styleable.OttoSelect_sc_helperText)
            multiCtaText = attrsTypedArray.getString(R.styleable.OttoSelect_sc_multiCtaText)
            // The default passed to getInt is SINGLE's raw value, so an absent sc_type attribute
            // goes through findByValue as that value.
            selectType = OttoSelectType.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoSelect_sc_type,
                    OttoSelectType.SINGLE.value
                )
            )
            contentDescription =
                attrsTypedArray.getString(R.styleable.OttoSelect_sc_contentDescription)
            navigationIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoSelect_sc_navigationIconContentDescription)
            ctaContentDescription =
                attrsTypedArray.getString(R.styleable.OttoSelect_sc_ctaContentDescription)
        } finally {
            attrsTypedArray.recycle()
        }
    }
}
