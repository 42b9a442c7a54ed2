package com.torlatro.sdk.commons.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

/** Has a running screen reader say [text]; nothing happens while accessibility is off. */
fun AccessibilityManager.announceText(text: String) {
    if (!isEnabled) return
    @Suppress("DEPRECATION")
    val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
    event.text.add(text)
    sendAccessibilityEvent(event)
}

/**
 * Moves the screen reader's focus to this view; [unchecked] asks for it even when the view does
 * not take accessibility focus by itself (it is not important for accessibility).
 */
fun View.requestAccessibilityFocus(unchecked: Boolean = false) {
    if (!unchecked && !isImportantForAccessibility) return
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
}

/**
 * Makes a screen reader read the numbers in [text] digit by digit, as a serial number is read:
 * "Reader 1234" is described as "Reader 1 2 3 4".
 */
fun View.setContentDescriptionForNumberAsDigits(text: String) {
    contentDescription = text.replace(Regex("\\d+")) { number -> number.value.toCharArray().joinToString(" ") }
}
