package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import kotlin.Deprecated
import kotlin.ReplaceWith
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import com.zalsavel.ui.compose.OttoTheme

/**
 * Sealed, so every style is declared here and a when over styles can be exhaustive without an else
 * branch.
 */
sealed interface OttoButtonStyles {
    /**
     * Returns the colors for the button's current interaction state and enabled flag; called
     * during composition.
     */
    @Composable
    fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors

    /**
     * Only INLINE and INLINE_DESTRUCTIVE override this to true.
     */
    @Composable
    fun isInline(): Boolean = false

    object PRIMARY : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = primaryColorSelector(interactionSource, enabled)
    }

    object SECONDARY : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = secondaryColorSelector(interactionSource, enabled)
    }

    object DESTRUCTIVE : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = destructiveColorSelector(interactionSource, enabled)
    }

    object DESTRUCTIVE_SOLID : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = destructiveSolidColorSelector(interactionSource, enabled)
    }

    @Deprecated(
        "OttoButtonStyles.Minor is deprecated",
        ReplaceWith("OttoButtonStyles.SECONDARY", "com.zalsavel.ui.compose.component.button.OttoButtonStyles.SECONDARY"),
    )
    /**
     * Still uses its own selector, so colors may differ from SECONDARY until callers apply the
     * ReplaceWith.
     */
    object MINOR : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = minorColorSelector(interactionSource, enabled)
    }

    object INLINE : OttoButtonStyles {
        @Composable
        override fun isInline() = true

        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = inlineColorSelector(interactionSource, enabled)
    }

    object INLINE_DESTRUCTIVE : OttoButtonStyles {
        @Composable
        override fun isInline() = true

        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = inlineDestructiveColorSelector(interactionSource, enabled)
    }
}

/**
 * Primary style. Pressed and focused both use the Hover tokens, so those two states look the same.
 * Only the disabled and default colors differ from them.
 */
@Composable
internal fun primaryColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.primaryBackgroundDisabled,
            border = OttoTheme.colors.actionColors.primaryBorderDisabled,
            text = OttoTheme.colors.actionColors.primaryTextDisabled
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.primaryBackgroundHover,
            border = OttoTheme.colors.actionColors.primaryBorderHover,
            text = OttoTheme.colors.actionColors.primaryTextHover
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.primaryBackgroundHover,
            border = OttoTheme.colors.actionColors.primaryBorderHover,
            text = OttoTheme.colors.actionColors.primaryTextHover
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.primaryBackgroundDefault,
            border = OttoTheme.colors.actionColors.primaryBorderDefault,
            text = OttoTheme.colors.actionColors.primaryTextDefault
        )
    )

/**
 * The secondary style reads only the V2 tokens, for all four states.
 */
@Composable
internal fun secondaryColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.secondaryBackgroundDisabledV2,
            border = OttoTheme.colors.actionColors.secondaryBorderDisabledV2,
            text = OttoTheme.colors.actionColors.secondaryTextDisabledV2
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            border = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            text = OttoTheme.colors.actionColors.secondaryTextHoverV2
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            border = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            text = OttoTheme.colors.actionColors.secondaryTextHoverV2
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.secondaryBackgroundDefaultV2,
            border = OttoTheme.colors.actionColors.secondaryBorderDefaultV2,
            text = OttoTheme.colors.actionColors.secondaryTextDefaultV2
        )
    )

/**
 * Same state mapping as primaryColorSelector, using the destructive tokens.
 */
@Composable
internal fun destructiveColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveBackgroundDisabled,
            border = OttoTheme.colors.actionColors.destructiveBorderDisabled,
            text = OttoTheme.colors.actionColors.destructiveTextDisabled
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            border = OttoTheme.colors.actionColors.destructiveBorderHover,
            text = OttoTheme.colors.actionColors.destructiveTextHover
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            border = OttoTheme.colors.actionColors.destructiveBorderHover,
            text = OttoTheme.colors.actionColors.destructiveTextHover
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveBackgroundDefault,
            border = OttoTheme.colors.actionColors.destructiveBorderDefault,
            text = OttoTheme.colors.actionColors.destructiveTextDefault
        )
    )

