package com.zalsavel.ui.components.pagerindicator

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewpager.widget.ViewPager
import com.torlatro.internallibgenerator.R

/**
 * A row of dots, one a page of a [ViewPager], that follows the pager's current page. At most
 * [MAX_VISIBLE_DOTS] dots show; the window of visible dots moves with the selection and its ends
 * are drawn smaller (EDGE) when more pages lie beyond them.
 */
class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attrs, defStyleAttr) {

    private val dots = ArrayList<OttoPagerIndicatorDot>()
    private var visibleWindow: OttoPagerIndicatorVisibleWindow? = null
    private var selectedDotColor: Int? = null

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            visibleWindow?.also {
                it.setCurrentSelectedIndex(position)
                applyDotStates(it)
            }
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setSelectedDotColor(selectedDotColor: Int) {
        this.selectedDotColor = selectedDotColor
        dots.forEach { it.setSelectedDotColor(selectedDotColor) }
    }

    /**
     * Gives every dot the colour that the page at [index] selects with; the dot is redrawn in it
     * when it next becomes selected.
     */
    fun resetSelectedDotColor(index: Int, selectedDotColor: Int) {
        setSelectedDotColor(selectedDotColor)
        val dot = dots.getOrNull(index) ?: return
        if (dot.dotStates == OttoPagerIndicatorDotStates.SELECTED) {
            dot.setState(OttoPagerIndicatorDotStates.NORMAL)
            dot.setState(OttoPagerIndicatorDotStates.SELECTED)
        }
    }

    /** Builds one dot a page of the pager's adapter and follows the pager from now on. */
    fun setupWithViewPager(viewPager: ViewPager) {
        removeAllViews()
        dots.clear()
        val count = viewPager.adapter?.count ?: 0
        if (count == 0) {
            visibleWindow = null
            return
        }
        val dotSize = resources.getDimensionPixelSize(R.dimen.grid_2x)
        repeat(count) {
            val dot = OttoPagerIndicatorDot(context)
            selectedDotColor?.let { color -> dot.setSelectedDotColor(color) }
            addView(dot)
            dot.setSize(dotSize)
            dots.add(dot)
        }
        val window = OttoPagerIndicatorVisibleWindow(
            maxVisibleDots = minOf(MAX_VISIBLE_DOTS, count),
            totalDots = (0 until count).associateWith { OttoPagerIndicatorDotStates.NORMAL }.toMutableMap(),
            currentSelectedDotIndex = viewPager.currentItem
        )
        visibleWindow = window
        applyDotStates(window)
        viewPager.removeOnPageChangeListener(pageChangeListener)
        viewPager.addOnPageChangeListener(pageChangeListener)
    }

    private fun applyDotStates(window: OttoPagerIndicatorVisibleWindow) {
        window.totalDots.forEach { (index, state) ->
            dots.getOrNull(index)?.setState(state)
        }
    }

    companion object {
        const val MAX_VISIBLE_DOTS = 5
    }
}
