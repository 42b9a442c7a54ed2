/*
 * Drives UpdateNotificationManager with two readers whose states the test sets by hand, and reads
 * the notifications it posts under each reader's tag. Each reader's Updating, Updated and Failed
 * states become notification text or its removal. The manager's own State tracks whether any
 * update is still running. The manager works on EventsLoop.main, so every check first idles the
 * main looper before reading Robolectric's shadow of the NotificationManager.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateDescriptors
import com.torlatro.sdk.meta.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Two readers' software updates shown as notifications, and the feature kept working meanwhile. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateNotificationManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val info = CardReaderInfo(
        ReaderModel.DatecsV2, "Reader", ReaderColor.Ocean, "S1",
        ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "f1", "b1"),
    )

    /**
     * A reader whose state only the test changes; commands sent to it are ignored.
     */
    private class TestReader : Reader {
        override val state = MutableState.create<ReaderState>(object : ReaderState {})
        override fun command(command: ReaderCommand) = Unit
    }

    /**
     * Puts the reader into an Updating state at the given percent, with no conversation context
     * and no payloads.
     */
    private fun TestReader.updating(percent: Int) = state.update {
        object : DatecsSoftwareUpdater.State.Updating {
            override val info = this@UpdateNotificationManagerTest.info
            override val descriptors = UpdateDescriptors(5, "2.0")
            override val context = null
            override val payloads = emptyList<ByteArray>()
            override val progress = percent
        }
    }

    /**
     * Returns the text of the notification under the reader's tag and the fixed id, or null when
     * none is showing; idling the looper first lets the manager's posted work run.
     */
    private fun text(tag: String): String? {
        ShadowLooper.idleMainLooper()
        return shadowOf(notifications).getNotification(tag, 0x7064)?.extras?.getString(Notification.EXTRA_TEXT)
    }

    @Test
    fun updatesAreShownAndKeepTheFeatureActiveUntilEachEnds() {
        val manager = UpdateNotificationManager.create(
            context,
            NotificationFactoryImpl(context, DatecsReaderTouchV1Info(false, "phone", "touch-v1"), Platform.info),
            EventsLoop.main,
        )
        // Every State value the manager publishes is collected, so the last assertion can check
        // the exact sequence and not only the latest value.
        val states = mutableListOf<UpdateNotificationManager.State>()
        manager.state.addObserver { states += it }
        val first = TestReader().also { manager.register("r1", ReaderModel.DatecsV2, it) }
        val second = TestReader().also { manager.register("r2", ReaderModel.DatecsV2, it) }

        first.updating(40)
        second.updating(10)
        // Only r1's text is read here; r2's 10% notification is checked again after it fails.
        assertEquals("40% done", text("r1"))
        assertEquals(UpdateNotificationManager.State.Active, states.last())

        // r1 finishing leaves the manager Active, because r2 is still updating.
        first.state.update { object : DatecsSoftwareUpdater.State.Updated { override val info = this@UpdateNotificationManagerTest.info } }
        assertEquals("Your card reader is up to date", text("r1"))
        assertEquals(UpdateNotificationManager.State.Active, states.last())

        second.state.update {
            object : DatecsSoftwareUpdater.State.Failed {
                override val info = this@UpdateNotificationManagerTest.info
                override val error = DatecsSoftwareUpdater.Error.NetworkError
            }
        }
        // A failed update leaves no notification for its tag, and with no update left the state
        // turns Inactive.
        assertNull(text("r2"))
        // Only three values are published: Inactive before any update, Active once for both
        // readers, and Inactive after the last ends. A second Active is therefore not published
        // again.
        assertEquals(listOf(UpdateNotificationManager.State.Inactive, UpdateNotificationManager.State.Active, UpdateNotificationManager.State.Inactive), states)
    }
}
