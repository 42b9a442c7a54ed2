package com.zalsavel.ui.extentions

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Parcelable
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.torlatro.internallibgenerator.R

/** VISIBLE when [visible], GONE otherwise. */
fun View.setVisibilityVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("setViewVisibilityVisibleOrGone")
fun setVisibilityVisibleOrGone(view: View, visible: Boolean) = view.setVisibilityVisibleOrGone(visible)

/** Gives the view at least the accessible touch target size (48dp) as its minimum size. */
fun View.setAccessibleTouchTarget() {
    val size = resources.getDimensionPixelSize(R.dimen.accessible_touch_target)
    minimumHeight = size
    minimumWidth = size
}

fun View.removeAccessibleTouchTarget() {
    minimumHeight = 0
    minimumWidth = 0
}

fun TextView.setUnderline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun TextView.removeUnderline() {
    paintFlags = paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
}

/** Sets the theme's selectableItemBackground as the view's background (ripple on touch). */
fun View.setSelectableItemBackground() {
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

/** Draws the view, as laid out, into a new bitmap of its size. */
fun getBitmapFromView(view: View): Bitmap {
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

/** Saves the state of each child of [viewGroup] into one array, keyed by the children's ids. */
fun saveChildViewStates(viewGroup: ViewGroup): SparseArray<Parcelable> {
    val childViewStates = SparseArray<Parcelable>()
    viewGroup.children.forEach { child -> child.saveHierarchyState(childViewStates) }
    return childViewStates
}

fun restoreChildViewStates(viewGroup: ViewGroup, childViewStates: SparseArray<Parcelable>) {
    viewGroup.children.forEach { child -> child.restoreHierarchyState(childViewStates) }
}

/** Starts [animator] on [target] from its current position. */
fun startAnim(animator: Animator, target: View) {
    animator.setTarget(target)
    animator.start()
}

/** Applies [animator] on [target] at once: started and ended in the same call. */
fun startImmediateAnim(animator: Animator, target: View) {
    animator.setTarget(target)
    animator.start()
    animator.end()
}

fun cancelAnim(animator: Animator) {
    if (animator.isStarted) {
        animator.cancel()
    }
}
