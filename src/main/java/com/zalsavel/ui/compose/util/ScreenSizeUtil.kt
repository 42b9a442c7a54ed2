package com.zalsavel.ui.compose.util

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Meant to be called inside a composable in order to trigger a recompose if configuration changes.
 * It uses Configuration.smallestScreenWidthDp and we consider the device a tablet when it is at
 * least 600.
 * @return boolean indicating if device is a tablet or smaller.
 */
@Composable
fun rememberIsTablet(): Boolean {
    val config = LocalConfiguration.current
    // Recomputed only when the configuration changes; 599 gives false, 600 gives true.
    return remember(config) { config.smallestScreenWidthDp >= 600 }
}

/**
 * Both this and isPortraitMode can be false when orientation is undefined.
 */
@Composable
fun isLandscapeMode() =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

@Composable
fun isPortraitMode() =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
