/*
 * Wraps a Material TextInputLayout and its TextInputEditText in a ConstraintLayout and configures
 * them from OttoTextField styled attributes that are read once during construction. Construction
 * reads the attributes, inflates the small or regular layout, looks up both child views, then
 * applies the hint, input type, icons and optional behaviours before recycling the attribute
 * array. The visual state (default, success, error or disabled) is kept in the private state
 * field. The public state setters update it, and the clear button, the sandbox watcher and the
 * save/restore logic read it back. Optional behaviours are attached to the edit text as text
 * watchers and touch and focus listeners. The component saves its own text, error and state
 * instead of letting its children save theirs.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.ui.extentions.disableCopyPaste
import com.torlatro.internallibgenerator.R

@Deprecated("This component is deprecated, please migrate to OttoTextField")
class TextFieldComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.style.TextFieldComponent_Otto
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Saved instance state stores the constant's name and restoring calls State.valueOf on it, so
     * renaming a constant breaks restoring states saved under the old name.
     */
    private enum class State(val state: String) {
        ERROR("error"), SUCCESS("success"), DEFAULT("default"), DISABLED("disabled")
    }

    /**
     * These fields are copied from XML attributes in initAttributes before inflation. Most are
     * read only by initChildViews, but the two icon ids are reused every time the state changes.
     */
    private var sandboxMode: Boolean = false
    private var inputType: Int = 0
    private var textValue: String? = null
    private var helperText: String? = null
    private var hintText: String? = null
    /**
     * Public so callers can change it, but the disabled look is only applied when setDisabledState
     * runs afterwards.
     */
    var disabled: Boolean = false
    private var sensitiveData: Boolean = false
    private var requestFocus: Boolean = false
    /**
     * 0 means no icon was given, and the icon setters ignore any id that is not positive.
     */
    private var leftIconResId: Int = 0
    private var rightIconResId: Int = 0
    private var leftIconDescription: String? = null
    private var rightIconDescription: String? = null
    private var tfcContentDescription: String? = null
    private var leftIcon: Drawable? = null
    private var rightIcon: Drawable? = null
    private var isSmall: Boolean = false
    private var enableClearButton: Boolean = false
    /**
     * Starts as DEFAULT and changes only through the state methods. It decides whether the clear
     * cross appears and whether setDisabledState still has work to do.
     */
    private var state: State = State.DEFAULT
    /**
     * Called after a tap in the end area has emptied the field, when the clear button is enabled.
     */
    var textFieldClearClickedListener: TextFieldClearClickedListener? = null

    /**
     * Obtained as a property initializer so it exists before init runs. It is recycled at the end
     * of init and must not be read after that.
     */
    private val attributes = context.obtainStyledAttributes(attrs, R.styleable.OttoTextField)
    private val textInputLayout: TextInputLayout
    private val textInputEditText: TextInputEditText

    interface TextFieldClearClickedListener {
        fun onClearTextFieldClicked()
    }

    val editTextView
        get() = textInputEditText

    val textInputLayoutView
        get() = textInputLayout

    val text
        get() = editTextView.text.toString()

    /**
     * The order matters: attributes must be read before inflation because isSmall picks the
     * layout, and both child views must be found before initChildViews uses them.
     */
    init {
        initAttributes()
        inflateViews(context)
        textInputLayout = findViewById(R.id.text_field_layout)
        textInputEditText = findViewById(R.id.text_field_edit_text)
        initChildViews(context)
        attributes.recycle()
    }

    /**
     * Whichever layout is inflated must contain views with the ids text_field_layout and
     * text_field_edit_text, since init looks them up right after.
     */
    private fun inflateViews(context: Context) {
        if (isSmall) {
            inflate(context, R.layout.text_field_small, this)
        } else if (!isSmall) {
            inflate(context, R.layout.text_field, this)
        }
    }

    private fun initAttributes() {
        sensitiveData = attributes.getBoolean(R.styleable.OttoTextField_tfc_sensitiveData, false)
        sandboxMode = attributes.getBoolean(R.styleable.OttoTextField_tfc_sandbox, false)
        isSmall = attributes.getBoolean(R.styleable.OttoTextField_tfc_useSmall, false)
        enableClearButton = attributes.getBoolean(R.styleable.OttoTextField_tfc_enableClearButton, false)
        disabled = attributes.getBoolean(R.styleable.OttoTextField_tfc_disabled, false)
        requestFocus = attributes.getBoolean(R.styleable.OttoTextField_tfc_requestFocus, false)
        leftIconResId = attributes.getResourceId(R.styleable.OttoTextField_tfc_leftIcon, 0)
        rightIconResId = attributes.getResourceId(R.styleable.OttoTextField_tfc_rightIcon, 0)
        leftIconDescription = attributes.getString(R.styleable.OttoTextField_tfc_leftIcon_description)
        rightIconDescription = attributes.getString(R.styleable.OttoTextField_tfc_rightIcon_description)
        tfcContentDescription = attributes.getString(R.styleable.OttoTextField_tfc_contentDescription)
        helperText = attributes.getString(R.styleable.OttoTextField_tfc_helperText)
        textValue = attributes.getString(R.styleable.OttoTextField_tfc_textValue)
        inputType = attributes.getInt(R.styleable.OttoTextField_tfc_inputType, 0)
        hintText = attributes.getString(R.styleable.OttoTextField_tfc_label)
    }

    private fun initChildViews(context: Context) {
        // isInEditMode is true in the layout editor preview, where loading the custom font is
        // skipped.
        if (!this@TextFieldComponent.isInEditMode) {
            textInputLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        }
        textInputLayout.hint = hintText
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
        textInputEditText.inputType = inputType
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        // This installs a text watcher plus touch and focus listeners on the edit text.
        if (enableClearButton) {
            setClearTextFieldButton(textInputEditText)
        }
        // Kotlin's infix or binds tighter than ==, so this matches only the exact value
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (1 | 0x80 = 129). An input type carrying
        // any extra flag does not get the toggle.
        if (inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            // Both this toggle and the clear button call setOnTouchListener, and a view keeps only
            // one such listener. When both are enabled, the toggle's listener, installed later,
            // handles the taps.
            setPasswordVisibilityToggle(textInputEditText)
        }
        if (sensitiveData) {
            textInputEditText.disableCopyPaste()
        }
        if (sandboxMode) {
            setSandboxTextListener(textInputEditText)
        }
        if (requestFocus) {
            textInputEditText.requestFocus()
        }
        // These public setters run after the watchers are attached, so the initial text passes
        // through the clear-button and sandbox watchers. The disabled look is applied last.
        setHelperText(helperText)
        setTextValue(textValue)
        setTextFieldContentDescription(tfcContentDescription)
        setDisabledState()
    }

    /**
     * Each call installs a new delegate that replaces the previous one. A null or empty
     * description makes the delegate fall back to the field's text or hint.
     */
    fun setTextFieldContentDescription(contentDescription: String?) {
        textInputLayout.setTextInputAccessibilityDelegate(CustomTextInputLayoutAccessibilityDelegate(
            textInputLayout,
            contentDescription
        ))
    }

    fun setTextValue(textValue: String?) {
        // setText fires every attached text watcher. In sandbox mode, for example, setting text
        // containing "error" switches the field to the error state.
        editTextView.setText(textValue)
    }

    fun setHelperText(helperText: CharSequence?) {
        // Null or blank input returns early and leaves any existing helper text in place. Enabling
        // helper text first creates the textinput_helper_text view that the padding lookup below
        // relies on.
        if (helperText?.isNotBlank() == true) {
            textInputLayout.isHelperTextEnabled = true
            textInputLayout.helperText = helperText
            findViewById<AppCompatTextView>(R.id.textinput_helper_text).setPadding(
                0,
                resources.getDimension(R.dimen.grid_1x).toInt(),
                0,
                0
            )
        }
    }

    fun setHintText(hintText: CharSequence?) {
        // Null or blank input is ignored, so this cannot clear the hint.
        if (hintText?.isNotBlank() == true) {
            textInputLayout.hint = hintText
            textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
        }
    }

    /**
     * Takes effect only when disabled is true and the state is not already DISABLED; otherwise it
     * does nothing. Nothing in this class turns the edit text back on, because resetState restores
     * only colours and icons.
     */
    fun setDisabledState() {
        if (disabled && state != State.DISABLED) {
            editTextView.apply {
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
                isEnabled = false
            }
            textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(context,
                R.color.actionSecondaryBackgroundDisabledV2
            ))
            textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.textfield_border_selector))
            setRightIconWithTint(
                rightIconResId, ContextCompat.getColor(
                    context,
                    R.color.iconDisabled
                )
            )
            setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDisabled))
            state = State.DISABLED
        }
    }

    fun setErrorState(errorTextResource: Int) {
        // The resource is resolved to a string, and an empty string leaves the state unchanged.
        if (context.getString(errorTextResource).isNotEmpty()) {
            setErrorState(context.getString(errorTextResource))
        }
    }

    fun setErrorState(errorTextValue: String?) {
        // Null or empty text returns without changing anything. The right icon is left as it is.
        if (errorTextValue?.isNotEmpty() == true) {
            // Both the activated and non-activated entries get the same colour, so the error
            // border and text keep one colour whichever state the layout is in.
            val colorStateList = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val strokeColors = intArrayOf(
                ContextCompat.getColor(context, R.color.borderError),
                ContextCompat.getColor(context, R.color.borderError)
            )
            val textColors = intArrayOf(
                ContextCompat.getColor(context, R.color.textError),
                ContextCompat.getColor(context, R.color.textError)
            )
            textInputLayout.setBoxStrokeErrorColor(ColorStateList(colorStateList, strokeColors))
            textInputLayout.setErrorTextColor(ColorStateList(colorStateList, textColors))
            textInputLayout.error = errorTextValue
            textInputLayout.errorIconDrawable =
                VectorDrawableCompat.create(resources, R.drawable.otto_icon_circles_warning_s, context.theme)
            setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconErrorSmall))
            findViewById<AppCompatTextView>(R.id.textinput_error)?.setPadding(
                0,
                resources.getDimension(R.dimen.grid_1x).toInt(),
                0,
                0
            )
            state = State.ERROR
        }
    }

    /**
     * There is no guard, so this also applies over the disabled or error look. The right icon
     * becomes the tick even when no right icon was configured.
     */
    fun setSuccessState() {
        textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderSuccess))
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint_Success)
        textInputLayout.setHelperTextTextAppearance(R.style.OttoTextField_Helper_Success)
        setRightIconWithTint(
            R.drawable.otto_icon_circles_circle_tick_s,
            ContextCompat.getColor(context, R.color.iconSuccessSmall)
        )
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconSuccessSmall))
        state = State.SUCCESS
    }

    fun resetState() {
        // Turning off isErrorEnabled removes the error text set by setErrorState. The icons are
        // re-tinted through the setters, which do nothing for a zero id.
        textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderFormFocus))
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
        textInputLayout.setHelperTextTextAppearance(R.style.OttoTextField_Helper)
        textInputLayout.isErrorEnabled = false
        setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        state = State.DEFAULT
    }

    /**
     * Only onRestoreInstanceState calls this, and errorText matters only for ERROR.
     */
    private fun setState(
        state: State,
        errorText: String? = null
    ) {
        when (state) {
            State.DEFAULT -> resetState()
            State.SUCCESS -> setSuccessState()
            State.DISABLED -> setDisabledState()
            State.ERROR -> setErrorState(errorText)
        }
    }

    fun setRightIconWithTint(
        iconResId: Int,
        tintColor: Int
    ) {
        // An id of 0 or below turns the whole call into a no-op, and whatever end icon was set
        // before stays.
        if (iconResId > 0) {
            val colorStateList = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val color = intArrayOf(
                tintColor,
                tintColor
            )
            // mutate gives this drawable its own state, so the tint below does not change other
            // drawables loaded from the same resource.
            val drawable = DrawableCompat.wrap(
                VectorDrawableCompat.create(
                    context.resources,
                    iconResId,
                    context.theme
                )!!
            ).mutate()
            // Switching to the custom mode replaces any built-in end icon behaviour of
            // TextInputLayout with this drawable.
            textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            textInputLayout.endIconDrawable = drawable
            textInputLayout.setEndIconTintList(ColorStateList(colorStateList, color))
            textInputLayout.endIconContentDescription = rightIconDescription
            rightIcon = drawable
            DrawableCompat.setTint(drawable, tintColor)
        }
    }

    fun setLeftIconWithTint(
        iconResId: Int,
        tintColor: Int
    ) {
        // As with the right icon, a non-positive id leaves the current start icon untouched.
        if (iconResId > 0) {
            val colorStateList = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val color = intArrayOf(
                tintColor,
                tintColor
            )
            val drawable = DrawableCompat.wrap(
                VectorDrawableCompat.create(
                    context.resources,
                    iconResId,
                    context.theme
                )!!
            ).mutate()
            textInputLayout.startIconDrawable = drawable
            textInputLayout.setStartIconTintList(ColorStateList(colorStateList, color))
            textInputLayout.startIconContentDescription = leftIconDescription
            leftIcon = drawable
            DrawableCompat.setTint(drawable, tintColor)
        }
    }

    private fun setSandboxTextListener(editText: TextInputEditText) {
        // Rules checked in order on every edit: text containing "success" wins, so "error success"
        // gives SUCCESS. Text containing "error" gives ERROR with the stock message, and any other
        // text resets only from ERROR or SUCCESS. When the text becomes empty, the state is kept.
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    when {
                        s.contains("success") -> setSuccessState()
                        s.contains("error") -> setErrorState(R.string.text_field_error_text)
                        else -> state.let {
                            if (it == State.ERROR || it == State.SUCCESS) resetState()
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun setClearTextFieldButton(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            // The cross appears only while the field has text and the state is DEFAULT. An edit in
            // ERROR or SUCCESS, or a cleared field, restores the configured right icon.
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty() && state == State.DEFAULT) {
                    setRightIconWithTint(
                        R.drawable.otto_icon_circles_circle_cross_s,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                } else {
                    setRightIconWithTint(
                        rightIconResId,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // A tap released over the end icon area clears the text
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // For example, with a width of 300 px and a compound right padding of 48 px, a
                // release at x ≥ 252 counts as a tap on the icon. Returning true consumes the
                // event.
                if (event.x >= editText.width - editText.compoundPaddingRight) {
                    editText.requestFocus()
                    editText.setText("")
                    textFieldClearClickedListener?.onClearTextFieldClicked()
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }

        // Shows the cross only when the field gains focus while holding text. Losing focus always
        // restores the configured right icon.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && textInputEditText.text.isNullOrEmpty()) {
                setRightIconWithTint(
                    rightIconResId,
                    ContextCompat.getColor(editText.context, R.color.iconDefault)
                )
            } else if (hasFocus) {
                setRightIconWithTint(
                    R.drawable.otto_icon_circles_circle_cross_s,
                    ContextCompat.getColor(editText.context, R.color.iconDefault)
                )
            } else {
                setRightIconWithTint(
                    rightIconResId,
                    ContextCompat.getColor(editText.context, R.color.iconDefault)
                )
            }
        }
    }

    private fun setPasswordVisibilityToggle(
        editText: TextInputEditText
    ) {
        // This local is captured and shared by the watcher and the touch listener below, so each
        // field with the toggle keeps its own visibility flag.
        var isPasswordVisible = false

        if (!editText.isInEditMode) {
            editText.typeface = ResourcesCompat.getFont(editText.context, R.font.zen_screen)
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // While the password is hidden, any non-empty edit shows the "show" eye icon.
                // While it is visible, edits leave the "hide" icon in place.
                if (s?.isNotEmpty() == true && !isPasswordVisible) {
                    setRightIconWithTint(
                        R.drawable.otto_icon_symbols_show_s,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // A tap released over the end icon area toggles password visibility
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (event.x >= editText.width - editText.compoundPaddingRight) {
                    editText.requestFocus()
                    // Each qualifying tap flips the flag. Visible switches back to 129 (hidden,
                    // "show" icon), and hidden switches to 1 | 0x90 = 145 (visible, "hide" icon).
                    if (isPasswordVisible) {
                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                        setRightIconWithTint(
                            R.drawable.otto_icon_symbols_show_s,
                            ContextCompat.getColor(editText.context, R.color.iconDefault)
                        )
                        isPasswordVisible = false
                    } else {
                        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

                        setRightIconWithTint(
                            R.drawable.otto_icon_symbols_hide_s,
                            ContextCompat.getColor(editText.context, R.color.iconDefault)
                        )
                        isPasswordVisible = true
                    }
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }
    }

    private class CustomTextInputLayoutAccessibilityDelegate(
        private val layout: TextInputLayout,
        private val contentDescription: String?
    ) : TextInputLayout.AccessibilityDelegate(layout) {
        /**
         * The text comes from contentDescription when it is non-empty, otherwise from the edit
         * text. For example, with the description "Card number", an empty field and the hint
         * "Label", info.text is "Card number" and isShowingHintText is false.
         */
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val editText = layout.editText
            var text: CharSequence? = editText?.text
            if (!contentDescription.isNullOrEmpty()) {
                text = contentDescription
            }

            val hint = layout.hint
            val error = layout.error

            val isContentNotEmpty = !TextUtils.isEmpty(text)
            val isHintNotEmpty = !TextUtils.isEmpty(hint)
            val isErrorEnabled = !TextUtils.isEmpty(error)
            val isHintVisible: Boolean = !isContentNotEmpty && isHintNotEmpty
            if (isContentNotEmpty) {
                info.text = text
            } else if (isHintNotEmpty) {
                info.text = hint
            }

            if (isHintNotEmpty) {
                info.hintText = hint
                info.isShowingHintText = isHintVisible
            }
            // Any non-empty error text marks the node as invalid, so screen readers announce the
            // error.
            if (isErrorEnabled) {
                info.error = error
                info.isContentInvalid = true
            }
        }
    }

    /**
     * Only this view's own state is frozen, so the children are not saved under their ids. Their
     * text is saved by onSaveInstanceState instead.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * The super state is nested in the bundle under PARAM_SUPER_STATE so that
     * onRestoreInstanceState can unwrap it for the parent class.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        bundle.putString(PARAM_TEXT_VALUE, text)
        bundle.putString(PARAM_ERROR_TEXT_VALUE, textInputLayoutView.error.toString())
        bundle.putString(PARAM_STATE, state.name)
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        var st = state
        // The text is restored first. The state is then re-applied through setState, and DISABLED
        // takes effect only if disabled is true. Finally the nested super state, not the bundle,
        // is handed to the parent. A non-Bundle value is passed through unchanged.
        if (st is Bundle) {
            setTextValue(st.getString(PARAM_TEXT_VALUE))
            st.getString(PARAM_STATE)?.let {
                setState(State.valueOf(it), st.getString(PARAM_ERROR_TEXT_VALUE))
            }
            st = st.getParcelable(PARAM_SUPER_STATE)
        }
        super.onRestoreInstanceState(st)
    }

    companion object {
        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_TEXT_VALUE = "textValue"
        private const val PARAM_ERROR_TEXT_VALUE = "errorTextValue"
        private const val PARAM_STATE = "state"
    }
}
