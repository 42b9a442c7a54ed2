/*
 * Renders a looping animated-vector loader with optional content placed beneath it. OttoLoader
 * turns a non-empty text into a content lambda and passes everything on to OttoLoaderWithContent.
 * That function applies the accessibility description, draws the animation at the size given by
 * the OttoLoaderSizes entry and puts any content in a padded box below it. Two previews show both
 * entry points under OttoTheme.
 */
package com.zalsavel.ui.compose.component.loader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.util.AnimatedVectorDrawable
import com.zalsavel.ui.compose.util.rememberIsTablet

/**
 * Animated vector drawable loader
 *
 * @property [sizes] - loader size to be rendered
 * @property [text] - text that will be shown in loader
 * @property [contentDescription] - text that will be read by talkback
 */
@Composable
public fun OttoLoader(
    modifier: Modifier = Modifier,
    sizes: OttoLoaderSizes = OttoLoaderSizes.SMALL,
    text: String? = null,
    contentDescription: String? = null
) {
    // Null or empty text gives null content, so no label box is laid out; for example, text = ""
    // shows only the animation.
    val content: (@Composable OttoLoaderScope.() -> Unit)? = if (text.isNullOrEmpty()) null else {
        {
            Label(text = text)
        }
    }
    OttoLoaderWithContent(
        modifier = modifier,
        sizes = sizes,
        contentDescription = contentDescription,
        content = content
    )
}

/**
 * Animated vector drawable loader
 *
 * @property [sizes] - loader size to be rendered
 * @property [contentDescription] - text that will be read by talkback
 * @property [content] - scope to be rendered below the loader animation
 */
@Composable
public fun OttoLoaderWithContent(
    modifier: Modifier = Modifier,
    sizes: OttoLoaderSizes = OttoLoaderSizes.SMALL,
    contentDescription: String? = null,
    content: (@Composable OttoLoaderScope.() -> Unit)? = null,
) {
    // The description is attached to the whole column only when it is non-null; otherwise the
    // caller's modifier passes through unchanged.
    val outerModifier = contentDescription?.let { description ->
        modifier.semantics { this.contentDescription = description }
    } ?: modifier

    Column(
        modifier = outerModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // repeat = true asks for a looping animation, and its size and resource both come from the
        // chosen OttoLoaderSizes entry.
        AnimatedVectorDrawable(
            animatedVectorDrawableRes = sizes.animRes,
            repeat = true,
            modifier = Modifier.size(size = sizes.size),
        )
        content?.let {
            // On tablets the content box is capped at 400 dp wide; elsewhere it takes whatever
            // width the column leaves after the horizontal padding.
            Box(
                modifier = Modifier
                    .padding(
                        start = OttoTheme.dimensions.grid4x,
                        end = OttoTheme.dimensions.grid4x,
                        top = OttoTheme.dimensions.grid2x,
                    )
                    .then(other = if (rememberIsTablet()) Modifier.widthIn(max = 400.dp) else Modifier)
            ) {
                // The content lambda is invoked with OttoLoaderScope as its receiver.
                it(OttoLoaderScope)
            }
        }
    }
}

/**
 * Preview of the text variant, where OttoLoader builds the label itself.
 */
@Preview
@Composable
private fun OttoLoaderPreview() {
    OttoTheme {
        OttoLoader(
            sizes = OttoLoaderSizes.SMALL,
            text = "Loading",
        )
    }
}

/**
 * Preview of the content variant, which supplies a label through the trailing lambda instead.
 */
@Preview
@Composable
private fun OttoLoaderWithContentPreview() {
    OttoTheme {
        OttoLoaderWithContent(
            sizes = OttoLoaderSizes.SMALL,
        ) {
            Label(text = "Loading")
        }
    }
}
