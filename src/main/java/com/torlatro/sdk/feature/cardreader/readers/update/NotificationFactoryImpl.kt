/*
 * Builds the notifications shown while a card reader updates: progress, restarting and done. On
 * Oreo and later, init makes sure the low-importance update channel exists. Every notification
 * goes through createNotification, which sets low priority, the icon, the color and a tap action,
 * and then applies the settings for its type. create builds the Notification right away and wraps
 * it in NotificationBuilderImpl, whose build returns that same instance.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.PlatformInfo

internal class NotificationFactoryImpl(
    private val context: Context,
    private val touchV1Info: DatecsReaderTouchV1Info,
    private val platformInfo: PlatformInfo
) : NotificationFactory {

    /**
     * Running this at construction ensures the channel exists before any notification from this
     * factory is posted.
     */
    init {
        createChannel()
    }

    override fun create(type: NotificationFactory.Type): NotificationBuilder = when (type) {
        is NotificationFactory.Type.ReaderUpdating -> createProgressNotification(type.progress)
        is NotificationFactory.Type.ReaderBooting -> createRebootNotification()
        is NotificationFactory.Type.UpdateSuccess -> createSuccessNotification()
    }.let { NotificationBuilderImpl(it) }

    private fun createChannel() {
        // Before Oreo there are no notification channels.
        if (!platformInfo.isVersionAtLeast(AndroidVersion.Oreo)) return

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            // An existing channel is left as it is and is not created again.
            if (null != getNotificationChannel(UPDATE_NOTIFICATION_CHANNEL_ID)) return
            NotificationChannel(
                UPDATE_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.reader_update_notification_info_channel),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
            }.let {
                createNotificationChannel(it)
            }
        }
    }

    /**
     * The type-specific block runs last, so it can override any of the common settings above.
     */
    private fun createNotification(builder: Notification.Builder.() -> Unit): Notification =
        createNotificationBuilderCompat(context, platformInfo).apply {
            setPriority(Notification.PRIORITY_LOW)
            setSmallIcon(R.drawable.reader_update_notification_icon)

            setColorCompat(context)

            setContentIntent(createPendingIntent())

            builder()
        }.build()

    private fun createPendingIntent(): PendingIntent? {
        // Both targets are named by class-name strings, so nothing checks at compile time that
        // they exist. The resolveActivity call below handles that.
        val intent = when {
            touchV1Info.isDatecsReaderTouchHardware -> Intent().setComponent(ComponentName(
                context.applicationContext,
                "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings"
            ))
            else -> Intent().setComponent(ComponentName(
                context.applicationContext,
                "com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity"
            ))
        }

        val intentResolved = context.packageManager.resolveActivity(intent, 0) != null
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)

        // If the target activity or the app's launch intent is missing, the notification has no
        // tap action.
        return if (!intentResolved || null == launchIntent)
            null
        else
            PendingIntent.getActivity(
                context,
                0,
                UpdateNotificationActivity.newIntent(context, intent, launchIntent)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE
                else 0,
                null
            )
    }

    private fun createProgressNotification(progress: Int): Notification {
        return createNotification {
            setContentTitle(context.getString(R.string.reader_update_notification_title_progress))
            setContentText(
                context.getString(
                    R.string.reader_update_notification_percentage,
                    progress
                )
            )
            // The maximum is 100, so progress is taken as a percentage: a progress of 40 shows 40
            // percent filled and "40" in the text.
            setProgress(100, progress, false)
            setSortKeyCompat("zalsaVel-Reader-Update-Tag", platformInfo)
            setAutoCancel(false)
            // Ongoing and not auto-cancelled, so the user can't dismiss it while the update runs.
            setOngoing(true)
        }
    }

    private fun createRebootNotification(): Notification {
        return createNotification {
            setContentTitle(context.getString(R.string.reader_update_notification_title_progress))
            setContentText(context.getString(R.string.reader_update_notification_reader_restarting))
            // The bar is indeterminate, so the value 50 is not shown as a fill level.
            setProgress(100, 50, true)
            setSortKeyCompat("zalsaVel-Reader-Update-Tag", platformInfo)
            setAutoCancel(false)
            setOngoing(true)
        }
    }

    private fun createSuccessNotification(): Notification {
        return createNotification {
            setContentTitle(context.getString(R.string.reader_update_done_title))
            setContentText(context.getString(R.string.reader_update_notification_description_done))
            // The done notification can be dismissed and clears itself when tapped.
            setAutoCancel(true)
            setOngoing(false)
        }
    }

    /**
     * Only holds the finished notification, so build just returns it and does no further work.
     */
    private class NotificationBuilderImpl(private val notification: Notification) :
        NotificationBuilder {
        override fun build(): Notification = notification
    }

}
