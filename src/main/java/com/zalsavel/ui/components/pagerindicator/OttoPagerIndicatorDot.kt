/*
 * A pager indicator dot: a horizontal LinearLayoutCompat that holds one child View drawn as an
 * oval GradientDrawable. setState compares the stored dotStates with the requested state and plays
 * the matching transition on that child. Transitions use six inflated animators: a forward and a
 * reverse copy of the fade, select and edge animator resources. Selecting or unselecting also
 * replaces the child's background with a freshly built oval in the current selected or unselected
 * colour. Every call to setState first cancels all six animators and then stores the new state.
 */
package com.zalsavel.ui.components.pagerindicator

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import com.zalsavel.ui.extentions.cancelAnim
import com.zalsavel.ui.extentions.startAnim
import com.zalsavel.ui.extentions.startImmediateAnim
import com.zalsavel.ui.transitions.ReverseInterpolator
import com.torlatro.internallibgenerator.R

internal class OttoPagerIndicatorDot @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    /**
     * Read only in initUI when the child dot is created, so calling setUnselectedDotDiameterPx
     * afterwards does not resize the existing dot.
     */
    private var unselectedDotDiameterPx = resources.getDimensionPixelSize(R.dimen.pager_indicator_dot_default_unselected_diameter)
    /**
     * Both colours are read each time getIndicatorDotBackground builds a drawable, so the colour
     * setters take effect at the next select or unselect transition.
     */
    private var selectedDotColor =  ResourcesCompat.getColor(resources, R.color.borderAction, context.theme)
    private var unselectedDotColor =  ResourcesCompat.getColor(resources, R.color.borderDivider, context.theme)
    /**
     * setState branches on this value and then overwrites it; assigning it directly changes the
     * stored state without playing any animation.
     */
    var dotStates = OttoPagerIndicatorDotStates.NORMAL

    /**
     * Used as startDelay before the edge, un-edge and fade-in animators in the transitions that
     * delay them.
     */
    private val animatorDelay100 = resources.getInteger(R.integer.animation_duration_100).toLong()
    /**
     * Each resource is inflated twice: once with AccelerateDecelerateInterpolator and once with
     * ReverseInterpolator. The instances are reused for every transition, so a startDelay set on
     * one stays in effect for its later runs.
     */
    private val animatorFadeIn = createAnimator(R.animator.pager_indicator_fade_animator)
    private val animatorFadeOut = createReverseAnimator(R.animator.pager_indicator_fade_animator)
    private val animatorSelected = createAnimator(R.animator.pager_indicator_select_animator)
    private val animatorUnselected = createReverseAnimator(R.animator.pager_indicator_select_animator)
    private val animatorEdged = createAnimator(R.animator.pager_indicator_edge_animator)
    private val animatorUnEdged = createReverseAnimator(R.animator.pager_indicator_edge_animator)

    /**
     * Assumes the dot is the only child at index 0, so it is valid only after initUI has called
     * addView.
     */
    private val dotView: View
        get() = getChildAt(0)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, and initUI calls
     * setState, which reads the animator properties; this block must stay below them or those
     * fields are still unset when it runs.
     */
    init {
        initUI()
    }

    private fun initUI() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val dotView = View(context).apply {
            layoutParams = LayoutParams(unselectedDotDiameterPx, unselectedDotDiameterPx)
            background = getIndicatorDotBackground(
                isSelected = false
            )
        }
        addView(dotView)
        // dotStates is still NORMAL here, so this takes the NORMAL-to-NORMAL branch and runs
        // animToUnselected on the new dot.
        setState(dotStates)
    }

    /**
     * Sets this container's layout params, not the child dot's, to a square of the given size.
     */
    fun setSize(size: Int) {
        layoutParams = LayoutParams(size, size)
    }

    fun setUnSelectedDotColor(unselectedDotColor: Int) {
        this.unselectedDotColor = unselectedDotColor
    }

    fun setSelectedDotColor(selectedDotColor: Int) {
        this.selectedDotColor = selectedDotColor
    }

    fun setUnselectedDotDiameterPx(unselectedDotDiameterPx: Int) {
        this.unselectedDotDiameterPx = unselectedDotDiameterPx
    }

    /**
     * Running animators are cancelled first so that two transitions never drive the dot at once.
     * The branch is then chosen by the pair (old state, new state).
     */
    fun setState(newState: OttoPagerIndicatorDotStates) {
        cancelAllAnim()
        when(dotStates) {
            OttoPagerIndicatorDotStates.NORMAL -> {
                when(newState){
                    OttoPagerIndicatorDotStates.NORMAL -> {
                        animToUnselected()
                    }
                    OttoPagerIndicatorDotStates.EDGE -> {
                        // For example, NORMAL to EDGE sets the delay on animatorEdged and then
                        // starts it, so the edge animation begins after that delay.
                        animatorEdged.startDelay = animatorDelay100
                        startAnim(animatorEdged, dotView)
                    }
                    OttoPagerIndicatorDotStates.HIDDEN -> {
                        startAnim(animatorFadeOut, dotView)
                    }
                    OttoPagerIndicatorDotStates.SELECTED -> {
                        animToSelected()
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            OttoPagerIndicatorDotStates.EDGE -> {
                when(newState){
                    OttoPagerIndicatorDotStates.NORMAL -> {
                        animatorUnEdged.startDelay = animatorDelay100
                        startAnim(animatorUnEdged, dotView)
                    }
                    OttoPagerIndicatorDotStates.HIDDEN -> {
                        startAnim(animatorFadeOut, dotView)
                    }
                    OttoPagerIndicatorDotStates.SELECTED -> {
                        animToSelected()
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            OttoPagerIndicatorDotStates.HIDDEN -> {
                when(newState){
                    OttoPagerIndicatorDotStates.NORMAL -> {
                        // Coming back from HIDDEN to NORMAL, the reversed edge animation is
                        // applied at once, and then the fade-in starts after the delay.
                        startImmediateAnim(animatorUnEdged, dotView)
                        animatorFadeIn.startDelay = animatorDelay100
                        startAnim(animatorFadeIn, dotView)
                    }
                    OttoPagerIndicatorDotStates.EDGE -> {
                        animatorEdged.startDelay = animatorDelay100
                        // HIDDEN to EDGE applies the edge animation through startImmediateAnim and
                        // then fades the dot in after the delay.
                        startImmediateAnim(animatorEdged, dotView)
                        animatorFadeIn.startDelay = animatorDelay100
                        startAnim(animatorFadeIn, dotView)
                    }
                    OttoPagerIndicatorDotStates.SELECTED -> {
                        // The fade-in goes through startImmediateAnim so that the dot is shown
                        // while the select animation and the selected background are applied.
                        startImmediateAnim(animatorFadeIn, dotView)
                        animToSelected()
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            OttoPagerIndicatorDotStates.SELECTED -> {
                // Leaving SELECTED always swaps in the unselected background and starts the
                // unselect animation. For EDGE, that animation is then cancelled and replaced by
                // the edge animation.
                animToUnselected()
                when(newState){
                    OttoPagerIndicatorDotStates.EDGE -> {
                        cancelAnim(animatorUnselected)
                        startImmediateAnim(animatorEdged, dotView)
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
        // The state is stored after the transition starts, so the next call branches on this
        // value.
        dotStates = newState
    }

    private fun createAnimator(animatorResId: Int): Animator {
        val animator = AnimatorInflater.loadAnimator(context, animatorResId)
        animator.interpolator = AccelerateDecelerateInterpolator()
        return animator
    }

    private fun createReverseAnimator(animatorResId: Int): Animator {
        val animator = AnimatorInflater.loadAnimator(context, animatorResId)
        animator.interpolator = ReverseInterpolator()
        return animator
    }

    private fun animToSelected(){
        dotView.background = getIndicatorDotBackground(true)
        startAnim(animatorSelected, dotView)
    }

    private fun animToUnselected(){
        dotView.background = getIndicatorDotBackground(false)
        startAnim(animatorUnselected, dotView)
    }

    /**
     * A new oval drawable is built on each call, carrying whichever colour field is current at
     * that moment.
     */
    private fun getIndicatorDotBackground(isSelected: Boolean): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if(isSelected){
                setColor(selectedDotColor)
            } else {
                setColor(unselectedDotColor)
            }
        }
    }

    /**
     * Cancels all six animators, which lets setState start from any previous state.
     */
    private fun cancelAllAnim(){
        cancelAnim(animatorUnselected)
        cancelAnim(animatorSelected)
        cancelAnim(animatorEdged)
        cancelAnim(animatorUnEdged)
        cancelAnim(animatorFadeIn)
        cancelAnim(animatorFadeOut)
    }

}
