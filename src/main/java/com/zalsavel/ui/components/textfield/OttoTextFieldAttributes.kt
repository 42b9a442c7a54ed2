/*
 * Reads the OttoTextField styleable attributes from a TypedArray into public mutable properties
 * once, during construction, and then recycles the array. The init block overwrites each property
 * with the attribute's value, or with that same default or null when the layout leaves it unset.
 * Callers read or reassign the properties afterwards, but must not read attrsTypedArray again,
 * since it is already recycled.
 */
package com.zalsavel.ui.components.textfield

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

internal class OttoTextFieldAttributes(
    val attrsTypedArray: TypedArray
) {
    var textFieldState: OttoTextFieldState = OttoTextFieldState.DEFAULT
    var sensitiveData: Boolean = false
    var sandboxMode: Boolean = false
    var isSmall: Boolean = false
    var enableClearButton: Boolean = false
    var disabled: Boolean = false
    var requestFocus: Boolean = false
    var leftIconResId: Int = 0
    var rightIconResId: Int = 0
    var leftIconDescription: String? = null
    var rightIconDescription: String? = null
    var clearIconDescription: String? = null
    var showPasswordIconDescription: String? = null
    var hidePasswordIconDescription: String? = null
    var tfcContentDescription: String? = null
    var helperText: CharSequence? = null
    var textValue: String? = null
    var inputType: Int = 0
    var hintText: String? = null
    var placeHolderText: String? = null

    init {
        // If any getter throws, for example on an attribute of an incompatible type, the finally
        // block still recycles the array and the exception leaves the constructor.
        try {
            // The state is stored as an integer, and when tfc_state is unset DEFAULT.value goes
            // through the same findByValue lookup.
            textFieldState = OttoTextFieldState.findByValue(
                attrsTypedArray.getInt(
                    R.styleable.OttoTextField_tfc_state,
                    OttoTextFieldState.DEFAULT.value
                )
            )
            sensitiveData = attrsTypedArray.getBoolean(R.styleable.OttoTextField_tfc_sensitiveData, false)
            sandboxMode = attrsTypedArray.getBoolean(R.styleable.OttoTextField_tfc_sandbox, false)
            isSmall = attrsTypedArray.getBoolean(R.styleable.OttoTextField_tfc_useSmall, false)
            enableClearButton = attrsTypedArray.getBoolean(R.styleable.OttoTextField_tfc_enableClearButton, false)
            disabled = attrsTypedArray.getBoolean(R.styleable.OttoTextField_tfc_disabled, false)
            requestFocus = attrsTypedArray.getBoolean(R.styleable.OttoTextField_tfc_requestFocus, false)
            // getResourceId returns the passed 0 when the icon is unset, and 0 is never a valid
            // resource id, so it serves as the no-resource value.
            leftIconResId = attrsTypedArray.getResourceId(
                R.styleable.OttoTextField_tfc_leftIcon,
                0
            )
            rightIconResId = attrsTypedArray.getResourceId(
                R.styleable.OttoTextField_tfc_rightIcon,
                0
            )
            // getString returns null for an unset attribute, so the description and text
            // properties stay null rather than empty.
            leftIconDescription = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_leftIcon_description)
            rightIconDescription = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_rightIcon_description)
            clearIconDescription = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_clearIcon_description)
            showPasswordIconDescription =
                attrsTypedArray.getString(R.styleable.OttoTextField_tfc_showPasswordIcon_description)
            hidePasswordIconDescription =
                attrsTypedArray.getString(R.styleable.OttoTextField_tfc_hidePasswordIcon_description)
            tfcContentDescription = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_contentDescription)
            // getString yields a plain String, so helperText carries no spans from a styled string
            // resource despite its CharSequence type.
            helperText = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_helperText)
            textValue = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_textValue)
            inputType = attrsTypedArray.getInt(R.styleable.OttoTextField_tfc_inputType, 0)
            hintText = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_label)
            placeHolderText = attrsTypedArray.getString(R.styleable.OttoTextField_tfc_placeholder)
        } finally {
            // Runs on success and on failure, and the array must not be read after this point.
            attrsTypedArray.recycle()
        }
    }
}
