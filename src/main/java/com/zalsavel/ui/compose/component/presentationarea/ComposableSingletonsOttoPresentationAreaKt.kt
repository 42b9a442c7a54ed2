/*
 * Keeps composable content blocks as fixed values: one calls OttoPresentationAreaPreviewContent,
 * eight draw a fixed text label in the theme's regular style, and one embeds a StampComponent
 * view. The BoxScope receivers mean those blocks run as content inside a Box-scoped slot.
 */
package com.zalsavel.ui.compose.component.presentationarea

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView
import com.zalsavel.ui.components.StampComponent
import com.zalsavel.ui.compose.OttoTheme

/**
 * Each lambda is stored once in this object, so every reference gets the same instance rather than
 * a new lambda per use.
 */
internal object ComposableSingletonsOttoPresentationArea {
    val lambda_1: @Composable () -> Unit = @Composable {
        OttoPresentationAreaPreviewContent()
    }

    val lambda_2: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Default", style = OttoTheme.typography.regular)
    }

    val lambda_3: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Highlight", style = OttoTheme.typography.regular)
    }

    val lambda_4: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Info", style = OttoTheme.typography.regular)
    }

    val lambda_5: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Error", style = OttoTheme.typography.regular)
    }

    val lambda_6: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Success", style = OttoTheme.typography.regular)
    }

    val lambda_7: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Warning", style = OttoTheme.typography.regular)
    }

    val lambda_8: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Customize inner padding", style = OttoTheme.typography.regular)
    }

    val lambda_9: @Composable BoxScope.() -> Unit = @Composable {
        Text(text = "Customize outer padding", style = OttoTheme.typography.regular)
    }

    // Hosts a classic StampComponent view, shown with sample texts
    val lambda_10: @Composable BoxScope.() -> Unit = @Composable {
        // The factory runs when the view is first created, so the texts and show() are applied
        // once; with no update block, recomposition does not reapply them.
        AndroidView(factory = { ctx: Context ->
            val component = StampComponent(ctx)
            component.setTitleText("Title")
            component.setMessageText("Message")
            component.show()
            component
        })
    }
}
