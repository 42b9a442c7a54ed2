/*
 * Composes OttoTheme in a Robolectric ComponentActivity, first light and then dark. From inside
 * the composition it captures the primary button's enabled and disabled colours and the theme
 * typography. The light values are checked against fixed palette colours. Dark is checked only for
 * giving a different enabled background.
 */
package com.zalsavel.ui.compose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import com.zalsavel.ui.compose.component.button.OttoButtonColors
import com.zalsavel.ui.compose.component.button.OttoButtonStyles
import com.zalsavel.ui.compose.token.colors.OttoColorPalette
import com.zalsavel.ui.compose.token.typographies.OttoThemeTypography
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OttoThemeTest {

    /**
     * Carries the values read inside the composition out of setContent, so the test can assert on
     * them.
     */
    private class Read(val enabled: OttoButtonColors, val disabled: OttoButtonColors, val typography: OttoThemeTypography)

    private fun readTheme(darkTheme: Boolean): Read {
        var read: Read? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            OttoTheme(darkTheme = darkTheme) {
                // One interaction source serves both selector calls, so the two colour sets differ
                // only by the enabled flag.
                val interactionSource = remember { MutableInteractionSource() }
                read = Read(
                    OttoButtonStyles.PRIMARY.buttonColorSelector(interactionSource, enabled = true),
                    OttoButtonStyles.PRIMARY.buttonColorSelector(interactionSource, enabled = false),
                    OttoTheme.typography
                )
            }
        }
        /**
         * Runs the main looper's pending work so the composition has set read; if the composition
         * never ran, the !! below throws.
         */
        ShadowLooper.idleMainLooper()
        return read!!
    }

    @Test
    fun primaryButtonTakesTheThemeActionColours() {
        val light = readTheme(darkTheme = false)

        assertEquals(OttoColorPalette.primaryBlue500, light.enabled.backgroundColor)
        assertEquals(OttoColorPalette.greysWhite, light.enabled.contentColor)
        assertEquals(OttoColorPalette.greys400, light.disabled.backgroundColor)
        // Secondary text styles take the palette's secondary text colour.
        assertEquals(OttoColorPalette.greys500, light.typography.regularSecondary.color)

        val dark = readTheme(darkTheme = true)
        assertNotEquals(light.enabled.backgroundColor, dark.enabled.backgroundColor)
    }
}
