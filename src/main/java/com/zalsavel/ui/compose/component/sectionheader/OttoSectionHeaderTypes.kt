/*
 * Pairs each section header variant with a minimum height and a text style, both read from
 * OttoTheme through composable lambdas so they resolve during composition against the current
 * theme.
 */
package com.zalsavel.ui.compose.component.sectionheader

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.util.rememberResetLineHeight

enum class OttoSectionHeaderTypes(
    val minHeight: @Composable () -> Dp,
    val textStyle: @Composable () -> TextStyle
) {
    /**
     * Seven grid units high, title2 typography.
     */
    DEFAULT(
        { OttoTheme.dimensions.grid7x },
        { OttoTheme.typography.title2.rememberResetLineHeight() }
    ),
    /**
     * One grid unit shorter than DEFAULT, largeBold typography.
     */
    SMALL(
        { OttoTheme.dimensions.grid6x },
        { OttoTheme.typography.largeBold.rememberResetLineHeight() }
    )
}
