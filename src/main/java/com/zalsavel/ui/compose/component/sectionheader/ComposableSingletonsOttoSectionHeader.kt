/*
 * A composable lambda stacks four section headers in a full-size column, each followed by
 * ListItems: the default type, SMALL alone, then SMALL with its spaceAndDivider slot filled by
 * SectionSpaceAndDivider and by SectionSpace.
 */
package com.zalsavel.ui.compose.component.sectionheader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Sample column showing each section header variant followed by list items.
val lambda3: @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxSize()) {
        // No type argument is given, so the header uses OttoSectionHeader's default type.
        OttoSectionHeader(modifier = Modifier, text = "Section Header as Default")
        ListItems()
        OttoSectionHeader(
            modifier = Modifier,
            text = "Section Header as Small",
            type = OttoSectionHeaderTypes.SMALL
        )
        ListItems()
        // The spaceAndDivider parameter takes a composable lambda, so the content passed in here
        // changes per header.
        OttoSectionHeader(
            modifier = Modifier,
            text = "Section Header with Spacer and Divider",
            type = OttoSectionHeaderTypes.SMALL,
            spaceAndDivider = {
                SectionSpaceAndDivider()
            }
        )
        ListItems()
        OttoSectionHeader(
            modifier = Modifier,
            text = "Section Header with Spacer",
            type = OttoSectionHeaderTypes.SMALL,
            spaceAndDivider = {
                SectionSpace()
            }
        )
        ListItems()
    }
}
