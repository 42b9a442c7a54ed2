/*
 * Maps each button style and its live interaction state to the colors a button should draw with.
 * Each object of the sealed style type forwards buttonColorSelector to one internal selector. That
 * selector builds four OttoButtonColors sets from the OttoTheme action color tokens and hands them
 * to the shared colorSelector. colorSelector reads the pressed and focused state from the caller's
 * MutableInteractionSource and picks one set: disabled beats focused, and focused beats pressed.
 * Because the selectors collect state, all of them are composable and must be called during
 * composition. The colors only change if the button emits its interactions into that same source.
 */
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
 * A closed set of seven button styles; because the interface is sealed, a when over a style can
 * list every object without an else branch.
 */
sealed interface OttoButtonStyles {
    /**
     * Returns the colors for the current state. It is composable because implementations collect
     * interaction state, so it must be called inside composition, and its result changes as the
     * button is pressed or focused.
     */
    @Composable
    fun buttonColorSelector(interactionSource: MutableInteractionSource, enabled: Boolean): OttoButtonColors

    /**
     * Tells callers whether the style is laid out inline; only INLINE and INLINE_DESTRUCTIVE
     * override this to true, and every other style inherits false.
     */
    @Composable
    fun isInline(): Boolean = false

    /**
     * Uses the primary action tokens; like every object here it holds no state, so one shared
     * instance serves all buttons.
     */
    object PRIMARY : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = primaryColorSelector(interactionSource, enabled)
    }

    /**
     * Uses the V2 secondary tokens, and is also the replacement offered for MINOR.
     */
    object SECONDARY : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = secondaryColorSelector(interactionSource, enabled)
    }

    /**
     * Destructive tokens with the same four-state rules; DESTRUCTIVE_SOLID below reads from a
     * separate destructiveSolid token group.
     */
    object DESTRUCTIVE : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = destructiveColorSelector(interactionSource, enabled)
    }

    /**
     * Reads the destructiveSolid tokens rather than the destructive ones, with the same state
     * rules.
     */
    object DESTRUCTIVE_SOLID : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = destructiveSolidColorSelector(interactionSource, enabled)
    }

    /**
     * Still usable, but the compiler warns at each use and the IDE offers to rewrite it to
     * SECONDARY through ReplaceWith; its colors come from the separate minor tokens, so switching
     * may change the look.
     */
    @Deprecated(
        "OttoButtonStyles.Minor is deprecated",
        ReplaceWith("OttoButtonStyles.SECONDARY", "com.zalsavel.ui.compose.component.button.OttoButtonStyles.SECONDARY"),
    )
    object MINOR : OttoButtonStyles {
        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = minorColorSelector(interactionSource, enabled)
    }

    /**
     * Same color selection rules as the other styles, but isInline returns true, so callers can
     * lay it out differently.
     */
    object INLINE : OttoButtonStyles {
        @Composable
        override fun isInline() = true

        @Composable
        override fun buttonColorSelector(
            interactionSource: MutableInteractionSource,
            enabled: Boolean,
        ) = inlineColorSelector(interactionSource, enabled)
    }

    /**
     * Inline layout like INLINE, combined with the inlineDestructive token group.
     */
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
 * Builds the four color sets from primary tokens; the pressed and focused sets both use the Hover
 * tokens, so a pressed primary button and a focused one look the same.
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
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.primaryBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.primaryTextDisabled
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.primaryBorderHover,
            contentColor = OttoTheme.colors.actionColors.primaryTextHover
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.primaryBorderHover,
            contentColor = OttoTheme.colors.actionColors.primaryTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.primaryBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.primaryBorderDefault,
            contentColor = OttoTheme.colors.actionColors.primaryTextDefault
        )
    )

/**
 * Same pattern, reading only the V2-suffixed secondary tokens for all four states.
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
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundDisabledV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderDisabledV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextDisabledV2
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextHoverV2
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundHoverV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderHoverV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextHoverV2
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.secondaryBackgroundDefaultV2,
            borderColor = OttoTheme.colors.actionColors.secondaryBorderDefaultV2,
            contentColor = OttoTheme.colors.actionColors.secondaryTextDefaultV2
        )
    )

/**
 * Same pattern with destructive tokens; pressed and focused again share the Hover values.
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
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.destructiveTextDisabled
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveTextHover
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.destructiveBorderDefault,
            contentColor = OttoTheme.colors.actionColors.destructiveTextDefault
        )
    )

/**
 * Same pattern with destructiveSolid tokens; pressed and focused share the Hover values.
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
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextDisabled
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextHover
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderHover,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.destructiveSolidBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.destructiveSolidBorderDefault,
            contentColor = OttoTheme.colors.actionColors.destructiveSolidTextDefault
        )
    )

/**
 * Same pattern with minor tokens; it serves only the deprecated MINOR style.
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
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.minorBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.minorTextDisabled
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.minorBorderHover,
            contentColor = OttoTheme.colors.actionColors.minorTextHover
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.minorBorderHover,
            contentColor = OttoTheme.colors.actionColors.minorTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.minorBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.minorBorderDefault,
            contentColor = OttoTheme.colors.actionColors.minorTextDefault
        )
    )

/**
 * Same pattern with inline tokens; pressed and focused share the Hover values.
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
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.inlineBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.inlineTextDisabled
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineTextHover
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.inlineBorderDefault,
            contentColor = OttoTheme.colors.actionColors.inlineTextDefault
        )
    )

/**
 * Same pattern with inlineDestructive tokens; pressed and focused share the Hover values.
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
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDisabled,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderDisabled,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextDisabled
        ),
        pressedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        focusedColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundHover,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderHover,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextHover
        ),
        defaultColors = OttoButtonColors(
            backgroundColor = OttoTheme.colors.actionColors.inlineDestructiveBackgroundDefault,
            borderColor = OttoTheme.colors.actionColors.inlineDestructiveBorderDefault,
            contentColor = OttoTheme.colors.actionColors.inlineDestructiveTextDefault
        )
    )

/**
 * Picks one of the four prepared sets from the enabled flag and the live interaction state; it
 * creates no colors of its own and returns one of the passed objects unchanged.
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

    // A delegated State read: collecting starts a remembered collector on the source, and reading
    // isPressed subscribes this composition, so a press or release triggers recomposition and a
    // fresh pick. Placing it before the when, not inside a branch, keeps the call unconditional,
    // as remembered Compose calls require.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Focus is tracked the same way; a button that is both focused and pressed reports both flags
    // as true.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Focus takes precedence over press when the button is enabled
    return when {
        // Disabled wins over everything: with enabled false and isPressed true, the result is
        // still disabledColors, so a lingering press cannot tint a disabled button.
        enabled.not() -> disabledColors
        // Example: enabled, focused and pressed all true gives focusedColors. In every selector
        // above, the focused and pressed sets hold identical Hover tokens, so swapping these two
        // branches changes no color today.
        isFocused -> focusedColors
        // Reached only when the button is enabled and not focused, for example on a touch press of
        // a button that never took focus.
        isPressed -> pressedColors
        else -> defaultColors
    }
}
