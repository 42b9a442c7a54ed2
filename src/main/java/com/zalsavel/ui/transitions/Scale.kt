/*
 * Animates a view's scaleX and scaleY together from a start scale to an end scale. Each scale
 * comes from the setters or XML attributes, or, when left at -1, from the view's own scale at
 * capture time. The capture methods store values under the companion keys. The public
 * createAnimator reads them back and passes plain numbers to the private overload, which plays one
 * ObjectAnimator per axis in an AnimatorSet.
 */
package com.zalsavel.ui.transitions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionValues
import com.torlatro.internallibgenerator.R

class Scale : Transition {

    constructor()

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val array = context.obtainStyledAttributes(attr, R.styleable.Scale)
        try {
            // Property initializers run before this body, so these reads are kept. A missing
            // attribute gives -1, which means the view's captured scale is used.
            startScale = array.getFloat(R.styleable.Scale_startScale, -1f)
            endScale = array.getFloat(R.styleable.Scale_endScale, -1f)
        } finally {
            array.recycle()
        }
    }

    /**
     * Each field applies one value to both X and Y; -1 marks that no fixed value was set.
     */
    private var startScale = -1f
    private var endScale = -1f

    fun setStartScale(scale: Float) {
        startScale = scale
    }

    fun setEndScale(scale: Float) {
        endScale = scale
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        // The single start value is stored for both axes: startScale 0.5 records 0.5 for X and Y
        // even if the view is at 1.0 and 0.8.
        transitionValues.values[TRANSITION_STATE_SCALE_X] = if (startScale == -1f) transitionValues.view.scaleX else startScale
        transitionValues.values[TRANSITION_STATE_SCALE_Y] = if (startScale == -1f) transitionValues.view.scaleY else startScale
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        transitionValues.values[TRANSITION_STATE_SCALE_X] = if (endScale == -1f) transitionValues.view.scaleX else endScale
        transitionValues.values[TRANSITION_STATE_SCALE_Y] = if (endScale == -1f) transitionValues.view.scaleY else endScale
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        if (startValues == null) {
            return null
        }

        // A missing or non-Float entry returns null, so no animator runs for this view.
        val startX = startValues.values?.get(TRANSITION_STATE_SCALE_X) as Float? ?: return null
        val startY = startValues.values?.get(TRANSITION_STATE_SCALE_Y) as Float? ?: return null

        // Without end values, capture them from the start view
        val end = endValues ?: TransitionValues(startValues.view).also { captureEndValues(it) }
        val endX = end.values?.get(TRANSITION_STATE_SCALE_X) as Float? ?: return null
        val endY = end.values?.get(TRANSITION_STATE_SCALE_Y) as Float? ?: return null

        return createAnimator(startValues.view, startX, endX, startY, endY)
    }

    private fun createAnimator(view: View, startScaleX: Float, endScaleX: Float, startScaleY: Float, endScaleY: Float): Animator? {
        // Equal start and end on both axes gives null, leaving the view untouched and writing no
        // tags.
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null
        }

        // The scale held before the start value is forced is saved here so onAnimationEnd can
        // restore it.
        view.setTag(R.id.scale_transition_saved_scale_x, view.scaleX)
        view.setTag(R.id.scale_transition_saved_scale_y, view.scaleY)

        view.scaleX = startScaleX
        view.scaleY = startScaleY

        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", startScaleX, endScaleX).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // This resets to the saved scale, not to endScaleX. With the view at 1,
                    // startScale -1 and endScale 0, it animates from 1 to 0 and then shows at 1
                    // again. If the tag is absent, 1 is used.
                    view.scaleX = view.getTag(R.id.scale_transition_saved_scale_x) as Float? ?: 1f
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }
            })
        }

        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", startScaleY, endScaleY).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The Y axis is restored the same way, independently of the X animator.
                    view.scaleY = view.getTag(R.id.scale_transition_saved_scale_y) as Float? ?: 1f
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }
            })
        }

        return AnimatorSet().apply { playTogether(scaleX, scaleY) }
    }

    companion object {
        /**
         * These keys are shared by the capture methods and createAnimator to find this
         * transition's entries in TransitionValues.values.
         */
        private const val TRANSITION_STATE_SCALE_X = "zalsavel:transition:scale:x"
        private const val TRANSITION_STATE_SCALE_Y = "zalsavel:transition:scale:y"
    }

}
