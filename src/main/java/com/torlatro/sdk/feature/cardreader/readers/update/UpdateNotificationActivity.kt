package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Opened by a tap on an update notification: brings the app up with its launch intent and the
 * readers screen on top of it, then closes.
 */
class UpdateNotificationActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val launch = intent.getParcelableExtra<Intent>(EXTRA_LAUNCH_INTENT)
        val target = intent.getParcelableExtra<Intent>(EXTRA_TARGET_INTENT)
        listOfNotNull(launch, target).takeIf { it.isNotEmpty() }?.let { startActivities(it.toTypedArray()) }
        finish()
    }

    companion object {
        private const val EXTRA_TARGET_INTENT = "UpdateNotificationActivity.Target"
        private const val EXTRA_LAUNCH_INTENT = "UpdateNotificationActivity.Launch"

        fun newIntent(context: Context, intent: Intent, launchIntent: Intent): Intent =
            Intent(context, UpdateNotificationActivity::class.java)
                .putExtra(EXTRA_TARGET_INTENT, intent)
                .putExtra(EXTRA_LAUNCH_INTENT, launchIntent)
    }
}
