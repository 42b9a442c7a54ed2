package com.zalsavel.ui.components.pagerindicator

/**
 * A dot's look: SELECTED for the current page, NORMAL inside the visible window, EDGE (smaller) at a
 * window end that has more dots beyond it, HIDDEN outside the window.
 */
enum class OttoPagerIndicatorDotStates {
    NORMAL,
    SELECTED,
    EDGE,
    HIDDEN
}
