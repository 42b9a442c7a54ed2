/*
 * Pairs each loader size with its spinner drawable; MEDIUM and LARGE share one animation and
 * differ only in drawn size.
 */
package com.zalsavel.ui.compose.component.loader

import androidx.annotation.DrawableRes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.torlatro.internallibgenerator.R

enum class OttoLoaderSizes(val size: Dp, @DrawableRes val animRes: Int) {
  SMALL(16.dp, R.drawable.anim_spinner_small),
  MEDIUM(48.dp, R.drawable.anim_spinner),
  LARGE(76.dp, R.drawable.anim_spinner)
}
