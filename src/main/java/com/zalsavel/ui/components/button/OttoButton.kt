/*
 * Subclasses MaterialButton so one XML element yields a button whose size and colours come from
 * two enums picked by attributes. Construction reads the attributes into an OttoButtonAttr, then
 * applies fixed defaults, the chosen type, the chosen style and the touch-target extension.
 * setType and setStyle are public, so callers can switch size or colours later without recreating
 * the view. setStyle also underlines the text for the two inline styles and clears the underline
 * for every other style.
 */
package com.zalsavel.ui.components.button

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.zalsavel.ui.extentions.removeUnderline
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setUnderline
import com.torlatro.internallibgenerator.R

class OttoButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int= 0
) : MaterialButton(context, attrs, defStyleAttr) {
    /**
     * Assigned only in initAttributes; reading it before that throws, since it is lateinit.
     */
    private lateinit var componentAttributes: OttoButtonAttr

    init {
        // This must precede initUI, which reads componentAttributes for the type and style.
        initAttributes(attrs)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.OttoButton)
        componentAttributes = OttoButtonAttr(attributes)
    }

    private fun initUI() {
        setDefaultAttributes()
        setType(componentAttributes.type)
        setStyle(componentAttributes.style)
        setAccessibleTouchTarget()
    }

    private fun setDefaultAttributes() {
        isAllCaps = false
        isClickable = true

        this.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        letterSpacing = 0.0F

        val sideMargin =resources.getDimensionPixelSize(R.dimen.grid_2x)
        // Only the horizontal padding is replaced; the existing top and bottom padding is passed
        // back unchanged.
        setPadding(sideMargin, paddingTop, sideMargin, paddingBottom)
        // Zeroing MaterialButton's background insets lets the drawn background fill the full view
        // height.
        insetTop = 0
        insetBottom = 0

        // Icon to the start of the text
        iconPadding = resources.getDimensionPixelSize(R.dimen.grid_1x)
        iconGravity = ICON_GRAVITY_TEXT_START
        gravity = Gravity.CENTER

        setDefaultCornerRadius()
    }

    // Rounds the corners to half the measured height after the first layout
    private fun setDefaultCornerRadius() {
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Half the height makes the ends fully round, for example 24 px for a 48 px tall
                // button. The listener then removes itself, so the radius is computed once and
                // later size changes do not update it.
                this@OttoButton.cornerRadius = measuredHeight / 2
                this@OttoButton.removeOnLayoutChangeListener(this)
            }
        })
    }

    fun setType(type: OttoButtonTypes) {
        this.minHeight = resources.getDimensionPixelSize(type.minHeight)
        // getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX; passing it as
        // sp would scale it a second time.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(type.textSize))
        TextViewCompat.setLineHeight(this, resources.getDimensionPixelSize(type.lineHeight))
    }

    fun setStyle(style: OttoButtonStyles) {
        // Each colour list is resolved against the current theme, so theme attributes inside the
        // colour resources take effect.
        strokeColor = ResourcesCompat.getColorStateList(resources, style.strokeColor, context.theme)
        backgroundTintList = ResourcesCompat.getColorStateList(resources, style.backgroundTint, context.theme)
        rippleColor = ResourcesCompat.getColorStateList(resources, style.rippleColor, context.theme)
        strokeWidth = resources.getDimensionPixelSize(style.strokeWidth)
        iconTint = ResourcesCompat.getColorStateList(resources, style.iconTint, context.theme)
        setTextColor(ResourcesCompat.getColorStateList(resources, style.textColor, context.theme))

        // Underlining is applied or removed on every call, so switching from an inline style back
        // to another style clears it.
        when (style) {
            OttoButtonStyles.INLINE, OttoButtonStyles.INLINE_DESTRUCTIVE -> this.setUnderline()
            else -> this.removeUnderline()
        }
    }
}
