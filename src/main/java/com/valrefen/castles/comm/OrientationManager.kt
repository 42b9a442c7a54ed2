/*
 * Pins the current activity's orientation during a session and later restores the previously
 * requested value. The isLocked flag makes repeated lock or unlock calls no-ops. Orientation
 * changes run on the UI thread.
 */
package com.valrefen.castles.comm

import android.content.pm.ActivityInfo
import androidx.fragment.app.FragmentActivity

class OrientationManager(private val getActivity: () -> FragmentActivity?) {
    fun lock() {
        synchronized(lock) {
            if (!isLocked) {
                val activity = getActivity()
                activity?.runOnUiThread {
                    currentOrientation = activity.requestedOrientation
                    activity.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED
                }
                // Set immediately, even if the activity is null or the UI-thread save has not run
                // yet.
                isLocked = true
            }
        }
    }

    fun unlock() {
        synchronized(lock) {
            if (isLocked) {
                val activity = getActivity()
                activity?.runOnUiThread {
                    // Falls back to UNSPECIFIED when no orientation was ever saved.
                    activity.requestedOrientation =
                        currentOrientation
                            ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                isLocked = false
            }
        }
    }

    private var isLocked = false
    private var currentOrientation: Int? = null
    private val lock = Object()
}
