package com.zalsavel.ui.compose.token.typographies

import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat

@Composable
private fun defaultLineHeight(@FontRes res: Int, size: TextUnit): Int {
    val density = LocalDensity.current
    val context = LocalContext.current
    // The !! throws if the font resource cannot be loaded, rather than falling back to a default
    // typeface.
    val font = ResourcesCompat.getFont(context, res)!!
    return font.defaultLineHeight(density.run { size.toPx() })
}

private fun Typeface.defaultLineHeight(textSize: Float): Int {
    val paint = Paint()
    paint.typeface = this
    paint.textSize = textSize
    // Recommended line spacing for the typeface at this size
    return paint.getFontMetricsInt(null)
}

@Composable
fun Int.plusSpacingSp(spacingSp: Float): TextUnit {
    val density = LocalDensity.current

    val spacing = with(density) {
        spacingSp.sp.toPx()
    }

    // The receiver is in pixels and the sum is returned in sp. At density 2 and font scale 1, 40 +
    // 4sp (8px) = 48px = 24sp.
    return with(density) { (this@plusSpacingSp + spacing).toSp() }
}

internal fun getFontFamily(ppuiFontFamily: FontFamily) = ppuiFontFamily

internal fun getFontFamilyResource(ppuiFontFamilyRes: Int) = ppuiFontFamilyRes
