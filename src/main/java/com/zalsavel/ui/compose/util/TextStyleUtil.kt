package com.zalsavel.ui.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit

internal fun TextStyle.resetLineHeight(): TextStyle {
    return this.copy(
        lineHeight = TextUnit.Unspecified
    )
}

@Composable
internal fun TextStyle.rememberResetLineHeight(): TextStyle {
    // Keyed on the receiver: the copy is reused until the receiver style
    // changes.
    return remember(this) {
        this.resetLineHeight()
    }
}
