/*
 * Reads a date picker's configuration from an OttoDatePickerComponent TypedArray into mutable
 * properties: the picker type and state, the hint and error texts, and accessibility content
 * descriptions. Type and state are matched by each enum's value field through findByValue rather
 * than by ordinal. SINGLE's and DEFAULT's values serve as the fallbacks when those attributes are
 * missing. The array is recycled before the constructor returns, so attrsTypedArray must not be
 * read afterwards.
 */
package com.zalsavel.ui.components.datepicker

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

class OttoDatePickerAttributes(val attrsTypedArray: TypedArray) {

    var datePickerType = OttoDatePickerType.SINGLE
    var datePickerState = OttoDatePickerState.DEFAULT
    var dueDateHintText: String? = null
    var deliveryDateHintText: String? = null
    var datePickerErrorText: String? = null
    var dueDateHintTextFieldContentDescription: String? = null
    var deliveryDateHintTextFieldContentDescription: String? = null
    var rightIconContentDescription: String? = null
    var groupContentDescription: String? = null

    init {
        try {
            // The getInt fallback is SINGLE's value, not its ordinal, to match how findByValue
            // looks entries up.
            datePickerType = OttoDatePickerType.findByValue(attrsTypedArray.getInt(R.styleable.OttoDatePickerComponent_dp_type,
                OttoDatePickerType.SINGLE.value))
            datePickerState = OttoDatePickerState.findByValue(attrsTypedArray.getInt(R.styleable.OttoDatePickerComponent_dp_state,
                OttoDatePickerState.DEFAULT.value))
            // getString gives null for an unset attribute, so each text property stays null unless
            // the layout supplies it.
            dueDateHintText = attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextField)
            deliveryDateHintText = attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextField)
            datePickerErrorText = attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_errorText)
            dueDateHintTextFieldContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_dueDateHintTextFieldContentDescription)
            deliveryDateHintTextFieldContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_deliveryDateHintTextFieldContentDescription)
            rightIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_rightIconContentDescription)
            groupContentDescription =
                attrsTypedArray.getString(R.styleable.OttoDatePickerComponent_dp_groupContentDescription)
        } finally {
            // Recycling in finally releases the array even when a lookup throws.
            attrsTypedArray.recycle()
        }
    }
}
