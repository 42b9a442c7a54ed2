/*
 * A form field that shows a read-only text field and, when tapped, opens an options dialog
 * fragment built from selectOptionList. The dialog reports picks back through onItemsSelected,
 * which writes the chosen names into the field and forwards them to the single or multiple
 * listener. Assigning selectOptionList applies any options already marked SELECTED without firing
 * listeners. Styled attributes are read before inflation because they pick the layout, and UI
 * setup needs the inflated field. State saving skips the child views and stores the field text and
 * option list in one Bundle.
 */
package com.zalsavel.ui.components.select

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType.TYPE_NULL
import android.util.AttributeSet
import android.util.SparseArray
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.extentions.getAppCompatActivity
import com.torlatro.internallibgenerator.R

class OttoSelect @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.style.OttoSelect
) : ConstraintLayout(context, attrs, defStyleAttr),
    OttoSelectOptionsDialogFragment.OnDialogItemSelected {

    companion object {
        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_OPTION_VALUE = "optionValue"
        private const val PARAM_OPTIONS_VALUE = "optionsValue"
        /**
         * Fragment tag used when the options dialog is shown.
         */
        private const val DIALOG = "OttoSelectOptionsDialogFragment"
    }

    private var helperText: String? = null
    private var isMultiSelect = false
    private var onSingleItemClickedListener: OnSingleItemClicked? = null
    private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null
    private var selectedItems: List<OttoSelectOption> = listOf()
    private var titleText: String? = null
    private var multiCtaText: String? = null
    private var selectOptionsDialog: OttoSelectOptionsDialogFragment? = null
    private var navigationIconContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var selectType: OttoSelectType = OttoSelectType.SINGLE
    /**
     * Every assignment runs setSelectAdapter, so a list containing SELECTED options updates the
     * field text at once; state restore also goes through this setter.
     */
    var selectOptionList: OttoSelectOptionList? = null
        set(value) {
            field = value
            setSelectAdapter()
        }

    private var selectButtonOnTouchListener: () -> Unit = { onSelectFieldClicked() }
    private lateinit var componentAttributes: OttoSelectAttributes

    /**
     * Looked up by id on each access, so it only resolves after inflateViews has run.
     */
    val selectTextField: OttoTextField
        get() = findViewById(R.id.select_text_field)
    /**
     * Recomputed on every read by filtering for SELECTED; empty when no list is set.
     */
    val selectedOptions: List<OttoSelectOption>
        get() = selectOptionList?.selectOptions?.filter { it.state == OttoSelectOptionState.SELECTED }.orEmpty()
    val selectComponentDialog: OttoSelectOptionsDialogFragment?
        get() = selectOptionsDialog

    /**
     * Order matters: initAttributes fills the lateinit componentAttributes that inflateViews
     * reads, and initUI needs select_text_field, which exists only after inflation.
     */
    init {
        initAttributes(attrs)
        inflateViews(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val styleAttribute =
            context.obtainStyledAttributes(attrs, R.styleable.OttoSelect)
        componentAttributes = OttoSelectAttributes(styleAttribute)
    }

    /**
     * isSmall picks the compact layout; either layout is attached to this view.
     */
    private fun inflateViews(context: Context) {
        if (componentAttributes.isSmall) {
            inflate(context, R.layout.component_select_small, this)
        } else if (!componentAttributes.isSmall) {
            inflate(context, R.layout.component_select, this)
        }
    }

    private fun initUI() {
        val textField = selectTextField
        textField.setHintText(componentAttributes.hintText)
        textField.setTfcDisabled(componentAttributes.isDisabled)
        textField.setRequestFocus(componentAttributes.requestFocus)
        textField.setHelperText(componentAttributes.helperText)
        textField.setPlaceHolderText(componentAttributes.placeHolderText)
        setSelectType(componentAttributes.selectType)
        textField.setRightIconWithTint(
            R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m,
            ContextCompat.getColor(textField.context, R.color.iconDefault)
        )
        // The inner edit text cannot take focus and has TYPE_NULL input, so a tap brings up no
        // keyboard and only reaches the click listener set below.
        val editText = textField.editTextView
        editText.isFocusable = false
        editText.isFocusableInTouchMode = false
        editText.isCursorVisible = false
        editText.inputType = TYPE_NULL
        setOnTouchOpenSelectListener(editText)
        // The hint text doubles as the dialog title passed to newInstance.
        titleText = componentAttributes.hintText
        multiCtaText = componentAttributes.multiCtaText
        setSelectComponentContentDescription(componentAttributes.contentDescription)
        navigationIconContentDescription =
            componentAttributes.navigationIconContentDescription
        ctaContentDescription = componentAttributes.ctaContentDescription
        setDisabledState()
    }

    /**
     * isMultiSelect is true only for MULTIPLE, so SINGLE_RADIO_BUTTON gets the single-selection
     * check in initDefaultOptions.
     */
    fun setSelectType(selectType: OttoSelectType) {
        this.selectType = selectType
        isMultiSelect = selectType == OttoSelectType.MULTIPLE
    }

    fun setMultiCtaText(multiCtaText: String?) {
        this.multiCtaText = multiCtaText
    }

    /**
     * Acts only when at least one option is SELECTED; for example, options A (SELECTED) and B make
     * the field show "A", while a list with nothing selected leaves the text as it was.
     */
    private fun setSelectAdapter() {
        val selectOptionList = selectOptionList
        if (selectOptionList?.selectOptions?.any { it.state == OttoSelectOptionState.SELECTED } == true) {
            initDefaultOptions(selectOptionList)
        }
    }

    /**
     * For non-multiple types, more than one preselected option makes require throw
     * IllegalArgumentException. Passing false fills the field without notifying listeners.
     */
    private fun initDefaultOptions(selectOptions: OttoSelectOptionList) {
        selectOptions.run {
            if (!isMultiSelect) {
                val selectedOptionCount =
                    selectOptions.selectOptions.count { it.state == OttoSelectOptionState.SELECTED }
                require(selectedOptionCount <= 1) { "Single select can not have multiple selected options" }
            }
            onItemsSelected(selectOptions.selectOptions.filter { it.state == OttoSelectOptionState.SELECTED }, false)
        }
    }

    /**
     * Each opening dismisses any earlier dialog and builds a fresh one from the current options,
     * title, CTA text and descriptions. Nothing opens if the context yields no AppCompatActivity
     * or no option list is set.
     */
    private fun initSelectListDialogFragment() {
        (context.getAppCompatActivity())?.run {
            val fragmentManager = this.supportFragmentManager
            selectOptionsDialog?.dismiss()
            selectOptionList?.run {
                selectOptionsDialog =
                    OttoSelectOptionsDialogFragment.newInstance(
                        selectOptions,
                        titleText,
                        multiCtaText,
                        selectType,
                        navigationIconContentDescription,
                        ctaContentDescription,
                        this@OttoSelect
                    )
                selectOptionsDialog?.let {
                    if (!it.isAdded) {
                        // Flushes queued fragment transactions before show is called.
                        fragmentManager.executePendingTransactions()
                        it.show(fragmentManager, DIALOG)
                    }
                }
            }
        }
    }

    fun setText(text: String) {
        selectTextField.setTextValue(text)
    }

    fun setHelperText(helperText: CharSequence?) {
        selectTextField.setHelperText(helperText)
    }

    fun setDisabledState() {
        selectTextField.setDisabledState()
    }

    fun setErrorState(@StringRes errorTextResource: Int) {
        selectTextField.setErrorState(errorTextResource)
    }

    fun resetState() {
        selectTextField.resetState()
    }

    /**
     * Replaces the edit text's click listener, so a tap no longer opens the dialog unless block
     * does so; the default empty block makes taps do nothing.
     */
    fun setSelectButtonOnTouchListener(block: () -> Unit = {}) {
        selectButtonOnTouchListener = block
        selectTextField.editTextView.setOnClickListener {
            block()
        }
    }

    private fun setOnTouchOpenSelectListener(editText: TextInputEditText) {
        editText.setOnClickListener {
            onSelectFieldClicked()
        }
    }

    private fun onSelectFieldClicked() {
        initSelectListDialogFragment()
    }

    /**
     * The left icon is set only for SINGLE, not SINGLE_RADIO_BUTTON; a null icon leaves any
     * earlier icon in place.
     */
    private fun setItemIcon(@DrawableRes iconResId: Int?) {
        if (iconResId != null && selectType == OttoSelectType.SINGLE) {
            selectTextField.setLeftIconWithTint(
                iconResId,
                ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme)
            )
        }
    }

    private fun initItemsSelected(options: List<OttoSelectOption>) {
        when (selectType) {
            OttoSelectType.SINGLE, OttoSelectType.SINGLE_RADIO_BUTTON -> if (options.isNotEmpty()) {
                setText(options[0].name)
                setItemIcon(options[0].iconResId)
                onSingleItemClickedListener?.singleItemClicked(options[0])
            }
            OttoSelectType.MULTIPLE ->
                with(options.joinToString { it.name }) {
                    setText(this)
                    onMultipleItemsSelectedListener?.multipleItemsSelected(options)
                }
            else -> {
            }
        }
    }

    /**
     * Called by the dialog and by initDefaultOptions. Single types use only the first option, and
     * an empty list changes nothing. MULTIPLE joins names with the default ", " separator, so A
     * and B show "A, B" and an empty list clears the text. Listeners fire only when withClickEvent
     * is true; other select types fall through to the empty branch.
     */
    override fun onItemsSelected(options: List<OttoSelectOption>, withClickEvent: Boolean) {
        when (selectType) {
            OttoSelectType.SINGLE, OttoSelectType.SINGLE_RADIO_BUTTON -> if (options.isNotEmpty()) {
                setText(options[0].name)
                setItemIcon(options[0].iconResId)
                if (withClickEvent) {
                    onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }

            OttoSelectType.MULTIPLE ->
                with(options.joinToString { it.name }) {
                    setText(this)
                    if (withClickEvent) {
                        onMultipleItemsSelectedListener?.multipleItemsSelected(options)
                    }
                }
            else -> {
            }
        }
    }

    /**
     * Replaces any previous listener; only one is held at a time.
     */
    fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
        this.onSingleItemClickedListener = listener
    }

    fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
        this.onMultipleItemsSelectedListener = listener
    }

    /**
     * Read only when the dialog is next created, so a change takes effect on the next opening.
     */
    fun setNavigationIconContentDescription(navigationIconContentDescription: String?) {
        this.navigationIconContentDescription = navigationIconContentDescription
    }

    /**
     * Also read only at dialog creation time.
     */
    fun setCTAContentDescription(ctaContentDescription: String?) {
        this.ctaContentDescription = ctaContentDescription
    }

    fun setSelectComponentContentDescription(contentDescription: String?) {
        setContentDescription(contentDescription)
    }

    // Save the component state

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        // Freezing self only keeps the inner text field from saving its own state; this view saves
        // the text in its Bundle instead.
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * The Bundle holds the parent state, the current field text and the option list.
     */
    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        putString(PARAM_OPTION_VALUE, selectTextField.text)
        putParcelable(PARAM_OPTIONS_VALUE, selectOptionList)
    }

    /**
     * The text is restored first; assigning selectOptionList then reruns setSelectAdapter, which
     * can overwrite that text from the SELECTED options. A non-Bundle state goes straight to the
     * parent.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            this.selectTextField.setTextValue(state.getString(PARAM_OPTION_VALUE))
            // The type check skips a missing or foreign parcelable, leaving the current list
            // unchanged.
            if (state.getParcelable<Parcelable>(PARAM_OPTIONS_VALUE) is OttoSelectOptionList) {
                selectOptionList = state.getParcelable(PARAM_OPTIONS_VALUE)
            }
            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    interface OnSingleItemClicked {
        fun singleItemClicked(option: OttoSelectOption?)
    }

    interface OnMultipleItemsSelected {
        fun multipleItemsSelected(selectedOptions: List<OttoSelectOption>?)
    }
}
