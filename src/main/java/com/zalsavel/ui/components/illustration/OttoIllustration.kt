/*
 * Sets the illustration drawable, then reads the chosen scheme's fill colour from its style and
 * applies it as one tint for every view state.
 */
package com.zalsavel.ui.components.illustration

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import com.torlatro.internallibgenerator.R

/**
 * An image view that shows one of the [OttoIllustrationImages], tinted with the fill colour of an
 * [OttoIllustrationStyles] scheme.
 */
class OttoIllustration @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    fun setImageAndStyle(image: OttoIllustrationImages, styles: OttoIllustrationStyles) {
        setImageResource(image.drawableRes)
        // Attributes are read from the style resource itself, not from the view's XML; the helper
        // recycles the array.
        val styled = OttoIllustrationStylesAttr(context.obtainStyledAttributes(styles.styleRes, R.styleable.OttoIllustrationImage))
        // The colour resource is resolved against the context's theme, and ColorStateList.valueOf
        // uses it for every state.
        ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(ResourcesCompat.getColor(resources, styled.colorKeyFill, context.theme))
        )
    }
}
