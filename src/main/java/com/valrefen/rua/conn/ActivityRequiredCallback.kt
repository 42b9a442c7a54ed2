package com.valrefen.rua.conn

import android.app.Activity

/**
 * Supplies the Activity that pairing dialogs are shown on; null when none is running.
 */
interface ActivityRequiredCallback {
    fun getActivity(): Activity?
}
