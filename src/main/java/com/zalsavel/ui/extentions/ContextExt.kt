/*
 * Two Context helpers: one asks the AccessibilityManager whether any enabled service gives spoken
 * feedback, and the other walks ContextWrapper base contexts until it reaches an
 * AppCompatActivity.
 */
package com.zalsavel.ui.extentions

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.ContextWrapper
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Checks whether screen reader (TalkBack) is currently on
 */
internal fun Context.isScreenReaderOn(): Boolean {
    val accessibilityManager = this.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // The service list is queried only when accessibility is on, and any enabled spoken-feedback
    // service counts, not just one particular screen reader.
    if (accessibilityManager.isEnabled) {
        val services: List<AccessibilityServiceInfo> =
            accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
        if (services.isNotEmpty()) {
            return true
        }
    }
    return false
}

/**
 * Finds AppCompatActivity reference from a context chain. Null if not found.
 */
internal fun Context.getAppCompatActivity(): AppCompatActivity? {
    // Recurses through base contexts and stops with null at the first context that is neither an
    // AppCompatActivity nor a ContextWrapper.
    return when (this) {
        is AppCompatActivity -> this
        is ContextWrapper -> this.baseContext.getAppCompatActivity()
        else -> null
    }
}
