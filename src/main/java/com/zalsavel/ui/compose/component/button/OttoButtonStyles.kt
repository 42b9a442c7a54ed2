package com.zalsavel.ui.compose.component.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import kotlin.Deprecated
import kotlin.ReplaceWith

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
