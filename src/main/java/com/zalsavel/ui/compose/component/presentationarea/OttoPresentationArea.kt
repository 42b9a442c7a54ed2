/*
 * Draws caller content on a rounded, colored panel with separate padding outside and inside the
 * color, and previews the style variants. OttoPresentationArea builds one modifier chain: outer
 * padding, then the style's background in the large corner shape, then inner padding. When no
 * inner padding is passed, getInnerDefaultPaddingValues picks it from screen density and a tablet
 * check. The preview stacks one area per style, plus areas that override the inner or the outer
 * padding.
 */
package com.zalsavel.ui.compose.component.presentationarea

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.util.rememberIsTablet

/**
 * Otto presentation area.
 *
 * OttoPresentationArea(
 *        modifier = Modifier
 *            .fillMaxWidth()
 *            .wrapContentHeight(),
 *        styles = OttoPresentationAreaStyles.HIGHLIGHT
 *    ) {
 *        Text(
 *            text = "HIGHLIGHT",
 *            style = OttoTheme.typography.regular,
 *            color = OttoTheme.colors.textColors.secondary
 *        )
 *    }
 *
 * @param modifier Modifier to be applied to layout
 * @param contentAlignment Alignment for its content
 * @param outerPaddingValues External PaddingValues for presentation area
 * @param innerPaddingValues Internal PaddingValues for inner content
 * @param content Inner composable area
 */
@Composable
fun OttoPresentationArea(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    styles: OttoPresentationAreaStyles = OttoPresentationAreaStyles.DEFAULT,
    outerPaddingValues: PaddingValues = PaddingValues(all = OttoTheme.dimensions.grid2x),
    innerPaddingValues: PaddingValues? = null,
    content: @Composable (BoxScope.() -> Unit)
) {

    // Order matters here. Padding applied before background leaves an uncolored margin around the
    // shape, and padding applied after it insets the content within the color, so swapping them
    // changes which space is painted. A null innerPaddingValues means the density-based defaults
    // are used.
    val finalModifier = modifier
        .padding(outerPaddingValues)
        .background(styles.backgroundColor(), OttoTheme.shapes.cornerRadiusShapes.large)
        .padding(
            innerPaddingValues ?: getInnerDefaultPaddingValues()
        )

    // Box hands content a BoxScope so children can call align, while contentAlignment places
    // children that don't, centered by default.
    Box(
        modifier = finalModifier,
        contentAlignment = contentAlignment
    ) {
        content()
    }
}

@Composable
private fun getInnerDefaultPaddingValues(): PaddingValues {
    // Reading the configuration through the composition local ties this function to it, so the
    // padding is recalculated when the configuration changes.
    val configuration = LocalConfiguration.current
    val densityDpi = configuration.densityDpi
    // Every side starts at grid2x, and only the branches below replace these values.
    var start: Dp = OttoTheme.dimensions.grid2x
    var end: Dp = OttoTheme.dimensions.grid2x
    var top: Dp = OttoTheme.dimensions.grid2x
    var bottom: Dp = OttoTheme.dimensions.grid2x
    val isTablet = rememberIsTablet()

    // Screens at or below 240 dpi keep grid2x horizontally. For example, a 240 dpi phone gets
    // grid2x on all sides, and a 240 dpi tablet gets grid2x on the sides with grid5x on top and
    // bottom.
    if (densityDpi <= 240) {
        if(isTablet) {
            top = OttoTheme.dimensions.grid5x
            bottom = OttoTheme.dimensions.grid5x
        }
    } else {
        // Denser screens get grid3x on every side. A 420 dpi phone ends with grid3x everywhere.
        start = OttoTheme.dimensions.grid3x
        end = OttoTheme.dimensions.grid3x
        top = OttoTheme.dimensions.grid3x
        bottom = OttoTheme.dimensions.grid3x
        // On a tablet only the vertical padding grows, so a 420 dpi tablet gets grid3x on the
        // sides and grid8x on top and bottom.
        if(isTablet) {
            top = OttoTheme.dimensions.grid8x
            bottom = OttoTheme.dimensions.grid8x
        }
    }
    // Start and end follow layout direction, so in right-to-left layouts start is the right edge.
    return PaddingValues(start = start, top = top, end = end, bottom = bottom)
}

/**
 * The two preview annotations render the same content twice, once without a night flag and once
 * with night mode set.
 */
@Preview(
    name = "Light",
    showBackground = true,
    backgroundColor = 0xFFFFFF
)
/**
 * UI_MODE_NIGHT_YES sets night mode in the preview configuration, alongside its own background
 * color.
 */
@Preview(
    name = "Dark",
    showBackground = true,
    backgroundColor = 0x000000,
    uiMode = Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun ComponentPreview() {
    // The content reads OttoTheme dimensions, colors and typography, so it is rendered inside
    // OttoTheme.
    OttoTheme {
        OttoPresentationAreaPreviewContent()
    }
}

@Composable
fun OttoPresentationAreaPreviewContent() {
    // The column scrolls vertically because the stacked areas can be taller than the preview
    // surface.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OttoTheme.colors.backgroundColors.default)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This area fills the width but, unlike the others, does not add wrapContentHeight.
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth(),
            styles = OttoPresentationAreaStyles.DEFAULT
        ) {
            Text(
                text = "DEFAULT",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.HIGHLIGHT
        ) {
            Text(
                text = "HIGHLIGHT",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.INFO
        ) {
            Text(
                text = "INFO",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.ERROR
        ) {
            Text(
                text = "ERROR",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.SUCCESS
        ) {
            Text(
                text = "SUCCESS",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.WARNING
        ) {
            Text(
                text = "WARNING",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        // A custom inner padding replaces the density-based defaults on all four sides, here 100dp
        // horizontally inside the colored shape.
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.ERROR,
            innerPaddingValues = PaddingValues(horizontal = 100.dp, vertical = OttoTheme.dimensions.grid2x,)
        ) {
            Text(
                text = "INNER PADDING VALUES",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        // A custom outer padding widens only the uncolored margin, so the colored shape narrows by
        // 100dp on each side while the inner padding stays density-based.
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.SUCCESS,
            outerPaddingValues = PaddingValues(horizontal = 100.dp, vertical = OttoTheme.dimensions.grid2x,)
        ) {
            Text(
                text = "OUTER PADDING VALUES",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
        // No padding is passed, so this area uses the default outer padding and the density-based
        // inner padding.
        OttoPresentationArea(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            styles = OttoPresentationAreaStyles.SUCCESS
        ) {
            Text(
                text = "CUSTOM AREA PADDING VALUES",
                style = OttoTheme.typography.regular,
                color = OttoTheme.colors.textColors.secondary
            )
        }
    }
}
