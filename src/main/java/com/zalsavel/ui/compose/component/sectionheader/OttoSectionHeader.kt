package com.zalsavel.ui.compose.component.sectionheader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalsavel.ui.compose.OttoTheme

/**
 * Otto section header
 *
 * <p>Sections headers are used to semantically group list items and other type of content.</p>
 *
 * @param modifier the modifier to apply to this layout
 * @param text the text to display
 * @param type the type of section header variant
 * @param contentDescription to add an optional annotation for accessibility users
 * @param spaceAndDivider an optional scope that can contain a spacer and/or a divider
 */
@Composable
fun OttoSectionHeader(
    modifier: Modifier,
    text: String,
    type: OttoSectionHeaderTypes = OttoSectionHeaderTypes.DEFAULT,
    contentDescription: String? = null,
    spaceAndDivider: (@Composable OttoSectionHeaderScope.() -> Unit)? = null,
) {

    Column(
        modifier = modifier.wrapContentSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Runs before the Text, so any spacer or divider sits above the header text. The scope
        // object is the receiver, which makes its helpers callable inside the lambda. When null,
        // nothing is drawn above the text.
        spaceAndDivider?.invoke(OttoSectionHeaderScope)

        // The variant's minimum height is a floor: larger text can still grow the header. Vertical
        // padding is zero, so the minimum height alone sets the vertical size.
        Text(
            modifier = Modifier
                .defaultMinSize(minHeight = type.minHeight())
                .wrapContentSize()
                .padding(
                    horizontal = OttoTheme.dimensions.grid2x,
                    vertical = 0.dp
                )
                .semantics(mergeDescendants = false) {
                    // Marks the text as a heading so accessibility services can jump between
                    // sections.
                    heading()
                    // The description is only replaced when one is given; otherwise the visible
                    // text is what gets announced.
                    contentDescription?.let {
                        this.contentDescription = contentDescription
                    }
                },
            text = text,
            style = type.textStyle()
        )

    }

}

@Preview(showBackground = true)
@Composable
private fun PreviewComponent() {
    OttoTheme {
        OttoSectionHeader(
            modifier = Modifier,
            text = "Section header",
            spaceAndDivider = {
                SectionSpaceAndDivider()
            }
        )
        // Sample rows placed under the header show how it groups the content that follows.
        ListItems()
    }
}

@Composable
@Preview(showBackground = true)
internal fun ListItems() {

    Text(
        text = "Item1",
        modifier = Modifier
            .padding(
                horizontal = OttoTheme.dimensions.grid2x,
                vertical = OttoTheme.dimensions.grid1x
            ),
        style = OttoTheme.typography.regular
    )
    Text(
        text = "Item1",
        modifier = Modifier
            .padding(
                horizontal = OttoTheme.dimensions.grid2x,
                vertical = OttoTheme.dimensions.grid1x
            ),
        style = OttoTheme.typography.regular
    )
    Text(
        text = "Item1",
        modifier = Modifier
            .padding(
                horizontal = OttoTheme.dimensions.grid2x,
                vertical = OttoTheme.dimensions.grid1x
            ),
        style = OttoTheme.typography.regular
    )

}
