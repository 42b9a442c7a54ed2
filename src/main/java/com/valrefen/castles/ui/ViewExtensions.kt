/*
 * View helpers that set the theme's selectableItemBackground as a view's foreground drawable, so a
 * click shows a ripple on top of the view's own content.
 */
package com.valrefen.castles.ui

import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

fun View.addForegroundRipple() {
    // Add foreground ripple, so clicks have visual reaction.
    val tempTypedValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tempTypedValue, true)
    foreground = ContextCompat.getDrawable(
        context,
        tempTypedValue.resourceId
    )
}

/**
 * Returns the same view, so a call such as
 * findViewById(...).withForegroundRipple().setOnClickListener can chain.
 */
fun View.withForegroundRipple(): View {
    return this.apply {
        addForegroundRipple()
    }
}
