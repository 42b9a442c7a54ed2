/*
 * Reads the OttoTotalAmountComponent styleable attributes from a TypedArray into public mutable
 * properties during construction and recycles the array in a finally block. Two enums, two
 * secondary view resource ids, three colors and the texts and content descriptions are each read
 * once, and an unset attribute leaves the passed default or null. Because it is a data class with
 * only attrsTypedArray in its primary constructor, its equals, hashCode and toString consider only
 * that array and none of the parsed properties.
 */
package com.zalsavel.ui.components.totalamount

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

internal data class OttoTotalAmountAttributes(
        val attrsTypedArray: TypedArray
) {
    /**
     * These initial values equal the fallbacks passed in init, so each is what the property holds
     * when its attribute is unset.
     */
    var amountCurrencyPosition: OttoTotalAmountCurrencyPosition = OttoTotalAmountCurrencyPosition.START
    var amountType: OttoTotalAmountType = OttoTotalAmountType.STATIC
    var amountSecondaryViewTop: Int = 0
    var amountSecondaryViewBottom: Int = 0
    var amountValue: String? = null
    var amountCurrencySymbol: String? = null
    var amountSecondaryTextTop: String? = null
    var amountSecondaryButtonTextTop: String? = null
    var amountSecondaryTextBottom: String? = null
    var amountSecondaryButtonTextBottom: String? = null
    var amountTextColor: Int = 0
    var amountSecondaryTextTopColor: Int = 0
    var amountSecondaryTextBottomColor: Int = 0
    var amountValueContentDescription: String? = null
    var amountCurrencySymbolContentDescription: String? = null
    var amountSecondaryTextTopContentDescription: String? = null
    var amountSecondaryButtonTextTopContentDescription: String? = null
    var amountSecondaryTextBottomContentDescription: String? = null
    var amountSecondaryButtonTextBottomContentDescription: String? = null
    var backButtonContentDescription: String? = null
    var amountGroupContentDescription: String? = null

    init {
        // If any getter throws, for example getColor on an attribute that is not a color, the
        // finally block still recycles the array and the exception propagates out of the
        // constructor.
        try {
            // Both enums are stored as integers, and when an attribute is unset START.value or
            // STATIC.value goes through the same findByValue lookup.
            amountCurrencyPosition = OttoTotalAmountCurrencyPosition.findByValue(attrsTypedArray.getInt(
                                                         R.styleable.OttoTotalAmountComponent_ta_amountCurrencyPosition,
                                                         OttoTotalAmountCurrencyPosition.START.value))

            amountType = OttoTotalAmountType.findByValue(attrsTypedArray.getInt(
                             R.styleable.OttoTotalAmountComponent_ta_amountType,
                             OttoTotalAmountType.STATIC.value))

            // The top and bottom secondary views are kept only as resource ids, with 0 when unset,
            // because 0 is never a valid resource id.
            amountSecondaryViewTop = attrsTypedArray.getResourceId(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryViewTop, 0)

            amountSecondaryViewBottom = attrsTypedArray.getResourceId(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryViewBottom, 0)

            // getString returns null for an unset attribute, so the value, symbol and secondary
            // texts stay null rather than empty.
            amountValue = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountValue)

            amountCurrencySymbol = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountCurrencySymbol)

            amountSecondaryTextTop = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryTextTop)

            amountSecondaryButtonTextTop = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryButtonTextTop)

            amountSecondaryTextBottom = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryTextBottom)

            amountSecondaryButtonTextBottom = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryButtonTextBottom)

            // getColor resolves a color literal or a color resource to an ARGB int, and with 0 as
            // the fallback an unset color reads the same as fully transparent.
            amountTextColor = attrsTypedArray.getColor(R.styleable.OttoTotalAmountComponent_ta_amountTextColor, 0)

            amountSecondaryTextTopColor = attrsTypedArray.getColor(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryTextTopColor, 0)

            amountSecondaryTextBottomColor = attrsTypedArray.getColor(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryTextBottomColor, 0)

            // The content descriptions are attributes separate from the visible texts, so each may
            // be null while its text is set, or the other way round.
            amountValueContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountValueContentDescription)

            amountCurrencySymbolContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountCurrencySymbolContentDescription)

            amountSecondaryTextTopContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryTextTopContentDescription)

            amountSecondaryButtonTextTopContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryButtonTextTopContentDescription)

            amountSecondaryTextBottomContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryTextBottomContentDescription)

            amountSecondaryButtonTextBottomContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountSecondaryButtonTextBottomContentDescription)

            backButtonContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_backButtonContentDescription)

            amountGroupContentDescription = attrsTypedArray.getString(R.styleable.OttoTotalAmountComponent_ta_amountGroupContentDescription)
        } finally {
            // Runs whether init finished or threw, and after this point attrsTypedArray must not
            // be read.
            attrsTypedArray.recycle()
        }
    }

}
