/*
 * Draws a pill-shaped Material button whose colors, minimum height and text style come from two
 * settings, and renders a preview of every size and style combination. OttoButton asks the style
 * for a color set built from the interaction source and the enabled flag. It asks the size type
 * for minimum height, text size and line height. It then passes all of these to the Material
 * Button and hands the content a ready text style. In the preview, one remembered flag drives the
 * enabled state of every sample button. A final button toggles that flag.
 */
package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.token.typographies.OttoFontFamily

/**
 * Otto button component.
 *
 * Otto button is based on [androidx.compose.material.Button], rendered without elevation.
 *
 * There is built-in [androidx.compose.material.ripple] support for when a click occurs.
 * For more customization of this component, you can define your own component using the same style.
 *
 * @param onClick called when the button is clicked
 * @param modifier the modifiers
 * @param interactionSource the MutableInteractionSource representing the stream of Interactions for this Button. You can
 * create and pass in your own remembered MutableInteractionSource to observe Interactions and
 * customize the appearance / behaviour of this Button in different states.
 * @param types Types of the button for example, [OttoButtonTypes.DEFAULT], [OttoButtonTypes.SMALL], [OttoButtonTypes.COMPACT]
 * @param styles Styling types for the button, for example, [OttoButtonStyles.PRIMARY], [OttoButtonStyles.SECONDARY], [OttoButtonStyles.DESTRUCTIVE], [OttoButtonStyles.INLINE]
 * @param enabled Whether the ButtonControl is enabled or not. When disabled, this button will not
 * be clickable and will appear visually disabled to accessibility
 * @param contentDescription Content description of the button
 * @param content the button content
 */
@Composable
public fun OttoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    types: OttoButtonTypes = OttoButtonTypes.DEFAULT,
    styles: OttoButtonStyles = OttoButtonStyles.PRIMARY,
    enabled: Boolean = true,
    contentDescription: String? = null,
    content: @Composable () -> Unit,
) {
    // The same interactionSource is later passed to Button. If buttonColorSelector reads press or
    // focus state from it, those colors follow this button's own touches. Passing one shared
    // source to several buttons would link their looks.
    val colors = styles.buttonColorSelector(interactionSource, enabled)
    // The caller's modifier comes first and defaultMinSize only sets a floor when the incoming
    // minimum is unspecified. So a height the caller fixes in modifier still takes precedence over
    // types.minHeight.
    val defaultModifier = modifier
        .defaultMinSize(minHeight = types.minHeight)
        .semantics(mergeDescendants = false) {
            // With a null description nothing is assigned and the block has no effect. With
            // mergeDescendants = false, the child Text semantics are not folded into this node
            // here.
            contentDescription?.let {
                this.contentDescription = contentDescription
            }
        }

    // Vertical padding is zero, so the button's height comes from the content plus the minHeight
    // floor. Only the sides get grid2x spacing.
    @Suppress("MagicNumber")
    val contentPadding = PaddingValues(
        horizontal = OttoTheme.dimensions.grid2x,
        vertical = 0.dp,
    )

    // Only styles for which isInline() is true get underlined text. Every other style passes null,
    // meaning no decoration.
    val textDecoration = if (styles.isInline()) {
        TextDecoration.Underline
    } else {
        null
    }

    CompositionLocalProvider {
        // Elevation null removes the shadow, and a 50 percent corner radius rounds each short side
        // fully into a pill. The disabled colors are set to the same values as the enabled ones,
        // so Material's own disabled dimming never applies. Any disabled look must therefore come
        // from the colors that buttonColorSelector built using enabled.
        Button(
            onClick = onClick,
            modifier = defaultModifier,
            enabled = enabled,
            interactionSource = interactionSource,
            elevation = null,
            shape = @Suppress("MagicNumber") RoundedCornerShape(percent = 50),
            border = colors.borderStroke,
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colors.backgroundColor,
                contentColor = colors.contentColor,
                disabledBackgroundColor = colors.backgroundColor,
                disabledContentColor = colors.contentColor,
            ),
            contentPadding = contentPadding,
        ) {
            // Text in content that sets no style of its own inherits this one. For example, the
            // preview's Text("OttoButton") under INLINE shows underlined, centered text in
            // contentColor at types.textSize. Content that passes an explicit style or color
            // overrides these fields.
            ProvideTextStyle(
                TextStyle(
                    color = colors.contentColor,
                    fontSize = types.textSize,
                    fontFamily = OttoFontFamily.paypal_open_medium,
                    letterSpacing = 0.sp,
                    textDecoration = textDecoration,
                    textAlign = TextAlign.Center,
                    lineHeight = types.lineHeight,
                ),
                content,
            )
        }
    }
}

