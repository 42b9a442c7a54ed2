/*
 * A vertical, centered LinearLayoutCompat that paints a rounded rectangle in the style's color
 * behind its children. Construction copies parsed XML attributes into fields, then assigning
 * presentationAreaStyle runs setOuterPadding, setBackgroundInsetDrawable, addOutset and
 * setInnerPadding in turn. Outer padding insets the background from the view's bounds, inner
 * padding spaces children from the background's edge, and the real padding is their sum.
 */
package com.zalsavel.ui.components.presentationarea

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat

import com.torlatro.internallibgenerator.R

/**
 * OttoPresentationAreaComponent is a component highlighting the content of its children.
 *   You can wrap a group or/and a singular item to highlight their content.
 * Usage:
 *   <component
 *      android:layout_width="wrap_content"
 *      android:layout_height="wrap_content"
 *      app:pa_styles="error"/>
 */
class OttoPresentationAreaComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayoutCompat(context, attrs, defStyleAttr) {

  /**
   * Null means unset, so addOutset substitutes its density default; after setInnerPadding these
   * hold resolved values, which later style or outer changes reuse instead of recomputing.
   */
  private var presentationAreaInnerPaddingStart: Int? = 0
  private var presentationAreaInnerPaddingTop: Int? = 0
  private var presentationAreaInnerPaddingEnd: Int? = 0
  private var presentationAreaInnerPaddingBottom: Int? = 0

  private var presentationAreaOuterPaddingStart = 0
  private var presentationAreaOuterPaddingTop = 0
  private var presentationAreaOuterPaddingEnd = 0
  private var presentationAreaOuterPaddingBottom = 0

  private lateinit var componentAttributes: OttoPresentationAreaComponentAttributes

  /**
   * The initializer bypasses this setter; each later assignment, starting in initUI, rebuilds
   * background and padding.
   */
  var presentationAreaStyle: OttoPresentationAreaStyles = OttoPresentationAreaStyles.DEFAULT
    set(value) {
      field = value
      setOuterPadding(presentationAreaOuterPaddingStart, presentationAreaOuterPaddingTop, presentationAreaOuterPaddingEnd, presentationAreaOuterPaddingBottom)
    }

  /**
   * initAttributes goes first, since initUI reads the lateinit componentAttributes.
   */
  init {
    initAttributes(attrs)
    initUI()
  }

  private fun initAttributes(attrs: AttributeSet?) {
    val array = context.obtainStyledAttributes(attrs, R.styleable.OttoPresentationAreaComponent)
    componentAttributes = OttoPresentationAreaComponentAttributes(array)
  }

  private fun initUI() {
    presentationAreaInnerPaddingStart = componentAttributes.presentationAreaInnerPaddingStart
    presentationAreaInnerPaddingTop = componentAttributes.presentationAreaInnerPaddingTop
    presentationAreaInnerPaddingEnd = componentAttributes.presentationAreaInnerPaddingEnd
    presentationAreaInnerPaddingBottom = componentAttributes.presentationAreaInnerPaddingBottom
    presentationAreaOuterPaddingStart = componentAttributes.presentationAreaOuterPaddingStart
    presentationAreaOuterPaddingTop = componentAttributes.presentationAreaOuterPaddingTop
    presentationAreaOuterPaddingEnd = componentAttributes.presentationAreaOuterPaddingEnd
    presentationAreaOuterPaddingBottom = componentAttributes.presentationAreaOuterPaddingBottom
    // Must come after the padding copies, because the setter uses them at once.
    presentationAreaStyle = componentAttributes.presentationAreaStyle

    setDefaultAttributes()
  }

  private fun setDefaultAttributes() {
    orientation = VERTICAL
    gravity = Gravity.CENTER
  }

  private fun addOutset() {
    val outset = resources.getDimensionPixelSize(R.dimen.grid_2x)
    val outsetTopHorizontal = resources.getDimensionPixelSize(R.dimen.grid_3x)
    val outsetTopHorizontalLandscape = resources.getDimensionPixelSize(R.dimen.grid_4x)
    val outSetTopVertical = resources.getDimensionPixelSize(R.dimen.grid_2x)
    val outSetTopVerticalLandscape = resources.getDimensionPixelSize(R.dimen.grid_5x)

    val dpi = resources.displayMetrics.densityDpi

    var topPadding: Int
    var sidePadding: Int = outsetTopHorizontal

    // Exact match on densityDpi: 120, 160 or 240 take this branch; any other value, such as 320,
    // takes the else branch.
    if (dpi == mdpi || dpi == hdpi || dpi == ldpi) {
      if (isLargeScreen()) {
        topPadding = outSetTopVerticalLandscape
        sidePadding = outset
      } else {
        topPadding = outSetTopVertical
        sidePadding = outset
      }
    } else {
      topPadding = outsetTopHorizontalLandscape
      if (isLargeScreen()) {
        topPadding = resources.getDimensionPixelSize(R.dimen.grid_8x)
      }
    }

    // Fallbacks apply only to null sides; with outer start 16 px and an unset inner start
    // resolving to 24 px, left padding becomes 40.
    setInnerPadding(
        presentationAreaInnerPaddingStart ?: sidePadding,
        presentationAreaInnerPaddingTop ?: topPadding,
        presentationAreaInnerPaddingEnd ?: sidePadding,
        presentationAreaInnerPaddingBottom ?: topPadding
    )
  }

  /**
   * Stores the inner values, then sets the real padding to outer plus inner per side.
   */
  fun setInnerPadding(left: Int, top: Int, right: Int, bottom: Int) {
    presentationAreaInnerPaddingStart = left
    presentationAreaInnerPaddingTop = top
    presentationAreaInnerPaddingEnd = right
    presentationAreaInnerPaddingBottom = bottom
    setPadding(
        presentationAreaOuterPaddingStart + left,
        presentationAreaOuterPaddingTop + top,
        presentationAreaOuterPaddingEnd + right,
        presentationAreaOuterPaddingBottom + bottom
    )
  }

  /**
   * Rebuilds the inset background, then re-applies inner padding via addOutset so content moves
   * with the colored area.
   */
  fun setOuterPadding(left: Int, top: Int, right: Int, bottom: Int) {
    presentationAreaOuterPaddingStart = left
    presentationAreaOuterPaddingTop = top
    presentationAreaOuterPaddingEnd = right
    presentationAreaOuterPaddingBottom = bottom
    setBackgroundInsetDrawable(left, top, right, bottom)
    addOutset()
  }

  private fun setBackgroundInsetDrawable(start: Int, top: Int, end: Int, bottom: Int) {
    val radius = resources.getDimensionPixelSize(R.dimen.corner_radius_large).toFloat()
    // The inset leaves the outer padding unpainted on each side of the rounded rectangle.
    background = InsetDrawable(GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      // An x and y radius for each of the four corners.
      cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
      // Color depends on presentationAreaStyle, so a style change needs this drawable rebuilt,
      // which its setter does.
      setColor(ResourcesCompat.getColor(resources, presentationAreaStyle.colorRes, context.theme))
    },
        start,
        top,
        end,
        bottom
    )
  }

  /**
   * Follows the resource qualifiers of the current configuration.
   */
  private fun isLargeScreen(): Boolean = resources.getBoolean(R.bool.screen_size_large)

  /**
   * The platform's low, medium and high density dpi values.
   */
  companion object {
    private const val ldpi = 120
    private const val mdpi = 160
    private const val hdpi = 240
  }
}
