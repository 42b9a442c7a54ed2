/*
 * Checks a five-dot visible window over ten page dots as the selection moves. It checks which
 * indexes are shown and which state each dot gets at the first page, when stepping forward and
 * back, and at the last page.
 */
package com.zalsavel.ui.components

import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicatorDotStates.EDGE
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicatorDotStates.HIDDEN
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicatorDotStates.NORMAL
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicatorDotStates.SELECTED
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicatorVisibleWindow
import org.junit.Assert.assertEquals
import org.junit.Test

class OttoPagerIndicatorVisibleWindowTest {

    /**
     * Each window gets its own fresh map of ten NORMAL dots, so states set in one test never reach
     * another.
     */
    private fun window(selected: Int) = OttoPagerIndicatorVisibleWindow(
        maxVisibleDots = 5,
        totalDots = (0 until 10).associateWith { NORMAL }.toMutableMap(),
        currentSelectedDotIndex = selected
    )

    @Test
    fun windowStartsAtTheFirstPage() {
        val window = window(0)

        assertEquals(listOf(0, 1, 2, 3, 4), window.currentVisibleDotsIndexes)
        // Reading index 5 shows that the dot just past the window is HIDDEN, while the last shown
        // dot, 4, is EDGE.
        assertEquals(listOf(SELECTED, NORMAL, NORMAL, NORMAL, EDGE, HIDDEN), (0..5).map { window.totalDots[it] })
    }

    @Test
    fun windowMovesForwardAndBackWithTheSelection() {
        val window = window(0)

        (1..6).forEach { window.setCurrentSelectedIndex(it) }
        assertEquals(listOf(3, 4, 5, 6, 7), window.currentVisibleDotsIndexes)
        assertEquals(listOf(HIDDEN, EDGE, NORMAL, NORMAL, SELECTED, EDGE, HIDDEN), (2..8).map { window.totalDots[it] })

        window.setCurrentSelectedIndex(3)
        // Going from 6 back to 3 shifts the window by only one, to 2..6.
        assertEquals(listOf(2, 3, 4, 5, 6), window.currentVisibleDotsIndexes)
    }

    @Test
    fun lastPageHasNoEdgeAfterIt() {
        val window = window(9)

        assertEquals(listOf(5, 6, 7, 8, 9), window.currentVisibleDotsIndexes)
        assertEquals(listOf(EDGE, NORMAL, NORMAL, NORMAL, SELECTED), (5..9).map { window.totalDots[it] })
    }
}