/**
 * This public composable is a preview on its own and is also the body of OttoButtonPreview below.
 * It wraps its column in OttoTheme so the OttoTheme.dimensions, colors and typography reads inside
 * resolve.
 */
@Preview
@Composable
fun OttoButtonPreviewContent() = OttoTheme {
    // verticalScroll lets the many sample buttons extend past the screen height. fillMaxSize
    // combined with background paints the theme's default background behind all of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OttoTheme.colors.backgroundColors.default)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The remembered flag is read by every sample button except the last. Flipping it
        // recomposes all of them together into their enabled or disabled colors.
        var enabledButton by remember { mutableStateOf(true) }

        // Section headings use the theme's largeBold typography to separate the DEFAULT, SMALL and
        // COMPACT groups.
        Text(
            text = "Button Default",
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            style = OttoTheme.typography.largeBold,
        )

        // This sample leaves types and styles at their defaults, DEFAULT and PRIMARY. It is also
        // the only sample that sets contentDescription.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            enabled = enabledButton,
            contentDescription = "This is Default Button",
        ) {
            Text("OttoButton")
        }

        // Each DEFAULT sample fills the width, so its width does not depend on the label. Only the
        // style changes from one sample to the next.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.SECONDARY,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.DESTRUCTIVE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        // DESTRUCTIVE_SOLID is shown next to DESTRUCTIVE so the two destructive color sets can be
        // compared.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.DESTRUCTIVE_SOLID,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        // Under INLINE the label is underlined, because isInline() selects
        // TextDecoration.Underline above.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.INLINE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        // INLINE_DESTRUCTIVE is the other inline sample shown. Whether isInline() also returns
        // true for it is decided by OttoButtonStyles.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.DEFAULT,
            styles = OttoButtonStyles.INLINE_DESTRUCTIVE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        Text(
            text = "Button Small",
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            style = OttoTheme.typography.largeBold,
        )

        // The SMALL samples drop fillMaxWidth, so each button wraps its label plus the grid2x side
        // padding. Its height is held at SMALL's minHeight floor.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.SECONDARY,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.DESTRUCTIVE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.DESTRUCTIVE_SOLID,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.INLINE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.SMALL,
            styles = OttoButtonStyles.INLINE_DESTRUCTIVE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        Text(
            text = "Button Compact",
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            style = OttoTheme.typography.largeBold,
        )

        // The COMPACT samples also wrap their content. They differ from SMALL only in the size
        // values that OttoButtonTypes supplies.
        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.SECONDARY,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.DESTRUCTIVE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.DESTRUCTIVE_SOLID,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.INLINE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        OttoButton(
            onClick = { },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.INLINE_DESTRUCTIVE,
            enabled = enabledButton,
        ) {
            Text("OttoButton")
        }

        // Toggles the enabled state of all the buttons above
        OttoButton(
            onClick = { enabledButton = !enabledButton },
            modifier = Modifier
                .padding(OttoTheme.dimensions.grid2x),
            types = OttoButtonTypes.COMPACT,
            styles = OttoButtonStyles.PRIMARY,
            enabled = true,
        ) {
            // The toggle is hard-coded to enabled = true, so it stays clickable after it disables
            // every other sample. This lets the flag be switched back.
            Text("Toggle enabled state")
        }
    }
}

/**
 * This named preview pins the rendering to the pixel_4a device profile. OttoButtonPreviewContent
 * keeps its own default preview as well.
 */
@Preview(
    name = "Otto Button",
    device = "id:pixel_4a",
)
@Composable
private fun OttoButtonPreview() {
    // OttoButtonPreviewContent already applies OttoTheme itself, so here it is wrapped in a second
    // OttoTheme around it.
    OttoTheme {
        OttoButtonPreviewContent()
    }
}
