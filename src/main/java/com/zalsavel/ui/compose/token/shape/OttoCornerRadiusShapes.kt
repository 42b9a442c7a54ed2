/*
 * Fixed rounded-corner shapes in three sizes; each applies one dp radius to all four corners and
 * is shared as a single object.
 */
package com.zalsavel.ui.compose.token.shape

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object OttoCornerRadiusShapes {
    val small: CornerBasedShape = RoundedCornerShape(4.dp)
    val medium: CornerBasedShape = RoundedCornerShape(8.dp)
    val large: CornerBasedShape = RoundedCornerShape(12.dp)
}
