/*
 * Watches registered readers and turns the software updater's states into one notification per
 * reader. Each notification is posted with the reader's tag and a shared id, so a new one replaces
 * that reader's last. Alongside, it keeps the set of tags still updating or rebooting and
 * publishes Active while that set is non-empty. The reader-to-tag map and the set are touched
 * under the instance lock, while state updates happen outside it.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.NotificationManager
import android.content.Context
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStatesObserver
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Shows each registered reader's software update as a notification, under the reader's tag. It
 * is Active while any reader updates or reboots on its update, so the feature keeps working until
 * then.
 */
internal interface UpdateNotificationManager : ReaderStateManager {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Active : State() {
            override fun toString() = "Active"
        }

        object Inactive : State() {
            override fun toString() = "Inactive"
        }
    }

    companion object {
        fun create(context: Context, factory: NotificationFactory, eventsLoop: EventsLoop): UpdateNotificationManager =
            UpdateNotificationManagerImpl(
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager,
                factory,
                eventsLoop,
            )
    }
}

internal class UpdateNotificationManagerImpl(
    private val notificationManager: NotificationManager,
    private val factory: NotificationFactory,
    eventsLoop: EventsLoop,
) : ReaderStatesObserver(eventsLoop), UpdateNotificationManager {

    /**
     * Inactive until a reader starts updating.
     */
    private val mutableState = MutableState.create<UpdateNotificationManager.State>(UpdateNotificationManager.State.Inactive)
    override val state: com.torlatro.sdk.commons.state.State<UpdateNotificationManager.State> = mutableState

    /** Guarded by this instance. */
    private val tags = mutableMapOf<Reader, String>()
    /**
     * Tags whose last notification was progress or reboot; guarded by this instance like tags.
     */
    private val updating = mutableSetOf<String>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The tag is stored before the base class registers the reader, so a state it delivers can
        // be matched to a tag.
        synchronized(this) { tags[reader] = tag }
        super.register(tag, model, reader)
    }

    override fun forget(tag: String) {
        super.forget(tag)
        // Removes a single entry whose value is the tag.
        synchronized(this) { tags.values.remove(tag) }
        notificationManager.cancel(tag, NOTIFICATION_ID)
        // Dropping the tag ends the Active state if it was the last reader updating.
        setUpdating(tag, false)
    }

    override fun onState(reader: Reader, state: ReaderState) {
        // States of readers with no tag are ignored, and so are states other than the four updater
        // states below.
        val tag = synchronized(this) { tags[reader] } ?: return
        when (state) {
            is DatecsSoftwareUpdater.State.Updating -> notify(tag, NotificationFactory.Type.ReaderUpdating(state.progress), true)
            is DatecsSoftwareUpdater.State.Rebooting -> notify(tag, NotificationFactory.Type.ReaderBooting, true)
            is DatecsSoftwareUpdater.State.Updated -> notify(tag, NotificationFactory.Type.UpdateSuccess, false)
            is DatecsSoftwareUpdater.State.Failed -> {
                notificationManager.cancel(tag, NOTIFICATION_ID)
                setUpdating(tag, false)
            }
        }
    }

    private fun notify(tag: String, type: NotificationFactory.Type, updating: Boolean) {
        notificationManager.notify(tag, NOTIFICATION_ID, factory.create(type).build())
        setUpdating(tag, updating)
    }

    /**
     * Example: tags A and B are updating; A reaches Updated, the set is {B} and the state stays
     * Active; B fails, the set is empty and the state becomes Inactive.
     */
    private fun setUpdating(tag: String, value: Boolean) {
        val active = synchronized(this) {
            if (value) updating += tag else updating -= tag
            updating.isNotEmpty()
        }
        mutableState.update { if (active) UpdateNotificationManager.State.Active else UpdateNotificationManager.State.Inactive }
    }

    private companion object {
        /**
         * One id for all readers; the tag tells their notifications apart.
         */
        const val NOTIFICATION_ID = 0x7064
    }
}
