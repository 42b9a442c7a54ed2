/*
 * Shows a looping progress spinner whose look is picked from the theme each time the view is
 * attached: in high contrast, a stroked CircularProgressDrawable over a faint background,
 * otherwise an animated vector drawable. Both animations are started on attach and stopped on
 * detach. The fields keep the running drawables between those two calls.
 */
package com.torlatro.sdk.feature.cardreader.ui.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension

/**
 * Switchable between high contrast and default spinner.
 */
class ContrastSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * A fresh drawable is built on every high-contrast attach, sized and colored from theme
     * attributes.
     */
    private fun contrastSpinner(): CircularProgressDrawable =
        CircularProgressDrawable(context).apply {
            strokeWidth = obtainDimension(context.theme, R.attr.contrast_image_stroke_width, 0f)
            setColorSchemeColors(obtainColor(context.theme, R.attr.contrast_color_on_primary, 0))
        }

    private var progressIcon: CircularProgressDrawable? = null
    private var spinnerAnimation: Animatable? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The theme is read at attach time, so a theme change takes effect on the next attach.
        if (context.theme.isHighContrast()) {
            progressIcon = contrastSpinner().also { icon ->
                icon.start()
                setImageDrawable(icon)

                val bg = ContextCompat.getDrawable(context, R.drawable.bg_contrast_spinner)
                // Alpha 51 on the Drawable 0–255 scale draws the background at about a fifth of
                // full opacity.
                bg?.let { it.alpha = 51 }
                background = bg
            }
        } else {
            spinnerAnimation = RepeatableAnimatedVectorDrawable(this, R.drawable.payment_onreader_spinner)
            // Removes any background, such as one set by an earlier high-contrast attach.
            background = null
            spinnerAnimation?.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressIcon?.stop()
        spinnerAnimation?.stop()
    }
}
