/*
 * Shows an animated vector drawable in an ImageView hosted through AndroidView, starting it from
 * the update block whenever run is true and it is not already running. A remembered callback
 * forwards start and end events to the caller, then resets the drawable on end. If repeat is true
 * at that moment, it invalidates this composable so the update block runs again and restarts the
 * animation. Two DisposableEffects keep the callback registered and stop the drawable when it
 * changes or leaves the composition.
 */
package com.zalsavel.ui.compose.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.currentRecomposeScope
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

@Composable
fun AnimatedVectorDrawable(
    modifier: Modifier = Modifier,
    run: Boolean = true,
    repeat: Boolean = false,
    animatedVectorDrawableRes: Int,
    onAnimationStart: ((Drawable) -> Unit)? = null,
    onAnimationEnd: ((Drawable) -> Unit)? = null,
    contentDescription: String? = null,
) {
    // Read through state so the long-lived callback sees the latest repeat value without being
    // rebuilt when repeat changes.
    val updatedRepeat = rememberUpdatedState(newValue = repeat)
    val context = LocalContext.current

    // create can return null for an unusable resource, so every later use goes through safe calls.
    val animatedVectorDrawable = remember(animatedVectorDrawableRes) {
        val drawable = AnimatedVectorDrawableCompat.create(context, animatedVectorDrawableRes)
        // Mutating gives this instance its own state, separate from other drawables created from
        // the same resource.
        drawable?.mutate()
        drawable
    }

    val recomposeScope = currentRecomposeScope
    val animationCallback = remember(onAnimationStart, onAnimationEnd, animatedVectorDrawable) {
        object : Animatable2Compat.AnimationCallback() {
            /**
             * Keeps a reference to the callback because inside the run block below, this refers to
             * the drawable.
             */
            val thisObject = this

            override fun onAnimationStart(drawable: Drawable) {
                onAnimationStart?.invoke(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable) {
                onAnimationEnd?.invoke(drawable)
                // Stop the drawable and re-register the callback so it can be started again.
                animatedVectorDrawable?.run {
                    // With the callback unregistered while stop() runs, any end event that stop()
                    // dispatches cannot re-enter this method.
                    unregisterAnimationCallback(thisObject)
                    stop()
                    registerAnimationCallback(thisObject)
                }
                if (updatedRepeat.value) {
                    // Recomposition re-invokes the update block, which starts the drawable again
                    // only if run is still true.
                    recomposeScope.invalidate()
                }
            }
        }
    }

    // Keyed on the callback, so a new callback is registered only after the previous one is
    // unregistered in onDispose.
    DisposableEffect(animationCallback) {
        animatedVectorDrawable?.registerAnimationCallback(animationCallback)
        onDispose {
            animatedVectorDrawable?.unregisterAnimationCallback(animationCallback)
        }
    }

    DisposableEffect(animatedVectorDrawable) {
        onDispose {
            // Stop the animation when the drawable leaves the composition.
            animatedVectorDrawable?.stop()
        }
    }

    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
        },
        modifier = modifier,
        update = { imageView ->
            imageView.contentDescription = contentDescription
            imageView.setImageDrawable(animatedVectorDrawable)
            if (run) {
                // The comparison with false is also false for a null drawable, so start() is only
                // reached with a non-null drawable.
                if (animatedVectorDrawable?.isRunning == false) {
                    animatedVectorDrawable.start()
                }
            }
        },
    )
}
