/*
 * Wraps a Material TextInputLayout and its TextInputEditText, inflated from one of two layouts,
 * and drives their look from one state value: DEFAULT, SUCCESS, ERROR or DISABLED. Construction
 * reads styled attributes into OttoTextFieldAttributes, inflates the views, then applies each
 * attribute through the public setters in a fixed order. The end (right) slot is rebuilt whenever
 * state, focus or text changes: setRightIcon draws it through the end icon in non-error states and
 * setRightIconForErrorState through the error icon. Text watchers and focus listeners pick between
 * the configured icon, a clear cross and password show/hide icons. Instance state is saved as one
 * Bundle with text, error text and state name, and child views are kept out of saving.
 */
package com.zalsavel.ui.components.textfield

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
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
import com.zalsavel.ui.extentions.enableCopyPaste
import com.torlatro.internallibgenerator.R

class OttoTextField : ConstraintLayout {

    /**
     * Filled once in the constructor before inflation. Its rightIconResId is also rewritten by the
     * public setRightIconWithTint, so it holds the icon that later resets fall back to.
     */
    private lateinit var componentAttributes: OttoTextFieldAttributes

    /**
     * Starts hidden and only togglePasswordVisibility flips it; setPasswordVisibilityIcon and the
     * error-state icon read it to pick the eye drawable and the input type.
     */
    private var isPasswordVisible = false

    /**
     * Setting this alone changes nothing on screen; setDisabledState must run afterwards to apply
     * the disabled look.
     */
    var disabled = false

    /**
     * Every state setter writes this first, and the icon code reads it to choose drawable and
     * tint.
     */
    private var state = OttoTextFieldState.DEFAULT

