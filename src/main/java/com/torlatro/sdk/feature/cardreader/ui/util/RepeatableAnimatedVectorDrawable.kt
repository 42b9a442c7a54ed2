/*
 * Loops an animated vector drawable: start sets a flag and plays it, each finished pass posts a
 * restart to the image view while the flag is set, and stop clears the flag.
 */
package com.torlatro.sdk.feature.cardreader.ui.util

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Shows the animated vector [drawableRes] in [imageView] and plays it over and over from
 * [start] until [stop].
 */
class RepeatableAnimatedVectorDrawable(imageView: ImageView, @DrawableRes drawableRes: Int) : Animatable {

    /**
     * Throws IllegalStateException when the resource cannot be loaded as an animated vector.
     */
    private val drawable = checkNotNull(AnimatedVectorDrawableCompat.create(imageView.context, drawableRes))
    private var repeating = false

    private val callback = object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            // The flag is checked again inside the posted block because stop may run between the
            // end of a pass and the restart.
            if (repeating) imageView.post { if (repeating) this@RepeatableAnimatedVectorDrawable.drawable.start() }
        }
    }

    init {
        imageView.setImageDrawable(drawable)
        drawable.registerAnimationCallback(callback)
    }

    override fun start() {
        repeating = true
        drawable.start()
    }

    override fun stop() {
        repeating = false
        drawable.stop()
    }

    /**
     * Reports only the current pass, so it is false between a pass ending and the posted restart.
     */
    override fun isRunning(): Boolean = drawable.isRunning
}
