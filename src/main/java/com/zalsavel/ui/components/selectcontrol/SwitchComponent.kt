/*
 * Turns the select control into a switch: it resizes the background and indicator and gives the
 * background a switch selector. It swaps the indicator image between on and off drawables instead
 * of hiding it. Each state has three drawable variants: animated for checked changes, static for
 * silent redraws and plain vectors when disabled. setIndicatorDrawable chooses among them from the
 * current checked and enabled flags. A touch listener on the indicator lets a tap on the switch
 * itself toggle it.
 */
package com.zalsavel.ui.components.selectcontrol

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Checkable
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.internallibgenerator.R

open class SwitchComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    SelectControlComponent(context, attrs, defStyleAttr),
    Checkable {

    /**
     * Played when the checked state changes with animation; created from resources once per
     * instance and may be null.
     */
    private val indicatorOffAnimation: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(context, R.drawable.anim_switch_indicator_off)
    private val indicatorOnAnimation: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(context, R.drawable.anim_switch_indicator_on)

    private val indicatorOff: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(context, R.drawable.switch_indicator_off)
    private val indicatorOn: AnimatedVectorDrawableCompat? =
        AnimatedVectorDrawableCompat.create(context, R.drawable.switch_indicator_on)

    /**
     * Plain vectors, so they are never passed to the start call in setIndicatorDrawable.
     */
    private val indicatorOffDisabled: VectorDrawableCompat? =
        VectorDrawableCompat.create(context.resources, R.drawable.switch_indicator_off_disabled, null)
    private val indicatorOnDisabled: VectorDrawableCompat? =
        VectorDrawableCompat.create(context.resources, R.drawable.switch_indicator_on_disabled, null)

    init {
        // The background is sized from dimension resources while the indicator wraps its drawable.
        selectControlBackground.layoutParams.width =
            resources.getDimension(R.dimen.grid_7x).toInt()
        selectControlBackground.layoutParams.height =
            resources.getDimension(R.dimen.grid_4x).toInt()
        selectControlIndicator.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        selectControlIndicator.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        selectControlBackground.background =
            ContextCompat.getDrawable(context, R.drawable.selectcontrol_switch_background_selector)
        initSwitchState()
        setOnTouchToggleListener(selectControlIndicator)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setOnTouchToggleListener(indicator: CheckableImageView) {
        // Asking the parent not to intercept on every event keeps an enclosing scrolling parent
        // from taking over a gesture that starts on the switch.
        indicator.setOnTouchListener { _, event ->
            indicator.parent.requestDisallowInterceptTouchEvent(true)
            // Only the finger lift toggles, and only while enabled and clickable; every other
            // event, or a disabled switch, goes to the component's own onTouchEvent.
            if (event.action == MotionEvent.ACTION_UP && isEnabled && isClickable) {
                performClick()
                return@setOnTouchListener true
            } else {
                return@setOnTouchListener super.onTouchEvent(event)
            }
        }

    }

    private fun initSwitchState() {
        setIndicatorDrawable(indicatorOff, indicatorOn)
    }

    /**
     * Unlike the base version this never changes the indicator's visibility, so the off state
     * still shows a drawable.
     */
    final override fun toggleIndicatorVisibility(withAnim: Boolean) {
        if (withAnim) {
            setIndicatorDrawable(indicatorOffAnimation, indicatorOnAnimation)
        } else {
            setIndicatorDrawable(indicatorOff, indicatorOn)
        }
    }

    /**
     * Redraws without animation so the indicator switches straight to the enabled or disabled
     * variant.
     */
    fun setSwitchEnabled(enabled: Boolean) {
        isEnabled = enabled
        toggleIndicatorVisibility(false)
    }

    private fun setIndicatorDrawable(
        animationOff: AnimatedVectorDrawableCompat?,
        animationOn: AnimatedVectorDrawableCompat?
    ) {
        // For example, checked and disabled shows indicatorOnDisabled, while unchecked and enabled
        // with animation shows indicatorOffAnimation.
        when {
            !isChecked -> {
                if (!isEnabled) {
                    selectControlIndicator.setImageDrawable(indicatorOffDisabled)
                } else {
                    selectControlIndicator.setImageDrawable(animationOff)
                }
            }
            isChecked -> {
                if (!isEnabled) {
                    selectControlIndicator.setImageDrawable(indicatorOnDisabled)
                } else {
                    selectControlIndicator.setImageDrawable(animationOn)
                }
            }
        }

        // Starting is skipped when disabled, where the image is a plain VectorDrawableCompat that
        // this cast would not accept; when enabled, static drawables are started as well.
        if (isEnabled) {
            (selectControlIndicator.drawable as AnimatedVectorDrawableCompat?)?.start()
        }
    }
}
