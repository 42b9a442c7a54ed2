package com.zalsavel.ui.compose.component.sectionheader

import androidx.compose.foundation.layout.LayoutScopeMarker
import androidx.compose.runtime.Composable

/**
 * The marker stops nested lambdas from implicitly calling members of an outer scope.
 */
@LayoutScopeMarker
object OttoSectionHeaderScope {

    /**
     * The spacer comes first, then the divider.
     */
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
