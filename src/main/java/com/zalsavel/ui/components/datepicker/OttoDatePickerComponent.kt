package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.extentions.restoreChildViewStates
import com.zalsavel.ui.extentions.saveChildViewStates
import com.torlatro.internallibgenerator.R

class OttoDatePickerComponent
@JvmOverloads
constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  private lateinit var componentAttributes: OttoDatePickerAttributes

  var datePickerType: OttoDatePickerType = OttoDatePickerType.SINGLE
    set(value) {
      field = value
      // SINGLE uses the due date field alone, while RANGE also shows the delivery field as the end
      // of the range.
      when (value) {
        OttoDatePickerType.SINGLE -> deliveryDateOttoTextField.visibility = View.GONE
        OttoDatePickerType.RANGE -> deliveryDateOttoTextField.visibility = View.VISIBLE
      }
    }

  var singleDatePickerListener: SingleDateClickListener? = null
  var rangeDatePickerListener: RangeDateClickListener? = null

  // Order matters. initAttributes fills the lateinit componentAttributes that initUI reads, and
  // inflateView must run before anything that reaches the child fields through findViewById. The
  // SINGLE default in the property initializer does not run the setter, so visibility is first
  // applied in initUI.
  init {
    initAttributes(attrs)
    inflateView(context)
    initUI()
    initDatePickerTextField()
    initAccessibilityActions()
  }

  // Looked up on every access rather than cached, so it is only usable after inflateView has added
  // the layout.
  val dueDateOttoTextField: OttoTextField
    get() = findViewById(R.id.date_picker_due_date_textfield)

  val deliveryDateOttoTextField: OttoTextField
    get() = findViewById(R.id.date_picker_delivery_date_textfield)

  private fun initAttributes(attrs: AttributeSet?) {
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoDatePickerComponent)
    componentAttributes = OttoDatePickerAttributes(typedArray)
  }

  private fun inflateView(context: Context) {
    inflate(context, R.layout.component_date_picker, this)
  }

  private fun initUI() {
    datePickerType = componentAttributes.datePickerType
    setDatePickerState(componentAttributes.datePickerState)
    setDueDateHintText(componentAttributes.dueDateHintText)
    setDeliveryDateHintText(componentAttributes.deliveryDateHintText)
    setDatePickerErrorText(componentAttributes.datePickerErrorText)
    setDuoDateHintTextFieldContentDescription(
      componentAttributes.dueDateHintTextFieldContentDescription
    )
    setDeliveryDateHintTextFieldContentDescription(
      componentAttributes.deliveryDateHintTextFieldContentDescription
    )
    setRightIconContentDescription(componentAttributes.rightIconContentDescription)
    setGroupContentDescription(componentAttributes.groupContentDescription)
  }

  private fun setDatePickerState(state: OttoDatePickerState) {
    componentAttributes.datePickerState = state
    when (state) {
      OttoDatePickerState.DEFAULT -> {
        setDefaultState()
      }
      OttoDatePickerState.SUCCESS -> {
        setSuccessState()
      }
      OttoDatePickerState.ERROR -> {
        // ERROR is recorded in componentAttributes even when no error text is set, but then
        // neither field changes appearance.
        componentAttributes.datePickerErrorText.let {
          if (!it.isNullOrEmpty()) {
            setErrorState(componentAttributes.datePickerErrorText)
          }
        }
      }
      OttoDatePickerState.DISABLED -> {
        setDisabledState()
      }
    }
  }

  /**
   * Sets the default state to the textInputLayout views (Due And Delivery Dates)
   */
  fun setDefaultState() {
    dueDateOttoTextField.resetState()
    deliveryDateOttoTextField.resetState()
  }

  /**
   * Sets the success state to the textInputLayout views (Due And Delivery Dates)
   */
  fun setSuccessState() {
    dueDateOttoTextField.setSuccessState()
    deliveryDateOttoTextField.setSuccessState()
  }

  /**
   * Sets the error state to the textInputLayout views (Due And Delivery Dates)
   *
   * @param errorTextResource the error text to be shown
   */
  fun setErrorState(errorTextResource: Int) {
    dueDateOttoTextField.setErrorState(errorTextResource)
    deliveryDateOttoTextField.setErrorState(errorTextResource)
  }

  /**
   * Sets the error state to the textInputLayout views (Due And Delivery Dates)
   *
   * @param error the error text to be shown
   */
  fun setErrorState(error: String?) {
    dueDateOttoTextField.setErrorState(error)
    deliveryDateOttoTextField.setErrorState(error)
  }

  /**
   * Sets the disabled state to the textInputLayout views (Due And Delivery Dates)
   * and setting the filed states as disabled!
   */
  fun setDisabledState() {
    dueDateOttoTextField.disabled = true
    deliveryDateOttoTextField.disabled = true
    dueDateOttoTextField.setDisabledState()
    deliveryDateOttoTextField.setDisabledState()
  }

  private fun setDueDateHintText(hintDueDateText: String?) {
    componentAttributes.dueDateHintText = hintDueDateText
    dueDateOttoTextField.textInputLayoutView.hint = hintDueDateText
  }

  private fun setDeliveryDateHintText(hintDeliveryDateText: String?) {
    componentAttributes.deliveryDateHintText = hintDeliveryDateText
    deliveryDateOttoTextField.textInputLayoutView.hint = hintDeliveryDateText
  }

  private fun setDatePickerErrorText(@StringRes errorTextResource: Int) {
    componentAttributes.datePickerErrorText = context.getString(errorTextResource)
  }

  private fun setDatePickerErrorText(error: String?) {
    componentAttributes.datePickerErrorText = error
  }

  // Returns true so it can serve directly as the result of the long-click accessibility action.
  private fun onDatePickerClicked(): Boolean {
    requestFocus()
    when (datePickerType) {
      // Only the listener matching the current datePickerType is called. If that listener is null,
      // the tap only moves focus.
      OttoDatePickerType.SINGLE -> singleDatePickerListener?.onSingleDateClicked(this@OttoDatePickerComponent)
      OttoDatePickerType.RANGE -> rangeDatePickerListener?.onRangeDateClicked(this@OttoDatePickerComponent)
    }
    return true
  }

  private fun initDatePickerTextField() {
    // Set On Touch Listeners ...
    setDatePickerToggle(dueDateOttoTextField.editTextView)
    setDatePickerToggle(deliveryDateOttoTextField.editTextView)
  }

  private fun setDatePickerToggle(editText: TextInputEditText) {
    // Only ACTION_UP is consumed. Down and move events return false so the edit text's default
    // touch handling still runs. performClick keeps the click reported for accessibility before
    // the picker callback fires.
    editText.setOnTouchListener { _, motionEvent ->
      if (motionEvent.action == MotionEvent.ACTION_UP) {
        editText.performClick()
        onDatePickerClicked()
        true
      } else false
    }
  }

  var dueDateText: String?
    get() = dueDateOttoTextField.editTextView.text.toString()
    set(date) {
      dueDateOttoTextField.setTextValue(date)
    }

  val dueDateTextEditable: Editable?
    get() = dueDateOttoTextField.editTextView.text

  /**
   * Sets the values to the UI for the single selection.
   *
   * @param date represents the due date.
   */
  fun setSingleSelectDateText(date: String?) {
    dueDateText = date
  }

  /**
   * Sets the values to the UI for the range selection.
   *
   * @param dueDate represents the start date of the range.
   * @param deliverDate represents the end date of the range.
   */
  fun setRangeSelectDateText(dueDate: String?, deliverDate: String?) {
    dueDateText = dueDate
    deliverDateText = deliverDate
  }

  var deliverDateText: String?
    get() = deliveryDateOttoTextField.editTextView.text.toString()
    set(date) {
      deliveryDateOttoTextField.setTextValue(date)
    }

  val deliverDateTextEditable: Editable?
    get() = deliveryDateOttoTextField.editTextView.text

  /**
   * Sets the listener notified when a date field is clicked in single selection mode.
   *
   * @param clickListener represents the click listener object.
   */
  fun setSingleDateClickerListener(clickListener: SingleDateClickListener? = null) {
    this.singleDatePickerListener = clickListener
  }

  /**
   * Sets the listener notified when a date field is clicked in range selection mode.
   *
   * @param clickListener represents the click listener object.
   */
  fun setRangeDateClickerListener(clickListener: RangeDateClickListener? = null) {
    this.rangeDatePickerListener = clickListener
  }

  /**
   * Sets the right icon content description
   *
   * @param contentDescription represents the content description that will be used by talk back.
   */
  fun setRightIconContentDescription(contentDescription: String?) {
    dueDateOttoTextField.textInputLayoutView.setEndIconContentDescription(contentDescription)
    deliveryDateOttoTextField.textInputLayoutView.setEndIconContentDescription(
      contentDescription
    )
  }

  /**
   * Sets the content description for the delivery date text input field.
   *
   * @param contentDescription represents the content description that will be used by talk back.
   */

  fun setDeliveryDateHintTextFieldContentDescription(contentDescription: String?) {
    deliveryDateOttoTextField.setTextFieldContentDescription(contentDescription)
  }

  /**
   * Sets the content description for the due date text input field
   *
   * @param contentDescription represents the content description that will be used by talk back.
   */
  fun setDuoDateHintTextFieldContentDescription(contentDescription: String?) {
    dueDateOttoTextField.setTextFieldContentDescription(contentDescription)
  }

  /**
   * Sets the group content description
   * @param contentDescription represents the content description that will be used by talk back.
   */
  fun setGroupContentDescription(contentDescription: String?) {
    this.contentDescription = contentDescription
  }

  private fun initAccessibilityActions() {
    // Replaces the long-click action with a null label, so accessibility services trigger the same
    // picker callback as a tap.
    ViewCompat.replaceAccessibilityAction(
      this,
      AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, null
    ) { _, _ ->
      this.onDatePickerClicked()
    }
  }

  // Children are kept out of the shared container, and their state travels inside this view's
  // SavedState instead. Every instance inflates the same layout with fixed child ids, so several
  // components on one screen would otherwise overwrite each other's field state.
  override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
    dispatchFreezeSelfOnly(container)
  }

  override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
    dispatchThawSelfOnly(container)
  }

  override fun onSaveInstanceState(): Parcelable {
    val superState: Parcelable? = super.onSaveInstanceState()
    return SavedState(superState).also {
      it.childrenStates = saveChildViewStates(this)
    }
  }

  override fun onRestoreInstanceState(state: Parcelable) {
    // A state not built by this class is handed to the superclass unchanged.
    if (state is SavedState) {
      super.onRestoreInstanceState(state.superState)
      state.childrenStates?.let {
        restoreChildViewStates(this, it)
      }
    } else {
      super.onRestoreInstanceState(state)
    }
  }

  class SavedState : BaseSavedState {
    var childrenStates: SparseArray<Parcelable>? = null

    internal constructor(superState: Parcelable?) : super(superState)

    internal constructor(source: Parcel) : super(source) {
      // Uses this class's loader so the child Parcelables can be recreated.
      childrenStates = source.readSparseArray(javaClass.classLoader)
    }

    /**
     * Write order must mirror the Parcel constructor: superclass state first, then the children's
     * states.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
      super.writeToParcel(out, flags)
      out.writeSparseArray(childrenStates as SparseArray<Any>)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SavedState> =
        object : Parcelable.Creator<SavedState> {
          override fun createFromParcel(source: Parcel): SavedState {
            return SavedState(
              source
            )
          }

          override fun newArray(size: Int): Array<SavedState?> {
            return arrayOfNulls(size)
          }
        }
    }
  }

  interface SingleDateClickListener {
    fun onSingleDateClicked(datePickerComponent: OttoDatePickerComponent)
  }

  interface RangeDateClickListener {
    fun onRangeDateClicked(datePickerComponent: OttoDatePickerComponent)
  }
}
