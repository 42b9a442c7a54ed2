/*
 * Slides a view vertically into place when it appears. It starts delta pixels from the
 * translationY it had in the start scene and ends at that value. captureStartValues adds
 * translationY to what Visibility records, and onAppear reads it back. createAnimator saves the
 * current translationY in a tag, forces the start offset and animates back.
 */
package com.zalsavel.ui.transitions

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility
import com.torlatro.internallibgenerator.R

class SlideIn : Visibility {

    constructor()

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val array = context.obtainStyledAttributes(attr, R.styleable.SlideIn)
        try {
            // getDimension converts the attribute to pixels. Without the attribute, delta stays 0,
            // which turns the animation off.
            delta = array.getDimension(R.styleable.SlideIn_deltaY, 0f)
        } finally {
            array.recycle()
        }
    }

    private var delta = 0f

    fun setDelta(delta: Float) {
        this.delta = delta
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        // The super call keeps the data Visibility uses to decide when onAppear is called.
        super.captureStartValues(transitionValues)
        transitionValues.values[TRANSITION_STATE_VALUE] = transitionValues.view.translationY
    }

    override fun onAppear(sceneRoot: ViewGroup, view: View, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        // With no start values, 0 is assumed: delta 40 then animates translationY from 40 down to
        // 0.
        val startValue = startValues?.values?.get(TRANSITION_STATE_VALUE) as Float? ?: 0f
        if (delta == 0f || view == null) {
            return null
        }

        return createAnimator(view, startValue + delta, startValue)
    }

    private fun createAnimator(view: View, startValue: Float, endValue: Float): Animator {
        view.setTag(R.id.slide_transition_in_saved_transition_y, view.translationY)
        // The view sits at the start offset from here on, even before the animator starts.
        view.translationY = startValue
        return ObjectAnimator
                .ofFloat(view, "translationY", startValue, endValue)
                .apply {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            // Only a cancel restores the saved value; a normal end leaves
                            // translationY at endValue.
                            view.translationY = view.getTag(R.id.slide_transition_in_saved_transition_y) as Float
                        }

                        override fun onAnimationStart(animation: Animator) {

                        }
                    })
                }
    }

    companion object {
        private const val TRANSITION_STATE_VALUE = "zalsavel:transition:translation:value"
    }

}
