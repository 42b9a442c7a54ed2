package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.PlatformInfo

/** The channel NotificationFactoryImpl creates for the update notifications. */
internal const val UPDATE_NOTIFICATION_CHANNEL_ID = "zalsaVel-Reader-Update-Channel-Id"

/** From Oreo on, the builder posts to the update channel; before it, channels don't exist. */
@Suppress("DEPRECATION")
internal fun createNotificationBuilderCompat(context: Context, platformInfo: PlatformInfo): Notification.Builder =
    if (platformInfo.isVersionAtLeast(AndroidVersion.Oreo)) {
        Notification.Builder(context, UPDATE_NOTIFICATION_CHANNEL_ID)
    } else {
        Notification.Builder(context)
    }

internal fun Notification.Builder.setColorCompat(context: Context): Notification.Builder =
    setColor(context.getColor(R.color.reader_update_notification_color))

/** Keeps the update notifications of several readers together, ordered by [key]. */
internal fun Notification.Builder.setSortKeyCompat(key: String, platformInfo: PlatformInfo): Notification.Builder =
    setSortKey(key)
