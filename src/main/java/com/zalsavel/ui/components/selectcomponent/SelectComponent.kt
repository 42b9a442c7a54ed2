/*
 * Wraps a Material text input in a FrameLayout so it acts as a read-only select field: tapping it,
 * or triggering its click actions through accessibility services, shows a dialog fragment listing
 * options, and the chosen option names are written back into the field. Construction reads the XML
 * attributes, inflates a small or regular layout, styles the child views and then recycles the
 * attributes, in that order. Options arrive later through setSelectOptionList, which builds both
 * the dropdown adapter and the dialog and applies any preselected options at once. The adapter and
 * the dialog both call back into this component, which updates text, icon and visual state before
 * forwarding the result to the listener the caller registered.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.ui.extentions.getAppCompatActivity
import com.torlatro.internallibgenerator.R

/**
 * Serves as the callback target for its own adapter and dialog, so a selection from either source
 * goes through the same text and icon updates. A private state field tracks default, populated,
 * active, error and disabled, and most state setters also swap or retint the end icon.
 */
@Deprecated("This component is deprecated, please migrate to OttoSelect")
class SelectComponent @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr),
    SelectComponentAdapter.OnSingleItemClicked,
    SelectComponentAdapter.OnMultipleItemsSelected,
    SelectComponentDialogFragment.OnDialogSingleItemClicked,
    SelectComponentDialogFragment.OnDialogMultipleItemsSelected {

    /**
     * The XML type attribute is used as an index into these entries, so 0 is SINGLE, 1 is
     * SINGLE_RADIOBUTTON and 2 is MULTI. Only MULTI turns on multi-select handling, and only
     * SINGLE shows an option icon at the start of the field.
     */
    enum class Type {
        SINGLE,
        SINGLE_RADIOBUTTON,
        MULTI,
    }

    private enum class State(val state: String) {
        DEFAULT("default"),
        POPULATED("populated"),
        ACTIVE("active"),
        ERROR("error"),
        DISABLED("disabled")
    }

    /**
     * Read only by initAttributes and recycled at the end of the init block, so it must not be
     * used after construction.
     */
    private val attributes =
        context.obtainStyledAttributes(attributeSet, R.styleable.OttoSelect)

    /**
     * Replaced with a new instance each time an option list is set. It stays null until then, and
     * tapping the field then shows no dialog.
     */
    var selectComponentDialog: SelectComponentDialogFragment? = null
        private set

    private val selectButtonTextView: AutoCompleteTextView
    private val selectButtonLayout: TextInputLayout

    private var onSingleItemClickedListener: OnSingleItemClicked? = null
    private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null
    private var onOptionsShownListener: OnOptionsShownListener? = null

    private var hintText: String? = null
    private var helperText: String? = null
    private var disabled: Boolean = false
    private var isSmall: Boolean = false
    private var isMultiSelect: Boolean = false
    private var requestFocus: Boolean = false
    private var scContentDescription: String? = null
    private var scNavigationIconContentDescription: String? = null
    private var scCTAContentDescription: String? = null
    private var titleResId: Int? = null
    private var multiCtaTitleResId: Int? = null
    private var iconResId: Int = 0
    private var state: State = State.DEFAULT
    private var type: Type = Type.SINGLE
    /**
     * Must be set through setSelectOptionList before getSelectOptionList or getSelectedOptions is
     * called, otherwise the lateinit access throws.
     */
    private lateinit var selectOptionList: SelectOptionList

    init {
        initAttributes()
        inflateViews(context)

        selectButtonTextView = findViewById(R.id.select_button_textview)
        selectButtonLayout = findViewById(R.id.select_button)

        initChildViews(context)
        attributes.recycle()
    }

    /**
     * Can be called again to swap options; every call rebuilds the adapter and the dialog and
     * reapplies the preselected options.
     */
    fun setSelectOptionList(options: SelectOptionList) {
        this.selectOptionList = options
        setSelectAdapter()
    }

    fun getSelectOptionList() = this.selectOptionList

    lateinit var selectAdapter: SelectComponentAdapter
        private set

    fun getSelectedOptions() = selectAdapter.getSelectedItems()

    /**
     * Passes this component twice, once for each listener role that the adapter and the dialog
     * expect.
     */
    private fun setSelectAdapter() {
        val selectOptions = selectOptionList.selectOptions
        selectAdapter =
            SelectComponentAdapter(context, selectOptions, this@SelectComponent, type, this)
        selectComponentDialog = SelectComponentDialogFragment.newInstance(
            selectOptionList,
            titleResId,
            multiCtaTitleResId,
            type,
            scNavigationIconContentDescription,
            scCTAContentDescription,
            this@SelectComponent,
            this@SelectComponent
        )
        selectButtonTextView.setAdapter(selectAdapter)

        // Listeners registered before this point are notified of the preselected options, because
        // initDefaultOptions goes through the same callbacks as a user choice.
        val hasPreselectedOption = selectOptionList.selectOptions.any { option ->
            option.state == SelectOptionState.SELECTED
        }

        if (hasPreselectedOption) {
            initDefaultOptions(selectOptionList)
        }
    }

    /**
     * isSmall must already be set by initAttributes, which is why the init block reads the
     * attributes before inflating.
     */
    private fun inflateViews(context: Context) {
        when {
            isSmall -> inflate(context, R.layout.select_button_small, this)
            !isSmall -> inflate(context, R.layout.select_button, this)
        }
    }

    private fun initAttributes() {
        type = Type.values()[attributes.getInt(R.styleable.OttoSelect_sc_type, 0)]
        isMultiSelect = type == Type.MULTI
        isSmall = attributes.getBoolean(R.styleable.OttoSelect_sc_useSmall, false)
        disabled = attributes.getBoolean(R.styleable.OttoSelect_sc_disabled, false)
        requestFocus = attributes.getBoolean(R.styleable.OttoSelect_sc_requestFocus, false)
        helperText = attributes.getString(R.styleable.OttoSelect_sc_helperText)
        hintText = attributes.getString(R.styleable.OttoSelect_sc_label)

        // Resolves to 0 when the label attribute is a literal string rather than a string
        // resource, and that value is still handed to the dialog as its title id.
        titleResId = attributes.getResourceId(R.styleable.OttoSelect_sc_label, 0)
        multiCtaTitleResId = attributes.getResourceId(R.styleable.OttoSelect_sc_multiCtaTitle, 0)

        // The right-pointing arrow is the resting icon that the reset, populated and disabled
        // states all go back to.
        iconResId = R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m
        scContentDescription = attributes.getString(R.styleable.OttoSelect_sc_contentDescription)
        scNavigationIconContentDescription =
                attributes.getString(R.styleable.OttoSelect_sc_navigationIconContentDescription)
        scCTAContentDescription =
                attributes.getString(R.styleable.OttoSelect_sc_ctaContentDescription)
    }

    private fun initChildViews(context: Context) {
        selectButtonLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        selectButtonTextView.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        selectButtonLayout.hint = hintText
        selectButtonLayout.labelFor = selectButtonTextView.id
        selectButtonLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
        setIconWithTint(
            strokeIcon = iconResId,
            tint = ContextCompat.getColor(context, R.color.iconDefault)
        )

        // With no cursor and TYPE_NULL the keyboard does not open, so the text can only change by
        // picking options.
        selectButtonTextView.isCursorVisible = false
        selectButtonTextView.setInputType(InputType.TYPE_NULL)

        setOnFocusChangeListener(selectButtonTextView)
        setOnTouchOpenSelectListener(selectButtonTextView)

        if (requestFocus) {
            selectButtonTextView.requestFocus()
        }

        setSelectComponentContentDescription(scContentDescription)
        setHelperText()
        setDisabledState()
        initAccessibility()
    }

    fun setSelectComponentContentDescription(contentDescription: String?) {
        selectButtonLayout.contentDescription = contentDescription
    }

    /**
     * Single select example: options A, B (selected), C give onSingleItemClicked(B, 1) and the
     * field shows "B". Multi select example: A and C selected give the text "A, C", since
     * joinToString separates with ", " by default.
     */
    private fun initDefaultOptions(selectOptionList: SelectOptionList) {
        if (isMultiSelect) {
            val multipleDefaultOptions = selectOptionList.selectOptions.filter { option ->
                option.state == SelectOptionState.SELECTED
            }

            onMultipleItemsSelected(multipleDefaultOptions)
        } else {
            val singleDefaultOptionCount = selectOptionList.selectOptions.count { option ->
                option.state == SelectOptionState.SELECTED
            }

            // The first call below cannot fail here, because setSelectAdapter only calls this
            // method when at least one option is selected; this check rejects two or more.
            require(singleDefaultOptionCount <= 1) {
                "Single select can not have multiple selected options"
            }

            val singleDefaultOption = selectOptionList.selectOptions.first { option ->
                option.state == SelectOptionState.SELECTED
            }

            onSingleItemClicked(
                option = singleDefaultOption,
                position = selectOptionList.selectOptions.indexOf(element = singleDefaultOption)
            )
        }
    }

    /**
     * Does nothing when the context does not resolve to an AppCompatActivity, when no dialog has
     * been built (null is not equal to false) or when the dialog is already added, which keeps
     * repeated taps from showing it twice.
     */
    private fun initSelectListDialogFragment() {
        context.getAppCompatActivity()?.let { appCompatActivity ->
            val fragmentManager = appCompatActivity.supportFragmentManager
            if (selectComponentDialog?.isAdded == false) {
                // Runs any queued fragment transactions before show adds the dialog under the
                // "dialog" tag.
                fragmentManager.executePendingTransactions()
                selectComponentDialog?.show(fragmentManager, DIALOG)
            }
        }
    }

    /**
     * A null or blank helper text leaves the helper line disabled. The padding is applied to the
     * helper view only after the helper text has been enabled and set.
     */
    fun setHelperText() {
        helperText?.let { helperText ->
            if (helperText.isNotBlank()) {
                selectButtonLayout.isHelperTextEnabled = true
                selectButtonLayout.helperText = this.helperText
                val helperTextView: AppCompatTextView = findViewById(R.id.textinput_helper_text)
                val topPadding = resources.getDimension(R.dimen.grid_1x).toInt()
                helperTextView.setPadding(0, topPadding, 0, 0)
            }
        }
    }

    /**
     * Acts only when the disabled attribute was true and the state is not already DISABLED, so
     * repeated calls change nothing; no method in this class turns the field back on.
     */
    fun setDisabledState() {
        if (disabled && state != State.DISABLED) {
            selectButtonLayout.isHintEnabled = false
            selectButtonTextView.isFocusableInTouchMode = false
            selectButtonTextView.isClickable = false
            selectButtonTextView.isLongClickable = false
            selectButtonTextView.isEnabled = false
            selectButtonLayout.boxBackgroundColor =
                ContextCompat.getColor(context, R.color.backgroundGroupedPrimary)
            selectButtonLayout.boxStrokeColor =
                ContextCompat.getColor(context, R.color.textfield_border_selector)
            setIconWithTint(
                strokeIcon = iconResId,
                tint = ContextCompat.getColor(context, R.color.iconDisabled)
            )
            state = State.DISABLED
        }
    }

    /**
     * The error stays until setText, resetState or a loss of focus, each of which clears it;
     * losing focus goes through resetState.
     */
    fun setErrorState(@StringRes resId: Int) {
        selectButtonLayout.error = context.getString(resId)
        selectButtonLayout.errorIconDrawable = VectorDrawableCompat.create(
            resources,
            R.drawable.otto_icon_circles_warning_s,
            context.theme
        )
        val errorTextView = findViewById<AppCompatTextView>(R.id.textinput_error)
        val topPadding = resources.getDimension(R.dimen.grid_1x).toInt()
        errorTextView.setPadding(0, topPadding, 0, 0)
        state = State.ERROR
    }

    /**
     * Not called from within this class; the up arrow it shows is replaced by the right arrow on
     * the next reset or populated state.
     */
    fun setActiveState() {
        selectButtonTextView.requestFocus()
        setIconWithTint(
            strokeIcon = R.drawable.otto_icon_simpleandarrows_simple_arrow_up_m,
            tint = ContextCompat.getColor(context, R.color.iconDefault)
        )
        state = State.ACTIVE
    }

    private fun setPopulatedState() {
        selectButtonLayout.error = null
        setIconWithTint(
            strokeIcon = iconResId,
            tint = ContextCompat.getColor(context, R.color.iconDefault)
        )
        state = State.POPULATED
    }

    fun resetState() {
        selectButtonLayout.error = null
        setIconWithTint(
            strokeIcon = iconResId,
            tint = ContextCompat.getColor(context, R.color.iconDefault)
        )
        state = State.DEFAULT
    }

    /**
     * Ids of 0 or below are ignored, so callers can pass 0 to mean no icon. The same tint is given
     * for activated and non-activated states, so the icon color does not change with activation,
     * and the tint is also set on the drawable directly.
     */
    fun setIconWithTint(@DrawableRes strokeIcon: Int, tint: Int) {
        if (strokeIcon > 0) {
            val vectorDrawableCompat =
                VectorDrawableCompat.create(context.resources, strokeIcon, context.theme)
            // The drawable is mutated so tinting it does not affect other users of the same
            // resource.
            val wrappedIcon = DrawableCompat.wrap(vectorDrawableCompat!!).mutate()

            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )

            val colors = intArrayOf(
                tint,
                tint
            )

            selectButtonLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            selectButtonLayout.setEndIconDrawable(wrappedIcon)
            selectButtonLayout.setEndIconTintList(ColorStateList(states, colors))

            DrawableCompat.setTint(wrappedIcon, tint)
        }
    }

    /**
     * Losing focus always resets to DEFAULT, which clears any error message and the active arrow.
     */
    private fun setOnFocusChangeListener(selectButtonTextView: AutoCompleteTextView) {
        selectButtonTextView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus.not()) {
                resetState()
            }
        }
    }

    /**
     * Restores the default touch behavior of opening the dialog, but the accessibility actions
     * keep running whatever lambda setSelectButtonOnTouchListener last stored.
     */
    fun enableSelectButtonOnTouchOpenSelect() {
        setOnTouchOpenSelectListener(selectButtonTextView)
    }

    /**
     * Replaces the touch handling, so a touch no longer opens the dialog and only onTouch runs.
     * Both touch handlers consume ACTION_DOWN after calling performClick and let every other event
     * through.
     */
    fun setSelectButtonOnTouchListener(onTouch: () -> Unit = {}) {
        // also used by the accessibility click actions
        selectButtonOnTouchListener = onTouch
        selectButtonTextView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                selectButtonTextView.performClick()
                onTouch()
                true
            } else {
                false
            }
        }
    }

    /**
     * Initialized after the init block has run, but only read when an accessibility action fires,
     * by which time it holds either this default or the lambda from
     * setSelectButtonOnTouchListener.
     */
    private var selectButtonOnTouchListener: () -> Unit = { onSelectFieldClicked() }

    private fun setOnTouchOpenSelectListener(selectButton: AutoCompleteTextView) {
        selectButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                selectButton.performClick()
                onSelectFieldClicked()
                true
            } else {
                false
            }
        }
    }

    /**
     * Default target of touches and accessibility actions; the options-shown listener is notified
     * even when initSelectListDialogFragment showed nothing.
     */
    private fun onSelectFieldClicked() {
        selectButtonTextView.requestFocus()
        initSelectListDialogFragment()
        onOptionsShownListener?.onOptionsShown()
    }

    /**
     * Click and long click both run the same stored lambda, are labeled with the component content
     * description and report the action as handled.
     */
    private fun initAccessibility() {
        ViewCompat.replaceAccessibilityAction(
            selectButtonTextView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
            scContentDescription,
            { _, _ ->
                selectButtonOnTouchListener()
                true
            }
        )
        ViewCompat.replaceAccessibilityAction(
            selectButtonTextView,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK,
            scContentDescription,
            { _, _ ->
                selectButtonOnTouchListener()
                true
            }
        )
    }

    /**
     * Any text set here moves the state to POPULATED and clears an existing error.
     */
    fun setText(text: String) {
        setPopulatedState()
        selectButtonTextView.setText(text)
    }

    /**
     * Only the SINGLE type shows a start icon; for other types or a null icon any earlier start
     * icon is removed, so choosing an option without an icon clears the previous one.
     */
    private fun setItemIcon(@DrawableRes itemIcon: Int?) {
        if (itemIcon != null && type == Type.SINGLE) {
            val vectorDrawableCompat =
                VectorDrawableCompat.create(context.resources, itemIcon, context.theme)
            val wrappedIcon = DrawableCompat.wrap(vectorDrawableCompat!!).mutate()
            (wrappedIcon.mutate() as VectorDrawableCompat).setTint(
                ResourcesCompat.getColor(
                    resources,
                    R.color.iconDefault,
                    context.theme
                )
            )
            selectButtonLayout.startIconDrawable = wrappedIcon
        } else {
            selectButtonLayout.startIconDrawable = null
        }
    }

    /**
     * The dialog callbacks and the adapter callbacks below do the same work, so the field looks
     * the same whichever source reports the choice.
     */
    override fun dialogSingleItemClicked(option: SelectOption, position: Int) {
        setText(option.name)
        setItemIcon(option.iconResId)
        onSingleItemClickedListener?.singleItemClicked(option, position)
    }

    /**
     * An empty list gives an empty string, so the field text is cleared while the state still
     * becomes POPULATED.
     */
    override fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        setText(selectedOptions.joinToString { it.name })
        onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
    }

    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        setText(selectedOptions.joinToString { it.name })
        onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
    }

    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        setText(option.name)
        setItemIcon(option.iconResId)
        onSingleItemClickedListener?.singleItemClicked(option, position)
    }

    fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
        onSingleItemClickedListener = listener
    }

    fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
        onMultipleItemsSelectedListener = listener
    }

    fun setOnOptionsShownListener(listener: OnOptionsShownListener) {
        onOptionsShownListener = listener
    }

    interface OnSingleItemClicked {
        fun singleItemClicked(option: SelectOption, position: Int)
    }

    interface OnMultipleItemsSelected {
        fun multipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    interface OnOptionsShownListener {
        fun onOptionsShown()
    }

    companion object {
        private const val DIALOG = "dialog"
    }
}

/**
 * Wraps a Kotlin lambda in the listener interface; passing null installs a listener that does
 * nothing, replacing any earlier one. The two functions below follow the same pattern.
 */
fun SelectComponent.setOnSingleItemClickedListener(block: ((SelectOption, Int) -> Unit)?) {
    setOnSingleItemClickedListener(object : SelectComponent.OnSingleItemClicked {
        override fun singleItemClicked(option: SelectOption, position: Int) {
            block?.invoke(option, position)
        }
    })
}

fun SelectComponent.setOnMultipleItemsSelectedListener(block: ((List<SelectOption>) -> Unit)?) {
    setOnMultipleItemsSelectedListener(object : SelectComponent.OnMultipleItemsSelected {
        override fun multipleItemsSelected(selectedOptions: List<SelectOption>) {
            block?.invoke(selectedOptions)
        }
    })
}

fun SelectComponent.setOnOptionsShownListener(block: (() -> Unit)?) {
    setOnOptionsShownListener(object : SelectComponent.OnOptionsShownListener {
        override fun onOptionsShown() {
            block?.invoke()
        }
    })
}
