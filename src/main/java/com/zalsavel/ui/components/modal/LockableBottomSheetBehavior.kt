/*
 * Wraps the Material bottom sheet behavior with one flag that three overrides read: touch
 * interception, touch handling and the start of nested scrolling. While the flag is set, each of
 * them returns false. Otherwise each defers to the base class, so an unlocked sheet behaves like a
 * plain BottomSheetBehavior.
 */
package com.zalsavel.ui.components.modal

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet behavior that can be locked: while locked the user cannot drag or fling the
 * sheet, and only code changes its state.
 */
class LockableBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    private var locked = false

    constructor() : super()

    /**
     * CoordinatorLayout creates a behavior named in a layout's layout_behavior attribute through
     * this signature.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setLocked(locked: Boolean) {
        this.locked = locked
    }

    /**
     * The && short-circuits, so while locked the base class never sees the event and cannot begin
     * a drag.
     */
    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        !locked && super.onInterceptTouchEvent(parent, child, event)

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean =
        !locked && super.onTouchEvent(parent, child, event)

    /**
     * Declining here stops a scrolling child inside the sheet from dragging it while locked.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean = !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
}
