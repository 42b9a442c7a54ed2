package com.zalsavel.ui.components.sectionheader

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.torlatro.internallibgenerator.R

/**
 * Main class for the component SectionHeaderComponent. Used to group and display title on a screen.
 *
 */
class OttoSectionHeaderComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    private lateinit var componentAttributes: OttoSectionHeaderComponentAttributes
    /**
     * It can be either Small or Default. Default is used if no size is specified
     */
    var sectionHeaderType: SectionHeaderTypes = SectionHeaderTypes.DEFAULT
        set(type) {
            when (type) {
                SectionHeaderTypes.DEFAULT -> {
                    setMinimumHeight(resources.getDimensionPixelSize(R.dimen.grid_7x))
                    TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_Title2)
                }
                SectionHeaderTypes.SMALL -> {
                    setMinimumHeight(resources.getDimensionPixelSize(R.dimen.grid_6x))
                    TextViewCompat.setTextAppearance(this, R.style.TextAppearance_Otto_LargeBold)
                }
            }
            // Styling is reapplied on every assignment, even when the type is unchanged.
            field = type
        }
    /**
     * Function for collection the attributes which were set during design time.
     * Attributes are collected into the [componentAttributes].
     */
    private fun initAttributes(attrs: AttributeSet?) {
        val attrsTypedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoSectionHeaderComponent
        )
        componentAttributes = OttoSectionHeaderComponentAttributes(attrsTypedArray)
    }

    /**
     * Function which assigned the values of attributes to the actual UI elements - ones some of the
     * elements are dynamically changed - it happens here.
     */
    private fun initUI() {
        sectionHeaderType = componentAttributes.sectionHeaderTypes

        // Runs after the type is applied so this text color replaces any color the text appearance
        // sets.
        setDefaultAttributes()
        setAccessibilityHeading()
    }

    private fun setDefaultAttributes() {
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.grid_2x)
        // Vertical padding stays zero; height comes from the minimum height and centered gravity.
        setPadding(horizontalPadding, 0, horizontalPadding, 0)

        setTextColor(ResourcesCompat.getColor(resources, R.color.textDefault, context.theme))
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun setAccessibilityHeading() {
        // isAccessibilityHeading exists only from API 28; older versions go through ViewCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isAccessibilityHeading = true
        } else {
            ViewCompat.setAccessibilityHeading(this, true)
        }
    }
    /**
     * Initializes the class
     */
    init {
        // Kept after the property declarations: initializers run in order, so calling the setter
        // earlier would have its field reset to DEFAULT by the initializer.
        initAttributes(attrs)
        initUI()
    }
}
