package com.zalsavel.ui.components.callbacks

/** Told when a component's entry animation has finished. */
interface ComponentAnimationListeners {
    fun onAnimationEnd()
}
