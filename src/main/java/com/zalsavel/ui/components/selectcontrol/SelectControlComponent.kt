/*
 * Builds a checkable row from an inflated layout that holds a background, an indicator image, a
 * label and a hint text, and keeps the checked and error flags in sync with drawable state,
 * accessibility and registered listeners. The init block reads styled attributes, inflates the
 * layout and then applies the attributes, and the view getters only resolve after that inflation.
 * A click, toggle or setChecked goes through setCheckedAction, which notifies listeners, updates
 * the indicator and refreshes drawable state. Subclasses can replace the indicator behaviour by
 * overriding toggleIndicatorVisibility.
 */
package com.zalsavel.ui.components.selectcontrol

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.removeAccessibleTouchTarget
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

@SuppressLint("Recycle")
open class SelectControlComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    RelativeLayout(context, attrs, defStyleAttr),
    Checkable {

    /**
     * Callback fired by setCheckedAction only when the checked value really changes, with this
     * component as the view.
     */
    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: View, isChecked: Boolean)
    }

    /**
     * These getters run findViewById on every access, so they resolve only after inflateView has
     * added the layout.
     */
    val selectControlBackground: RelativeLayout
        get() = findViewById(R.id.select_control_background)

    val selectControlIndicator: CheckableImageView
        get() = findViewById(R.id.select_control_indicator)

    val selectControlLabel: AppCompatTextView
        get() = findViewById(R.id.select_control_label)

    val selectControlHintText: AppCompatTextView
        get() = findViewById(R.id.select_control_hintText)

    private lateinit var componentAttributes: SelectControlComponentAttributes

    companion object {
        /**
         * Extra drawable states merged in onCreateDrawableState, so selectors in the layout can
         * react to error and checked.
         */
        private val STATE_ERROR = intArrayOf(R.attr.scc_error)
        private val STATE_CHECKED = intArrayOf(android.R.attr.state_checked)
    }

    /**
     * Holds whichever of the default or error description is current;
     * onInitializeAccessibilityNodeInfo reads it as the node text.
     */
    private var selectControlContentDescription: String? = null
    private var selectControlDefaultContentDescription: String? = null
    private var selectControlErrorContentDescription: String? = null
    private var selectControlHintTextContentDescription: String? = null

    private var checked: Boolean = false
    private var error: Boolean = false

    private var label: String? = null
    private var hintText: String? = null

    /**
     * Listeners are kept in insertion order; adding the same listener twice makes it fire twice
     * per change.
     */
    private val listeners = ArrayList<OnCheckedChangeListener>()

    /**
     * The order matters: attributes must exist before initUI uses them, and initUI needs the
     * inflated child views.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.SelectControlComponent)
        componentAttributes = SelectControlComponentAttributes(typedArray)
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.select_control, this)
    }

    /**
     * The default and error setters each overwrite the current description, but setErrorState then
     * picks the one that matches the error flag; with error false the default description ends up
     * current.
     */
    private fun initUI() {
        setLabelText(componentAttributes.label)
        setDefaultContentDescription(componentAttributes.selectControlDefaultContentDescription)
        setErrorContentDescription(componentAttributes.selectControlErrorContentDescription)

        setErrorState(componentAttributes.error)
        // Writes the flag directly, so the initial checked value fires no listeners; the indicator
        // is then set up with the default animated path.
        setIsChecked(componentAttributes.checked)
        setEnabled(componentAttributes.enabled)
        setClickable(componentAttributes.clickable)
        isFocusable = true
        toggleIndicatorVisibility()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // INVISIBLE and GONE both take the removeAccessibleTouchTarget branch.
        if (visibility == View.VISIBLE) {
            setAccessibleTouchTarget()
        } else {
            removeAccessibleTouchTarget()
        }
    }

    private fun setIsChecked(isChecked: Boolean) {
        checked = isChecked
    }

    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.add(onCheckedChangeListener)
    }

    fun removeOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.remove(onCheckedChangeListener)
    }

    fun removeAllOnCheckChangeListeners() {
        listeners.clear()
    }

    fun setDefaultContentDescription(contentDescription: String?) {
        selectControlDefaultContentDescription = contentDescription
        selectControlContentDescription = contentDescription
    }

    fun setErrorContentDescription(contentDescription: String?) {
        selectControlErrorContentDescription = contentDescription
        selectControlContentDescription = contentDescription
    }

    fun setErrorState(isError: Boolean) {
        error = isError

        //Change ContentDescription when component's error state changes
        if (error) {
            setErrorContentDescription(selectControlErrorContentDescription)
        } else {
            setDefaultContentDescription(selectControlDefaultContentDescription)
        }

        refreshDrawableState()
    }

    fun setLabelText(label: String?) {
        // A null or empty label hides the label view, so it takes no layout space.
        this.label = label
        selectControlLabel.text = label
        selectControlLabel.setVisibilityVisibleOrGone(!label.isNullOrEmpty())
    }

    fun setHintText(hintText: String?) {
        this.hintText = hintText
        selectControlHintText.text = hintText
        selectControlHintText.setVisibilityVisibleOrGone(!hintText.isNullOrEmpty())
    }

    /**
     * Reads the text back from the view rather than the stored field.
     */
    fun getHintText(): CharSequence? = selectControlHintText.text

    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        // Goes through setChecked, so a toggle always uses the animated path.
        isChecked = !checked
    }

    override fun setChecked(checked: Boolean) {
        setCheckedAction(checked, true)
    }

    fun setCheckedWithoutAnim(isChecked: Boolean) {
        setCheckedAction(isChecked, false)
    }

    private fun setCheckedAction(checked: Boolean, withAnim: Boolean = true) {
        // Setting the same value again is a no-op: no listener calls, no redraw.
        if (this.checked != checked) {
            this.checked = checked
            listeners.forEach { onCheckedChangeListener ->
                onCheckedChangeListener.onCheckedChanged(this, this.checked)
            }
            toggleIndicatorVisibility(withAnim)
            refreshDrawableState()
        }
    }

    /**
     * The animation starts only when withAnim is true. The indicator drawable must be null or an
     * AnimatedVectorDrawableCompat, or the cast throws.
     */
    open fun toggleIndicatorVisibility(withAnim: Boolean = true) {
        if (!checked) {
            selectControlIndicator.visibility = View.GONE
        } else {
            selectControlIndicator.visibility = View.VISIBLE
            if (withAnim) {
                (selectControlIndicator.drawable as AnimatedVectorDrawableCompat?)?.start()
            }
        }
    }

    /**
     * Toggling before super.performClick means click listeners already see the new checked state.
     */
    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Two extra slots are requested because at most two states, error and checked, are merged
        // in, and mergeDrawableStates needs free room in the array.
        val drawableState: IntArray = super.onCreateDrawableState(extraSpace + 2)
        if (error) {
            View.mergeDrawableStates(drawableState, STATE_ERROR)
        }
        if (isChecked) {
            View.mergeDrawableStates(drawableState, STATE_CHECKED)
        }

        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent?) {
        super.onInitializeAccessibilityEvent(event)

        event?.isChecked = isChecked()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        info?.isCheckable = true
        info?.isChecked = isChecked()
        // Falls back from the current content description to the label, then to the runtime class
        // name, so the node text is never left empty by this line.
        info?.text = selectControlContentDescription ?: label ?: this::class.simpleName
    }
}