/**
 * Same state mapping as primaryColorSelector, using the destructiveSolid tokens.
 */
@Composable
internal fun destructiveSolidColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveSolidBackgroundDisabled,
            border = OttoTheme.colors.actionColors.destructiveSolidBorderDisabled,
            text = OttoTheme.colors.actionColors.destructiveSolidTextDisabled
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            border = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            text = OttoTheme.colors.actionColors.destructiveSolidTextHover
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            border = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            text = OttoTheme.colors.actionColors.destructiveSolidTextHover
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.destructiveSolidBackgroundDefault,
            border = OttoTheme.colors.actionColors.destructiveSolidBorderDefault,
            text = OttoTheme.colors.actionColors.destructiveSolidTextDefault
        )
    )

/**
 * Same state mapping as primaryColorSelector, using the minor tokens.
 */
@Composable
internal fun minorColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.minorBackgroundDisabled,
            border = OttoTheme.colors.actionColors.minorBorderDisabled,
            text = OttoTheme.colors.actionColors.minorTextDisabled
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.minorBackgroundHover,
            border = OttoTheme.colors.actionColors.minorBorderHover,
            text = OttoTheme.colors.actionColors.minorTextHover
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.minorBackgroundHover,
            border = OttoTheme.colors.actionColors.minorBorderHover,
            text = OttoTheme.colors.actionColors.minorTextHover
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.minorBackgroundDefault,
            border = OttoTheme.colors.actionColors.minorBorderDefault,
            text = OttoTheme.colors.actionColors.minorTextDefault
        )
    )

/**
 * Same state mapping as primaryColorSelector, using the inline tokens.
 */
@Composable
internal fun inlineColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineBackgroundDisabled,
            border = OttoTheme.colors.actionColors.inlineBorderDisabled,
            text = OttoTheme.colors.actionColors.inlineTextDisabled
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineBackgroundHover,
            border = OttoTheme.colors.actionColors.inlineBorderHover,
            text = OttoTheme.colors.actionColors.inlineTextHover
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineBackgroundHover,
            border = OttoTheme.colors.actionColors.inlineBorderHover,
            text = OttoTheme.colors.actionColors.inlineTextHover
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineBackgroundDefault,
            border = OttoTheme.colors.actionColors.inlineBorderDefault,
            text = OttoTheme.colors.actionColors.inlineTextDefault
        )
    )

/**
 * Same state mapping as primaryColorSelector, using the inlineDestructive tokens.
 */
@Composable
internal fun inlineDestructiveColorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean
): OttoButtonColors =

    colorSelector(
        interactionSource = interactionSource,
        enabled = enabled,
        disabledColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDisabled,
            border = OttoTheme.colors.actionColors.inlineDestructiveBorderDisabled,
            text = OttoTheme.colors.actionColors.inlineDestructiveTextDisabled
        ),
        pressedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            border = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            text = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        focusedColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            border = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            text = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        defaultColors = OttoButtonColors(
            background = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDefault,
            border = OttoTheme.colors.actionColors.inlineDestructiveBorderDefault,
            text = OttoTheme.colors.actionColors.inlineDestructiveTextDefault
        )
    )

/**
 * Picks one of four color sets from the enabled flag and the live interaction state. It has to run
 * inside composition because it collects state from interactionSource. Each new press or focus
 * event causes a recomposition with the updated colors.
 */
@Composable
private fun colorSelector(
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    disabledColors: OttoButtonColors,
    pressedColors: OttoButtonColors,
    focusedColors: OttoButtonColors,
    defaultColors: OttoButtonColors
): OttoButtonColors {

    // Both states are collected before the when, so they are read on every composition, even while
    // the button is disabled. The colors are then current as soon as enabled turns true again.
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Focus takes precedence over press when the button is enabled
    return when {
        // Disabled takes priority over everything else, so a disabled button that is pressed or
        // focused still shows disabledColors.
        enabled.not() -> disabledColors
        // Every caller passes the same colors for focused and pressed, so swapping these two
        // branches changes nothing today. The order only matters if the two sets ever differ.
        isFocused -> focusedColors
        isPressed -> pressedColors
        else -> defaultColors
    }
}
