/*
 * Returns one minus the delegate's output, so the motion runs backwards: a linear delegate maps
 * 0.25 to 0.75.
 */
package com.zalsavel.ui.transitions

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator

/**
 * An interpolator wrapper that reverses the delegate interpolator.
 */
class ReverseInterpolator(private val delegate: Interpolator = AccelerateDecelerateInterpolator()) : Interpolator {

    override fun getInterpolation(input: Float): Float {
        return 1 - delegate.getInterpolation(input)
    }
}
