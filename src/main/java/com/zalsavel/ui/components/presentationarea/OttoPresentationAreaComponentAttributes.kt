/*
 * Reads the presentation-area attributes from a TypedArray once, in init, into mutable fields the
 * component copies from, and recycles the array when done. Inner paddings stay null unless the
 * attribute is present; outer paddings always get a value, defaulting to grid_2x.
 */
package com.zalsavel.ui.components.presentationarea

import android.content.res.TypedArray

import com.torlatro.internallibgenerator.R

/**
 * As a data class, equals and hashCode use only attrsTypedArray, not the fields below; that array
 * is recycled by the end of init and must not be read afterwards.
 */
data class OttoPresentationAreaComponentAttributes(val attrsTypedArray: TypedArray) {

  var presentationAreaStyle: OttoPresentationAreaStyles = OttoPresentationAreaStyles.DEFAULT
  var presentationAreaInnerPaddingStart: Int? = null
  var presentationAreaInnerPaddingTop: Int? = null
  var presentationAreaInnerPaddingEnd: Int? = null
  var presentationAreaInnerPaddingBottom: Int? = null
  var presentationAreaOuterPaddingStart = 0
  var presentationAreaOuterPaddingTop = 0
  var presentationAreaOuterPaddingEnd = 0
  var presentationAreaOuterPaddingBottom = 0

  init {
    try {
      val outerPaddingDefaultValue = attrsTypedArray.resources.getDimensionPixelSize(R.dimen.grid_2x)

      // An unknown or missing pa_styles integer resolves to DEFAULT through findByValue.
      presentationAreaStyle =
          OttoPresentationAreaStyles.findByValue(
              attrsTypedArray.getInt(
                  R.styleable.OttoPresentationAreaComponent_pa_styles,
                  OttoPresentationAreaStyles.DEFAULT.value
              )
          )
      // hasValue separates an absent attribute from an explicit 0dp: absent keeps null so the
      // component picks a density default, while 0dp yields 0 and so suppresses that default.
      if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_start)) {
        presentationAreaInnerPaddingStart =
            attrsTypedArray.getDimensionPixelOffset(
                R.styleable.OttoPresentationAreaComponent_pa_inner_padding_start,
                0
            )
      }
      if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_top)) {
        presentationAreaInnerPaddingTop =
            attrsTypedArray.getDimensionPixelOffset(
                R.styleable.OttoPresentationAreaComponent_pa_inner_padding_top,
                0
            )
      }
      if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_end)) {
        presentationAreaInnerPaddingEnd =
            attrsTypedArray.getDimensionPixelOffset(
                R.styleable.OttoPresentationAreaComponent_pa_inner_padding_end,
                0
            )
      }
      if (attrsTypedArray.hasValue(R.styleable.OttoPresentationAreaComponent_pa_inner_padding_bottom)) {
        presentationAreaInnerPaddingBottom =
            attrsTypedArray.getDimensionPixelOffset(
                R.styleable.OttoPresentationAreaComponent_pa_inner_padding_bottom,
                0
            )
      }
      // getDimensionPixelOffset truncates the converted pixel value, unlike getDimensionPixelSize
      // used for the default, which rounds.
      presentationAreaOuterPaddingStart =
          attrsTypedArray.getDimensionPixelOffset(
              R.styleable.OttoPresentationAreaComponent_pa_outer_padding_start,
              outerPaddingDefaultValue
          )
      presentationAreaOuterPaddingTop =
          attrsTypedArray.getDimensionPixelOffset(
              R.styleable.OttoPresentationAreaComponent_pa_outer_padding_top,
              outerPaddingDefaultValue
          )
      presentationAreaOuterPaddingEnd =
          attrsTypedArray.getDimensionPixelOffset(
              R.styleable.OttoPresentationAreaComponent_pa_outer_padding_end,
              outerPaddingDefaultValue
          )
      presentationAreaOuterPaddingBottom =
          attrsTypedArray.getDimensionPixelOffset(
              R.styleable.OttoPresentationAreaComponent_pa_outer_padding_bottom,
              outerPaddingDefaultValue
          )
    } finally {
      // In finally so the array goes back to the system even if a read throws; any exception still
      // propagates from the constructor.
      attrsTypedArray.recycle()
    }
  }
}
