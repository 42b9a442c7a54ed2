/*
 * Maps each pa_styles integer from XML to a background color resource.
 */
package com.zalsavel.ui.components.presentationarea

import androidx.annotation.ColorRes

import com.torlatro.internallibgenerator.R

enum class OttoPresentationAreaStyles(val value: Int, @ColorRes val colorRes: Int) {
  DEFAULT(0, R.color.backgroundGroupedPrimary),
  INFO(1, R.color.backgroundInfo),
  SUCCESS(2, R.color.backgroundSuccess),
  HIGHLIGHT(3, R.color.backgroundHighlight),
  WARNING(4, R.color.backgroundWarning),
  ERROR(5, R.color.backgroundError);

  companion object {
    /**
     * Linear search by value; any integer without a match, such as 9, falls back to DEFAULT rather
     * than failing.
     */
    fun findByValue(value: Int): OttoPresentationAreaStyles = values().find { it.value == value } ?: DEFAULT
  }
}
