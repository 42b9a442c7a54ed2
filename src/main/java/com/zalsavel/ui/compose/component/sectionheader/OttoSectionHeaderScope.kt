/*
 * Supplies the optional spacing and divider that a section header draws above its text. The header
 * invokes its lambda with this object as receiver, so the lambda can call these composables
 * unqualified; each adds a top spacer, optionally followed by a divider.
 */
package com.zalsavel.ui.compose.component.sectionheader

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import com.zalsavel.ui.compose.OttoTheme

/**
 * The marker stops nested lambdas from implicitly reaching an outer scope receiver.
 */
@LayoutScopeMarker
object OttoSectionHeaderScope {

    @Composable
    fun SectionSpaceAndDivider() {
        OttoSectionHeaderSpacer()
        OttoSectionHeaderDivider()
    }

    @Composable
    fun SectionSpace() {
        OttoSectionHeaderSpacer()
    }
}

/**
 * Padding comes before the background, so the coloured line is inset by grid2x on each side.
 */
@Composable
internal fun OttoSectionHeaderDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OttoTheme.dimensions.grid2x)
            .height(OttoTheme.dimensions.defaultDividerHeight)
            .background(OttoTheme.colors.borderColors.divider)
    )
}

/**
 * The spacer has no height of its own; its top padding alone supplies grid3x of vertical space.
 */
@Composable
internal fun OttoSectionHeaderSpacer() = Spacer(
    modifier = Modifier
        .fillMaxWidth()
        .padding(
            top = OttoTheme.dimensions.grid3x
        )
)