    /**
     * Descriptions are kept because the icon code swaps the end icon's description among them when
     * it switches between the configured, clear and password icons.
     */
    private var rightIconDescription: String? = null
    private var clearIconDescription: String? = null
    private var showPasswordIconDescription: String? = null
    private var hidePasswordIconDescription: String? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.style.OttoTextField)

    /**
     * The order matters: inflateViews reads isSmall from the attributes, and initUI plus every
     * getter below need the inflated children.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initAttributes(attrs)
        inflateViews(context)
        initUI()
    }

    /**
     * Looked up on every access rather than cached; before inflateViews has run the lookup finds
     * nothing and this non-null getter fails.
     */
    val textInputLayout: TextInputLayout
        get() = findViewById(R.id.text_field_layout)

    val textInputEditText: TextInputEditText
        get() = findViewById(R.id.text_field_edit_text)

    /**
     * Wraps the typed array in OttoTextFieldAttributes, which the rest of the class reads instead
     * of the raw attributes.
     */
    private fun initAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoTextField
        ).also {
            componentAttributes = OttoTextFieldAttributes(it)
        }
    }

    /**
     * Picks one of two layouts by the isSmall attribute; both have to supply the view ids that the
     * getters look up.
     */
    private fun inflateViews(context: Context) {
        val small = componentAttributes.isSmall
        if (small) {
            inflate(context, R.layout.component_text_field_small, this)
        } else {
            inflate(context, R.layout.component_text_field, this)
        }
    }

    private fun initUI() {
        // Font loading is skipped in the layout editor preview, where isInEditMode is true.
        if (!this.isInEditMode) {
            textInputLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_regular)
        }
        // The state is set first so the icon setters branch on it, and descriptions are stored
        // before those setters so the icons pick them up. setTfcDisabled runs before
        // setDisabledState, which comes last so the disabled tints win over the earlier icon
        // tints.
        componentAttributes.let {
            state = it.textFieldState
            setLeftIconContentDescription(it.leftIconDescription)
            setRightIconContentDescription(it.rightIconDescription)
            setClearIconContentDescription(it.clearIconDescription)
            setShowPasswordIconContentDescription(it.showPasswordIconDescription)
            setHidePasswordIconContentDescription(it.hidePasswordIconDescription)
            setTextFieldContentDescription(it.tfcContentDescription)
            setDisableCopyPaste(it.sensitiveData)
            setSandboxMode(it.sandboxMode)
            setInputType(it.inputType)
            setHintText(it.hintText)
            setEnableClearButton(it.enableClearButton)
            setTfcDisabled(it.disabled)
            setRequestFocus(it.requestFocus)
            setLeftIconWithTint(it.leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
            setRightIconWithTint(it.rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
            setHelperText(it.helperText)
            setTextValue(it.textValue)
            setPlaceHolderText(it.placeHolderText)
            setDisabledState()
        }
    }

    /**
     * Aliases of the two getters above.
     */
    val editTextView: TextInputEditText get() = textInputEditText

    val textInputLayoutView: TextInputLayout get() = textInputLayout

    /**
     * A null Editable becomes the string "null" here, since toString is called on the nullable
     * value.
     */
    val text: String get() = textEditable.toString()

    val textEditable: Editable? get() = textInputEditText.text

    /**
     * Moves the cursor to the end after replacing the text. The clear icon passes an empty string
     * here, which also fires any installed text watchers.
     */
    fun setTextValue(textValue: String?) {
        textInputEditText.setText(textValue)
        textInputEditText.text?.let { textInputEditText.setSelection(it.length) }
    }

    /**
     * Blank or null input is ignored, leaving earlier helper text on screen. The padding call
     * looks up the Material helper text view, which exists once helper text is enabled.
     */
    fun setHelperText(helperText: CharSequence?) {
        if (helperText.isNullOrBlank().not()) {
            textInputLayout.isHelperTextEnabled = true
            textInputLayout.helperText = helperText
            findViewById<AppCompatTextView>(R.id.textinput_helper_text)
                .setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
        }
    }

    fun setPlaceHolderText(placeHolderText: String?) {
        textInputLayout.placeholderText = placeHolderText
    }

    /**
     * true turns copy and paste off through the shared extension; false turns it back on.
     */
    fun setDisableCopyPaste(sensitiveData: Boolean) {
        if (sensitiveData) textInputEditText.disableCopyPaste() else textInputEditText.enableCopyPaste()
    }

    /**
     * Only turning it on does anything: false adds nothing, and a listener added earlier stays.
     */
    fun setSandboxMode(sandboxMode: Boolean) {
        if (sandboxMode) setSandboxTextListener(textInputEditText)
    }

    fun setInputType(inputType: Int) {
        textInputEditText.inputType = inputType
    }

    /**
     * Re-applies the hint appearance each time, since setSuccessState swaps it for the success
     * style.
     */
    fun setHintText(hintText: String?) {
        textInputLayout.hint = hintText
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
    }

    /**
     * As with sandbox mode, false installs nothing and does not undo an earlier clear-button
     * setup.
     */
    fun setEnableClearButton(enableClearButton: Boolean) {
        if (enableClearButton) setClearTextFieldButton(textInputEditText)
    }

    fun setTfcDisabled(tfcDisabled: Boolean) {
        disabled = tfcDisabled
    }

    fun setRequestFocus(requestFocus: Boolean) {
        if (requestFocus) textInputEditText.requestFocus()
    }

    /**
     * Ids of zero or less leave the current start icon as it is. The drawable is mutated so
     * tinting it does not change other users of the same resource, and the tint list gives one
     * colour whether or not the view is activated. A resource that cannot be loaded as a vector
     * drawable throws at the !! call.
     */
    fun setLeftIconWithTint(@DrawableRes iconResId: Int, @ColorInt tintColor: Int) {
        if (iconResId > 0) {
            val vectorDrawable =
                VectorDrawableCompat.create(context.resources, iconResId, context.theme)
            val icon = DrawableCompat.wrap(vectorDrawable!!).mutate()

            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated)
            )

            val colors = intArrayOf(tintColor, tintColor)

            textInputLayout.startIconDrawable = icon
            textInputLayout.setStartIconTintList(ColorStateList(states, colors))
        }
    }

    /**
     * Password fields (input type exactly TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD, with no
     * other flags) ignore the passed icon and show the eye icon. Otherwise the icon becomes the
     * remembered right icon when shouldOverrideDefaultIcon is true, then the state-specific helper
     * draws it; states outside the four listed leave the icon alone.
     */
    private fun setRightIconWithTint(
        @DrawableRes iconResId: Int,
        @ColorInt tintColor: Int,
        shouldOverrideDefaultIcon: Boolean
    ) {
        if (componentAttributes.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            setPasswordVisibilityIcon()
        } else {
            if (shouldOverrideDefaultIcon) componentAttributes.rightIconResId = iconResId
            when (state) {
                OttoTextFieldState.DEFAULT, OttoTextFieldState.SUCCESS, OttoTextFieldState.DISABLED ->
                    setRightIcon(iconResId, tintColor)
                OttoTextFieldState.ERROR ->
                    setRightIconForErrorState(iconResId, tintColor)
                else -> {
                    // No need to deal with other states
                }
            }
        }
    }

    /**
     * Public entry: the passed icon becomes the one that later resets restore.
     */
    fun setRightIconWithTint(@DrawableRes iconResId: Int, @ColorInt tintColor: Int) {
        setRightIconWithTint(iconResId, tintColor, true)
    }

    /**
     * Passes false so the cross is shown without replacing the remembered right icon, letting
     * resetRightIcon bring the original back.
     */
    private fun setRightIconWithClearIcon() {
        setRightIconWithTint(
            R.drawable.otto_icon_circles_circle_cross_s,
            ContextCompat.getColor(context, R.color.iconDefault),
            false
        )
    }

    /**
     * Resolves the end icon for non-error states. Example: SUCCESS with iconId 0 shows the tick in
     * iconSuccessSmall whatever tintColor was passed; DISABLED always tints with iconDisabled and
     * shows nothing when iconId is 0; DEFAULT with 0, and any other state, removes the end icon.
     */
    private fun setRightIcon(@DrawableRes iconId: Int, @ColorInt tintColor: Int) {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated)
        )

        val drawableResId: Int?
        var colors = intArrayOf(tintColor, tintColor)
        // Password fields use iconId as given, so callers pass the eye drawable they want.
        if (componentAttributes.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            drawableResId = iconId
        } else {
            when (state) {
                OttoTextFieldState.SUCCESS -> {
                    if (iconId > 0) {
                        drawableResId = iconId
                    } else {
                        drawableResId = R.drawable.otto_icon_circles_circle_tick_s
                        colors = intArrayOf(
                            ContextCompat.getColor(context, R.color.iconSuccessSmall),
                            ContextCompat.getColor(context, R.color.iconSuccessSmall)
                        )
                    }
                }
                OttoTextFieldState.DISABLED -> {
                    if (iconId > 0) {
                        drawableResId = iconId
                    } else {
                        drawableResId = null
                    }
                    colors = intArrayOf(
                        ContextCompat.getColor(context, R.color.iconDisabled),
                        ContextCompat.getColor(context, R.color.iconDisabled)
                    )
                }
                OttoTextFieldState.DEFAULT ->
                    drawableResId = if (iconId > 0) {
                        iconId
                    } else {
                        null
                    }
                else -> drawableResId = null
            }
        }

        // A null id switches the end icon off entirely instead of leaving an old drawable in
        // place.
        if (drawableResId != null) {
            textInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM)
            textInputLayout.setEndIconDrawable(drawableResId)
            textInputLayout.setEndIconTintList(ColorStateList(states, colors))
            textInputLayout.setEndIconContentDescription(rightIconDescription)
        } else {
            textInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE)
        }

        // The click handler is chosen after the drawable. Password fields toggle visibility; other
        // fields get a clear action only when the clear button is enabled, the field is focused
        // and it holds text, and otherwise the previous listener stays.
        if (componentAttributes.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
            textInputLayout.setEndIconOnClickListener { togglePasswordVisibility() }
        } else {
            if (componentAttributes.enableClearButton && textInputEditText.isFocused && text.isNotEmpty()) {
                textInputLayout.setEndIconContentDescription(clearIconDescription)
                textInputLayout.setEndIconOnClickListener { setTextValue("") }
            }
        }
    }

    /**
     * In ERROR the end slot shows the layout's error icon, so this sets that icon rather than the
     * end icon. Example: a focused password field with hidden text gets the hide drawable and the
     * show-password description, and unfocused it gets the error symbol. A positive iconId
     * replaces the default either way, and a null description falls back to the
     * error_icon_content_description string.
     */
    private fun setRightIconForErrorState(@DrawableRes iconId: Int, @ColorInt tintColor: Int) {
        val isPasswordInputType = componentAttributes.inputType == InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated)
        )
        var defaultDrawableResId: Int
        var endIconContentDescription: String? = rightIconDescription
        if (isPasswordInputType && textInputEditText.isFocused) {
            if (!isPasswordVisible) {
                defaultDrawableResId = R.drawable.otto_icon_symbols_hide_s
                endIconContentDescription = showPasswordIconDescription
            } else {
                defaultDrawableResId = R.drawable.otto_icon_symbols_show_s
                endIconContentDescription = hidePasswordIconDescription
            }
        } else {
            defaultDrawableResId = R.drawable.otto_icon_symbols_error_s
        }
        val drawableResId = if (iconId > 0) iconId else defaultDrawableResId
        val colors = intArrayOf(tintColor, tintColor)
        textInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM)
        textInputLayout.setErrorIconDrawable(drawableResId)
        textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
        setErrorIconContentDescription(
            textInputLayout,
            endIconContentDescription ?: resources.getString(R.string.error_icon_content_description)
        )

        // Click actions follow the same order as in setRightIcon: clear first, then the password
        // toggle, else no action.
        if (componentAttributes.enableClearButton && textInputEditText.isFocused && text.isNotEmpty()) {
            setErrorIconContentDescription(textInputLayout, clearIconDescription)
            textInputLayout.setErrorIconOnClickListener { setTextValue("") }
        } else if (isPasswordInputType) {
            if (textInputEditText.isFocused) {
                textInputLayout.setErrorIconOnClickListener {
                    requestFocus()
                    togglePasswordVisibility()
                }
            }
            // Re-runs this method on each focus change while in ERROR, so the icon swaps between
            // the error symbol and the eye icon. A view keeps one focus listener, so this replaces
            // the one set by setClearTextFieldButton.
            textInputEditText.setOnFocusChangeListener { _, _ ->
                if (state == OttoTextFieldState.ERROR) {
                    setRightIconForErrorState(
                        componentAttributes.rightIconResId,
                        ContextCompat.getColor(
                            context,
                            R.color.iconErrorSmall
                        )
                    )
                }
            }
        } else {
            // Non-password fields without a clear action get no click handling on the error icon.
            textInputLayout.setErrorIconOnClickListener(null)
        }
    }

    /**
     * Same as resetState.
     */
    fun setDefaultState() {
        resetState()
    }

    /**
     * Leaves ERROR by disabling the layout's error, then redraws both icons in default colours
     * with the remembered right icon. It does not re-enable views that setDisabledState turned
     * off.
     */
    fun resetState() {
        state = OttoTextFieldState.DEFAULT
        textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderFormFocus))
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
        textInputLayout.setHelperTextTextAppearance(R.style.OttoTextField_Helper)
        textInputLayout.isErrorEnabled = false
        textInputLayout.endIconContentDescription = rightIconDescription
        setRightIconWithTint(
            componentAttributes.rightIconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        setLeftIconWithTint(
            componentAttributes.leftIconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
    }

    /**
     * Calls setRightIcon directly, so the remembered right icon is not rewritten; with none
     * configured the tick icon appears.
     */
    fun setSuccessState() {
        state = OttoTextFieldState.SUCCESS
        textInputLayout.isErrorEnabled = false
        textInputLayout.setBoxStrokeColor(ContextCompat.getColor(context, R.color.borderSuccess))
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint_Success)
        textInputLayout.setHelperTextTextAppearance(R.style.OttoTextField_Helper_Success)
        setRightIcon(componentAttributes.rightIconResId, ContextCompat.getColor(context, R.color.iconSuccessSmall))
        setLeftIconWithTint(componentAttributes.leftIconResId, ContextCompat.getColor(context, R.color.iconSuccessSmall))
    }

    /**
     * An empty resource string is ignored, as is a null or empty value in the String overload,
     * leaving the state unchanged.
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        if (context.getString(errorTextResource).isNotEmpty()) {
            setErrorState(context.getString(errorTextResource))
        }
    }

    fun setErrorState(errorTextValue: String?) {
        if (!errorTextValue.isNullOrEmpty()) {
            state = OttoTextFieldState.ERROR
            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated)
            )

            val errorBorderTextFieldColor = intArrayOf(
                ContextCompat.getColor(context, R.color.borderError),
                ContextCompat.getColor(context, R.color.borderError)
            )

            val errorTextFieldColor = intArrayOf(
                ContextCompat.getColor(context, R.color.textError),
                ContextCompat.getColor(context, R.color.textError)
            )

            val errorIconTextFieldColor = intArrayOf(
                ContextCompat.getColor(context, R.color.iconErrorSmall),
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            )

            textInputLayout.setBoxStrokeErrorColor(ColorStateList(states, errorBorderTextFieldColor))
            textInputLayout.setErrorTextColor(ColorStateList(states, errorTextFieldColor))

            textInputLayout.error = errorTextValue

            // The error icon is set first and its tint is applied again below, so it ends in
            // iconErrorSmall whatever the helper chose.
            setRightIconForErrorState(
                componentAttributes.rightIconResId,
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            )
            textInputLayout.setErrorIconTintList(ColorStateList(states, errorIconTextFieldColor))
            setLeftIconWithTint(componentAttributes.leftIconResId, ContextCompat.getColor(context, R.color.iconErrorSmall))
            // The Material error view only exists once an error has been shown; the safe call
            // covers it being absent.
            val errorView = findViewById<AppCompatTextView>(R.id.textinput_error)
            errorView?.setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
        }
    }

    /**
     * Acts only on entry into DISABLED: a second call while already disabled does nothing. The
     * edit text stops taking touch focus, clicks and long clicks, and the layout is disabled and
     * given the disabled background and border; nothing in this class turns these back on.
     */
    fun setDisabledState() {
        if (disabled && state != OttoTextFieldState.DISABLED) {
            state = OttoTextFieldState.DISABLED
            textInputEditText.apply {
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
                isEnabled = false
            }
            textInputLayout.apply {
                textInputLayout
                isEnabled = false
            }.also {
                it.boxBackgroundColor = ContextCompat.getColor(context, R.color.backgroundInputDisabled)
                it.boxStrokeColor = ContextCompat.getColor(context, R.color.textfield_border_selector)
            }
            setRightIconWithTint(componentAttributes.rightIconResId, ContextCompat.getColor(context, R.color.iconDisabled))
            setLeftIconWithTint(componentAttributes.leftIconResId, ContextCompat.getColor(context, R.color.iconDisabled))
        }
    }

    /**
     * Drives the state from what is typed, and "success" wins over "error". Example: typing
     * "error" shows text_field_error_text, adding "x" keeps the error, and deleting back to "erro"
     * resets to default because the text has neither word. Empty text leaves the state as it is.
     */
    private fun setSandboxTextListener(textInputEditText: TextInputEditText) {
        textInputEditText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s?.isNotEmpty()!!) {
                        when {
                            s.contains("success") -> setSuccessState()
                            s.contains("error") -> setErrorState(R.string.text_field_error_text)
                            state == OttoTextFieldState.ERROR || state == OttoTextFieldState.SUCCESS ->
                                resetState()
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // No need to take action
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // No need to take action
                }
            }
        )
    }

    /**
     * Keeps the end slot in step with the text: any text shows the cross in DEFAULT or SUCCESS,
     * and empty text brings back the remembered icon in that state's colour. ERROR defers to
     * setClearIconInErrorState in both cases, and DISABLED or other states leave the icon alone.
     */
    private fun setClearTextFieldButton(textInputEditText: TextInputEditText) {
        textInputEditText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s.isNullOrEmpty().not()) {
                        when (state) {
                            OttoTextFieldState.DEFAULT, OttoTextFieldState.SUCCESS ->
                                setRightIcon(
                                    R.drawable.otto_icon_circles_circle_cross_s,
                                    ContextCompat.getColor(textInputEditText.context, R.color.iconDefault)
                                )
                            OttoTextFieldState.ERROR -> setClearIconInErrorState()
                            else -> {
                                // No need to change the icon
                            }
                        }
                    } else {
                        when (state) {
                            OttoTextFieldState.DEFAULT ->
                                setRightIcon(
                                    componentAttributes.rightIconResId,
                                    ContextCompat.getColor(textInputEditText.context, R.color.iconDefault)
                                )
                            OttoTextFieldState.SUCCESS ->
                                setRightIcon(
                                    componentAttributes.rightIconResId,
                                    ContextCompat.getColor(textInputEditText.context, R.color.iconSuccessSmall)
                                )
                            OttoTextFieldState.ERROR -> setClearIconInErrorState()
                            else -> {
                                // No need to change the icon
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // No need to take action
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // No need to take action
                }
            }
        )

        // Focus decides whether the cross or the remembered icon shows, since the clear action
        // only applies to a focused field.
        textInputEditText.setOnFocusChangeListener { _, hasFocus ->
            setRightIconOnFocusChanged(hasFocus, textInputEditText.text)
        }
    }

    private fun getErrorIconContentDescription(textInputLayout: TextInputLayout) =
        textInputLayout.findViewById<View>(R.id.text_input_error_icon).contentDescription

    /**
     * Reaches into the Material layout's error icon view by id, because the error icon's
     * description is set on that view directly.
     */
    private fun setErrorIconContentDescription(textInputLayout: TextInputLayout, value: CharSequence?) {
        textInputLayout.findViewById<View>(R.id.text_input_error_icon).contentDescription = value
    }

    /**
     * Draws the eye icon for the current isPasswordVisible value and sets the matching input type:
     * hidden text gets the password input type and the hide drawable, visible text a different
     * literal input type and the show drawable. In ERROR the icon goes through the error icon
     * instead of the end icon. The cursor is then put back at the end of the text.
     */
    private fun setPasswordVisibilityIcon() {
        if (!isPasswordVisible) {
            textInputEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (state == OttoTextFieldState.ERROR) {
                setRightIconForErrorState(
                    R.drawable.otto_icon_symbols_hide_s,
                    ContextCompat.getColor(
                        context,
                        R.color.iconErrorSmall
                    )
                )
            } else {
                setRightIcon(R.drawable.otto_icon_symbols_hide_s, ContextCompat.getColor(context, R.color.iconDefault))
            }
            // Set after the icon call so it replaces the description that setRightIcon applied.
            textInputLayout.endIconContentDescription = hidePasswordIconDescription
        } else {
            textInputEditText.inputType = 128
            if (state == OttoTextFieldState.ERROR) {
                setRightIconForErrorState(
                    R.drawable.otto_icon_symbols_show_s,
                    ContextCompat.getColor(
                        context,
                        R.color.iconErrorSmall
                    )
                )
            } else {
                setRightIcon(R.drawable.otto_icon_symbols_show_s, ContextCompat.getColor(context, R.color.iconDefault))
            }
            textInputLayout.endIconContentDescription = showPasswordIconDescription
        }
        textInputEditText.text?.let { textInputEditText.setSelection(it.length) }
    }

    /**
     * Flips the flag first so setPasswordVisibilityIcon draws the new mode.
     */
    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible
        setPasswordVisibilityIcon()
    }

    /**
     * A focused layout with text gets the cross, tinted default rather than error colour, with a
     * click that clears the text. Otherwise the remembered right icon returns in the error colour
     * with the right-icon description. Clearing through the cross re-enters here via the text
     * watcher and takes the second branch, since the text is then empty.
     */
    private fun setClearIconInErrorState() {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated)
        )
        if (textInputLayout.hasFocus() && text.isNotEmpty()) {
            val colorDefault = ContextCompat.getColor(context, R.color.iconDefault)
            val colors = intArrayOf(colorDefault, colorDefault)
            setRightIconForErrorState(R.drawable.otto_icon_circles_circle_cross_s, colorDefault)
            textInputLayout.endIconContentDescription = clearIconDescription
            textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
            textInputLayout.setErrorIconOnClickListener { setTextValue("") }
        } else {
            val colorError =
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            val colors =
                intArrayOf(colorError, colorError)
            textInputLayout.endIconContentDescription = rightIconDescription
            setRightIconForErrorState(componentAttributes.rightIconResId, colorError)
            textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
        }
    }

    /**
     * With the clear button on, gaining focus shows the cross only when there is text; without it,
     * gaining focus changes nothing. Losing focus always restores the remembered icon.
     */
    private fun setRightIconOnFocusChanged(hasFocus: Boolean, text: Editable?) {
        if (hasFocus) {
            if (componentAttributes.enableClearButton) {
                if (text.isNullOrEmpty()) {
                    resetRightIcon()
                } else {
                    setRightIconWithClearIcon()
                }
            }
        } else {
            resetRightIcon()
        }
    }

    /**
     * Restores the remembered right icon tinted by state: iconSuccessSmall for SUCCESS,
     * iconErrorSmall for ERROR, iconDefault otherwise. The error icon click is first reset to just
     * request focus, dropping any clear or toggle action.
     */
    private fun resetRightIcon() {
        textInputLayout.setErrorIconOnClickListener { requestFocus() }
        var rightIconColor = R.color.iconDefault
        when (state) {
            OttoTextFieldState.SUCCESS -> {
                rightIconColor = R.color.iconSuccessSmall
            }
            OttoTextFieldState.ERROR -> {
                rightIconColor = R.color.iconErrorSmall
            }
            else -> {
                /* No need to change color */
            }
        }
        setRightIconWithTint(
            componentAttributes.rightIconResId,
            ContextCompat.getColor(context, rightIconColor)
        )
    }

    /**
     * Applied straight to the layout; unlike the descriptions below, it is not stored.
     */
    fun setLeftIconContentDescription(leftIconDescription: String?) {
        textInputLayout.startIconContentDescription = leftIconDescription
    }

    /**
     * Stored as well as applied, because the icon code puts it back after showing the clear or
     * password description.
     */
    fun setRightIconContentDescription(rightIconDescription: String?) {
        this.rightIconDescription = rightIconDescription
        textInputLayout.endIconContentDescription = rightIconDescription
    }

    /**
     * Stored only; read when the cross is shown.
     */
    fun setClearIconContentDescription(clearIconDescription: String?) {
        this.clearIconDescription = clearIconDescription
    }

    fun setShowPasswordIconContentDescription(showPasswordIconDescription: String?) {
        this.showPasswordIconDescription = showPasswordIconDescription
    }

    fun setHidePasswordIconContentDescription(hidePasswordIconDescription: String?) {
        this.hidePasswordIconDescription = hidePasswordIconDescription
    }

    /**
     * Installs a delegate that can replace the spoken text of the field; a null or empty
     * description keeps the typed text.
     */
    fun setTextFieldContentDescription(contentDescription: String?) {
        textInputLayout.setTextInputAccessibilityDelegate(
            CustomTextInputLayoutAccessibilityDelegate(
                textInputLayout,
                contentDescription
            )
        )
    }

    /**
     * Only this view's own state is frozen and thawed, so the inner edit text and layout do not
     * restore themselves over the values put back in onRestoreInstanceState.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * A null error is stored as the text "null", since toString runs on the nullable value; that
     * entry is only read back when the saved state is ERROR.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        bundle.putString(PARAM_TEXT_VALUE, text)
        bundle.putString(PARAM_ERROR_TEXT_VALUE, textInputLayoutView.error.toString())
        bundle.putString(PARAM_STATE, state.name)
        return bundle
    }

    /**
     * Text is restored before the state so the icon code sees the final text. The saved name has
     * to match an OttoTextFieldState constant, or valueOf throws. Anything that is not a Bundle
     * goes straight to the superclass.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val value = state as? Bundle
        if (value != null) {
            setTextValue(value.getString(PARAM_TEXT_VALUE))
            value.getString(PARAM_STATE)?.let {
                setTextFieldState(OttoTextFieldState.valueOf(it), value.getString(PARAM_ERROR_TEXT_VALUE))
            }
            super.onRestoreInstanceState(value.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Maps a saved state back to its setter; DISABLED only takes effect when disabled is already
     * true, because setDisabledState checks it.
     */
    private fun setTextFieldState(state: OttoTextFieldState, textFieldError: String? = null) {
        when (state) {
            OttoTextFieldState.DEFAULT -> setDefaultState()
            OttoTextFieldState.SUCCESS -> setSuccessState()
            OttoTextFieldState.DISABLED -> setDisabledState()
            OttoTextFieldState.ERROR -> setErrorState(textFieldError)
            else -> {
                /* No need to deal with other states */
            }
        }
    }

    /**
     * Builds the accessibility node from the layout: a non-empty description is read instead of
     * the typed text, the hint fills in when there is no text, and a non-empty error marks the
     * content invalid. Example: description "Card", hint "Number", text "12" gives node text
     * "Card" and isShowingHintText false; with no description and no text, the node text is the
     * hint and isShowingHintText is true.
     */
    private class CustomTextInputLayoutAccessibilityDelegate(
        private val layout: TextInputLayout,
        private val contentDescription: String?
    ) :
        TextInputLayout.AccessibilityDelegate(layout) {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            val editText = layout.editText
            var inputText: CharSequence? = editText?.text
            if (!contentDescription.isNullOrEmpty()) inputText = contentDescription
            val hintText = layout.hint
            val error = layout.error
            val showingText = !TextUtils.isEmpty(inputText)
            val hasHint = !TextUtils.isEmpty(hintText)
            val errorShowing = !TextUtils.isEmpty(error)
            if (showingText) {
                info.text = inputText
            } else if (hasHint) {
                info.text = hintText
            }
            if (hasHint) {
                info.hintText = hintText
                info.isShowingHintText = !showingText && hasHint
            }
            if (errorShowing) {
                info.error = error
                info.isContentInvalid = true
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; changing one stops
     * bundles saved under the old key from restoring.
     */
    companion object {
        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_TEXT_VALUE = "textValue"
        private const val PARAM_ERROR_TEXT_VALUE = "errorTextValue"
        private const val PARAM_STATE = "state"
    }
}
