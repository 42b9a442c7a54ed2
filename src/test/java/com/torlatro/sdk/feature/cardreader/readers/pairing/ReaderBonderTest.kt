package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.Manifest
import android.app.Application
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.DatecsReaderStandIn
import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A device that turns out to be another model than the one picked is not paired.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderBonderTest {

    @Test
    fun aReaderOfAnotherModelIsNotPairedNorGivenAKey() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val reader = DatecsReaderStandIn("00:11:22:33:44:66", "S9", "zalsaVel 0009", modelName = "zalsaVel Card Reader Two").apply { attach() }
        val users = MutableState.create<UserConfig?>(UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "h"))
            as com.torlatro.sdk.commons.state.State<UserConfig>
        val analytics = object : Analytics {
            override fun dispatch(event: Gdp.Event) = Unit
        }
        val transactions = TransactionsManager.create(
            app, NetworkModule("http://127.0.0.1:9/api", { "token" }), AppInfo.create(app, "device-1"),
            object : LocationInfo { override val lastKnown = null }, MerchantConfig(users), analytics,
            TranslationsImpl(app, users, Translations.keys, EventsLoop.main),
            object : AvailableReadersProvider { override val readers = MutableState.create(emptyMap<String, Pair<CardReaderInfo, Reader>>()) },
            null, TransactionAccessibilityFactory.None,
        )
        val actions = mutableListOf<ReadersManager.Action>()
        val readersManager = object : ReadersManager {
            override val state = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial)
            override val pairingManager: PairingManager get() = error("not asked")
            override val transactionsManager = transactions
            override val paymentAccessibilityManager = PaymentsAccessibilityManager.None
            override fun action(action: ReadersManager.Action) {
                actions += action
            }
        }
        val storage = Storage.create(app, "device-1")
        val bonder = ReaderBonder.create(
            Bluetooth.create(app), readersManager, storage.encryptionKeys, ReaderModel.DatecsV3, reader.name, reader.address,
            ReaderColor.Unknown, users, UsbManager.create(app), transactions,
        )

        val done = LinkedBlockingQueue<ReaderBonder.State>()
        bonder.state.addObserver(StateObserver { if (it == ReaderBonder.State.Failed || it is ReaderBonder.State.Bonded) done += it })
        bonder.start()

        assertEquals(ReaderBonder.State.Failed, done.poll(20, TimeUnit.SECONDS))
        // The reader was reached and said what it is.
        assertEquals(listOf(0x99.toShort()), reader.received.map { it.command })
        assertTrue(actions.isEmpty())
        assertNull(reader.key)
        assertNull(storage.encryptionKeys.encryption(reader.address))
    }
}
