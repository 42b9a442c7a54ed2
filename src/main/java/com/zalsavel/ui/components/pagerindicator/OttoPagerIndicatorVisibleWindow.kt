/*
 * Tracks which indicator dots fall in a sliding window of at most maxVisibleDots positions, and
 * gives every dot in totalDots a state. Dots outside the window are HIDDEN, dots inside it are
 * NORMAL, the selected dot is SELECTED, and a window end that is not the first or last dot is
 * EDGE. The constructor's init and setCurrentSelectedIndex both rebuild the window through
 * updateVisibleDotsIndexes and then rewrite totalDots through setAllDotsStates. setAllDotsStates
 * assumes the map's keys are the indexes 0 to size-1.
 */
package com.zalsavel.ui.components.pagerindicator

internal data class OttoPagerIndicatorVisibleWindow(
    var maxVisibleDots: Int = 0,
    var totalDots: MutableMap<Int, OttoPagerIndicatorDotStates> = mutableMapOf(),
    var lastSelectedDotIndex: Int = 0,
    var lastVisibleDotsIndexes: ArrayList<Int> = arrayListOf(),
    var currentSelectedDotIndex: Int = 0,
    var currentVisibleDotsIndexes: ArrayList<Int> = arrayListOf()
) {

    init {
        initVisibleDotsIndexes()
    }

    /**
     * first() throws if the window is empty, for example when maxVisibleDots is 0.
     */
    val nextScrollToIndex: Int
        get() = maxOf(0, currentVisibleDotsIndexes.first())

    /**
     * Example: with maxVisibleDots 5, 10 dots and selected index 6, since 6 >= 4 the last index is
     * min(7, 9) = 7 and the first is 3, giving a window of 3..7. With selected index 0, the window
     * is 0..4.
     */
    private fun initVisibleDotsIndexes() {
        var firstVisibleDotsIndex = 0
        var lastVisibleDotsIndex = maxVisibleDots - 1
        if(currentSelectedDotIndex >= maxVisibleDots - 1) {
            lastVisibleDotsIndex = minOf(currentSelectedDotIndex + 1, totalDots.size - 1)
            firstVisibleDotsIndex = lastVisibleDotsIndex - maxVisibleDots + 1
        }
        updateVisibleDotsIndexes(
            firstVisibleIndex = firstVisibleDotsIndex,
            lastVisibleIndex = lastVisibleDotsIndex
        )
        setAllDotsStates()
    }

    fun setCurrentSelectedIndex(currentSelectedIndex: Int) {
        currentSelectedDotIndex = currentSelectedIndex
        // && binds tighter than ||, so the window moves forward when the selection lands on the
        // window's last index (unless that is the final dot) or beyond it. Example: with window
        // 3..7 and 10 dots, selecting 7 gives last = min(8, 9) = 8 and first = 4.
        val isMoveForward = currentSelectedIndex != totalDots.size - 1
                && currentSelectedIndex == lastVisibleDotsIndexes.last()
                || currentSelectedIndex > lastVisibleDotsIndexes.last()
        // Mirrors the forward rule. Example: with window 4..8, selecting 4 gives first = max(3, 0)
        // = 3 and last = 7.
        val isMoveBackward = currentSelectedIndex != 0
                && currentSelectedIndex == lastVisibleDotsIndexes.first()
                || currentSelectedIndex < lastVisibleDotsIndexes.first()
        when  {
            isMoveForward -> {
                // Move the visible dots Forward and update the visible indexes
                val lastVisibleIndex = minOf(currentSelectedIndex + 1, totalDots.size - 1)
                val firstVisibleIndex = lastVisibleIndex - (maxVisibleDots - 1)
                updateVisibleDotsIndexes(
                    firstVisibleIndex = firstVisibleIndex,
                    lastVisibleIndex = lastVisibleIndex
                )
            }
            isMoveBackward -> {
                // Move the visible dots Backward and update the visible indexes
                val firstVisibleIndex = maxOf(currentSelectedIndex - 1, 0)
                val lastVisibleIndex = firstVisibleIndex + (maxVisibleDots - 1)
                updateVisibleDotsIndexes(
                    firstVisibleIndex = firstVisibleIndex,
                    lastVisibleIndex = lastVisibleIndex,
                )
            }
            else -> {
                // do nothing, the indicator only need to change itself selected index
            }
        }
        setAllDotsStates()
        lastSelectedDotIndex = currentSelectedDotIndex
    }

    private fun updateVisibleDotsIndexes(firstVisibleIndex: Int, lastVisibleIndex: Int) {
        currentVisibleDotsIndexes.clear()
        for (i in firstVisibleIndex..lastVisibleIndex) {
            currentVisibleDotsIndexes.add(i)
        }
        // After this assignment both properties refer to the same list, so the next clear()
        // empties both of them.
        lastVisibleDotsIndexes = currentVisibleDotsIndexes
    }

    /**
     * Example: with window 3..7, 10 dots and selected index 6, index 6 is SELECTED, 3 and 7 are
     * EDGE, 4 and 5 are NORMAL, and every other index is HIDDEN.
     */
    private fun setAllDotsStates(){
        totalDots.forEach { (index, _) ->
            when {
                index == currentSelectedDotIndex -> {
                    totalDots[index] = OttoPagerIndicatorDotStates.SELECTED
                }
                // The conditions are tested in order, so SELECTED wins over EDGE, and EDGE wins
                // over NORMAL. A window end that touches index 0 or the final dot stays NORMAL.
                index == currentVisibleDotsIndexes.first() && currentVisibleDotsIndexes.first() != 0 -> {
                    totalDots[index] = OttoPagerIndicatorDotStates.EDGE
                }
                index == currentVisibleDotsIndexes.last() && currentVisibleDotsIndexes.last() != totalDots.size - 1 -> {
                    totalDots[index] = OttoPagerIndicatorDotStates.EDGE
                }
                index in currentVisibleDotsIndexes.first()..currentVisibleDotsIndexes.last() -> {
                    totalDots[index] = OttoPagerIndicatorDotStates.NORMAL
                }
                else -> {
                    totalDots[index] = OttoPagerIndicatorDotStates.HIDDEN
                }
            }
        }
    }

}
