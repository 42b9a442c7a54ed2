package com.lanlavia.jawskiosk.utils

import android.content.Context
import android.provider.Settings

/**
 * Reads the system list of enabled accessibility services.
 */
object AccessibilityServiceCompatUtils {

    /**
     * @param component the service as "package/service class", the form the system list uses.
     * @return true when [component] is in Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES.
     */
    @JvmStatic
    fun isAccessibilityServiceEnabled(context: Context, component: String): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return enabled.split(':').any { it.equals(component, ignoreCase = true) }
    }
}
