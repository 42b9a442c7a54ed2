/*
 * Renders a design-time preview of an empty-state style image. The image is a themed 140dp
 * drawable with the secondary icon tint, the same tint StaticImage applies by default. JvmName
 * fixes the generated class name.
 */
@file:JvmName("OttoEmptyStateScopeKt")

package com.zalsavel.ui.compose.component.emptystate

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalsavel.ui.compose.OttoTheme
import com.zalsavel.ui.compose.R

@Preview(showBackground = true, group = "image")
@Composable
fun ImagePreview() {
  OttoTheme {
    // Builds the Image directly, so this preview does not run through StaticImage's size logic.
    Image(
      painter = painterResource(id = R.drawable.ic_t2_thumbs_up_b_954),
      contentDescription = "contentDescription",
      colorFilter = ColorFilter.tint(OttoTheme.colors.iconColors.secondary),
      modifier = Modifier.size(140.dp)
    )
  }
}
