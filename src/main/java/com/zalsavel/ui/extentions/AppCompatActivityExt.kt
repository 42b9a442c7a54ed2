package com.zalsavel.ui.extentions

import android.content.pm.ActivityInfo
import androidx.appcompat.app.AppCompatActivity
import com.torlatro.internallibgenerator.R

/**
 * Locks screen to portrait orientation if the bool resource floating_style_lock_portrait is true.
 */
internal fun AppCompatActivity.floatingStyleLockPortrait() {
    // The resource can differ per configuration, so the lock applies only where it resolves true;
    // otherwise orientation is left as is.
    if (resources.getBoolean(R.bool.floating_style_lock_portrait)) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
