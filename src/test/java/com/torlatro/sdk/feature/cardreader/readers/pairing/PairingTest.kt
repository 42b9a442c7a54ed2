/*
 * Exercises pairing end to end under Robolectric: a DatecsReaderStandIn answers over Bluetooth, a
 * PairingManager's reader settings walk from PairNew through model and device choice to Bonded,
 * and the saved key and reader info are read back from fresh storage. The readers manager and
 * availability checker are written inline, and await turns state changes into blocking waits with
 * a timeout. Two smaller tests check that repeated scans remove every availability observer they
 * add, and that ReaderBonder refuses a device reporting another model.
 */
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.ReaderTransportUtil
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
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
 * Pairing a new reader from the readers settings: found over Bluetooth LE, bonded, its channel
 * key kept, and the key restored when the reader is reached again. A device that turns out to be
 * another model than the one picked is not paired.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PairingTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One signed-in user, u-1 with hash "h", shared by the transactions manager, pairing and USB
     * setup.
     */
    private val users = MutableState.create<UserConfig?>(UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "h"))
        as com.torlatro.sdk.commons.state.State<UserConfig>
    /**
     * Analytics actions in dispatch order; the first test checks the pairing events are among
     * them.
     */
    private val events = LinkedBlockingQueue<String>()
    private val analytics = object : Analytics {
        override fun dispatch(event: Gdp.Event) {
            events += event.action
        }
    }

    /**
     * Passed to pairing and the bonder; its readers provider offers no readers.
     */
    private fun transactionsManager(): TransactionsManager = TransactionsManager.create(
        app,
        NetworkModule("http://127.0.0.1:9/api", { "token" }),
        AppInfo.create(app, "device-1"),
        object : LocationInfo { override val lastKnown = null },
        MerchantConfig(users),
        analytics,
        TranslationsImpl(app, users, Translations.keys, EventsLoop.main),
        object : AvailableReadersProvider { override val readers = MutableState.create(emptyMap<String, Pair<CardReaderInfo, Reader>>()) },
        null,
        TransactionAccessibilityFactory.None,
    )

    /**
     * Blocks up to 20 seconds until the state reports a value meeting condition and returns it, or
     * throws "not reached". The observer is removed in finally, so nothing stays attached after a
     * success or a timeout.
     */
    private fun <T> com.torlatro.sdk.commons.state.State<T>.await(condition: (T) -> Boolean): T {
        val found = LinkedBlockingQueue<Any>()
        val observer = StateObserver<T> { if (condition(it)) found += it as Any }
        addObserver(observer)
        try {
            @Suppress("UNCHECKED_CAST")
            return checkNotNull(found.poll(20, TimeUnit.SECONDS)) { "not reached" } as T
        } finally {
            removeObserver(observer)
        }
    }

    /**
     * runBlocking<Unit> fixes the return type to Unit, as JUnit test methods return nothing.
     */
    @Test
    fun aReaderFoundOverBluetoothIsPairedAndWokenWithItsStoredKey() = runBlocking<Unit> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Robolectric hands a scan result only to scans started after it, so the reader advertises before the scan.
        val reader = DatecsReaderStandIn("00:11:22:33:44:55", "S123", "zalsaVel 0123").apply { attach(); advertise() }
        val bluetooth = Bluetooth.create(app).apply { start() }
        // Storage for "device-1", whose readers and encryptionKeys the pairing writes and the
        // later checks read.
        val storage = Storage.create(app, "device-1")
        val transactions = transactionsManager()
        val saved = LinkedBlockingQueue<ReadersManager.Action.Save>()
        val readersManager = object : ReadersManager {
            override val state = MutableState.create<ReadersManager.State>(ReadersManager.State.Initial)
            // Throws if pairing ever reads this property.
            override val pairingManager: PairingManager get() = error("not asked")
            override val transactionsManager = transactions
            override val paymentAccessibilityManager = PaymentsAccessibilityManager.None

            /** Keeps a saved reader as the readers manager does. */
            override fun action(action: ReadersManager.Action) {
                if (action is ReadersManager.Action.Save) {
                    // Writing the info into storage.readers as well as recording the Save gives
                    // the reconnection at the end a stored reader to find.
                    storage.readers.replace(action.tag, action.info)
                    saved += action
                }
            }
        }
        // Fixed at Available for the whole test.
        val available = object : ReaderConnectionAvailabilityChecker {
            override val state = MutableState.create<ReaderConnectionAvailabilityChecker.State>(ReaderConnectionAvailabilityChecker.State.Available)
        }
        val usbManager = UsbManager.create(app)
        val settings = PairingManager.create(
            readersManager, analytics, storage.encryptionKeys, bluetooth, users, EventsLoop.create("settings"),
            available, usbManager, V3ReaderBetaFlagManager.create(), transactions,
        ).createReaderSettings()

        // Each action is followed by a wait for the state it should lead to, so the next action is
        // sent only once the settings offer it: DatecsV3 among the models, then the reader's
        // address among the devices.
        settings.action(ReaderSettings.Action.PairNew)
        settings.state.await { state -> state is ReaderSettings.State.PickingModel && state.models.any { it.readerModel == ReaderModel.DatecsV3 } }
        settings.action(ReaderSettings.Action.PickModel(ReaderModel.DatecsV3))
        settings.state.await { state -> state is ReaderSettings.State.PickingDevice && state.devices.any { it.address == reader.address } }
        settings.action(ReaderSettings.Action.PickDevice(reader.address))
        // Waiting for Failed too ends the wait early on failure; the cast then fails the test
        // instead of a timeout.
        val bonded = settings.state.await { it is ReaderSettings.State.Bonded || it is ReaderSettings.State.Failed } as ReaderSettings.State.Bonded

        // The tag is the Bluetooth address, and the serial S123 is the one the reader was created
        // with.
        assertEquals(reader.address, bonded.tag)
        assertEquals("S123", bonded.info.serial)
        assertEquals(ReaderColor.Ocean, bonded.info.color)
        // single also asserts that exactly one Save reached the readers manager.
        assertEquals(bonded.tag, saved.single().tag)
        assertTrue(events.containsAll(listOf("ModelPicked", "BondingStarted", "ReaderPaired")))

        // The key the reader took is kept: read back from a new keys store, it answers the
        // reader's challenge as the reader expects.
        val restored = checkNotNull(EncryptionKeysStorage.create(app, "device-1").encryption(reader.address))
        // A new EncryptionKeysStorage for the same "device-1" shows the key was persisted; it
        // encrypts the reader's challenge into a fresh buffer of the same size, which must equal
        // the reader's own encipher of it.
        assertArrayEquals(reader.encipher(reader.challenge), ByteArray(reader.challenge.size).also { restored.encrypt(reader.challenge, it) })

        // Reached again, the paired reader is asleep until woken with its stored key.
        UsbFeatureManager.onUserConfigReady(app, users)
        // After onUserConfigReady, waits up to 5 seconds for multi-connection to report true
        // before asking for a transport.
        withTimeout(5_000) { UsbFeatureManager.create().multiConnectionFeature.first { it } }
        // A null transport or a 20 second timeout fails the test; the name, serial and address
        // passed are those from pairing.
        val transport = checkNotNull(withTimeout(20_000) {
            ReaderTransportUtil.create(usbManager, bluetooth, bonded.info.name, "S123", reader.address).getTransport()
        })
        // The transport starts asleep, and wakeUp must return true.
        assertEquals(false, transport.isPoweredOn())
        assertTrue(transport.wakeUp())
        // Powered on by the wake; the count that follows shows 0x99, the info request, reached the
        // reader once, during pairing.
        assertTrue(reader.poweredOn)
        // Reached again, the reader was known from storage: its info was asked only when pairing.
        assertEquals(1, reader.received.count { it.command == 0x99.toShort() })
    }

    @Test
    fun scanningAgainAndAgainLeavesNoObserverOnTheAvailability() {
        // Starts as BluetoothDisabled and never changes; the test only counts observers.
        val availability = MutableState.create<ReaderConnectionAvailabilityChecker.State>(ReaderConnectionAvailabilityChecker.State.BluetoothDisabled)
        // Observers currently attached through the checker; it must be empty after the loop.
        val following = mutableSetOf<StateObserver<ReaderConnectionAvailabilityChecker.State>>()
        val checker = object : ReaderConnectionAvailabilityChecker {
            // Delegates to availability but intercepts adding and removing observers to keep
            // following in step.
            override val state = object : MutableState<ReaderConnectionAvailabilityChecker.State> by availability {
                // The one-argument form goes through the two-argument one, so both ways of adding
                // are counted.
                override fun addObserver(observer: StateObserver<ReaderConnectionAvailabilityChecker.State>) = addObserver(observer, null)
                override fun addObserver(observer: StateObserver<ReaderConnectionAvailabilityChecker.State>, eventsLoop: EventsLoop?) {
                    following += observer
                    availability.addObserver(observer, eventsLoop)
                }
                override fun removeObserver(observer: StateObserver<ReaderConnectionAvailabilityChecker.State>) {
                    following -= observer
                    availability.removeObserver(observer)
                }
            }
        }

        repeat(3) {
            // Each of three scanners is started and stopped at once; any observer added on start
            // and not removed on stop would remain in following.
            ReaderScanner.create(ReaderModel.DatecsV3, Bluetooth.create(app), checker).apply { start(); stop() }
        }
        assertEquals(emptySet<Any>(), following)
    }

    @Test
    fun aReaderOfAnotherModelIsNotPairedNorGivenAKey() {
        // Only connect permission is granted, and the reader is attached but never advertises; the
        // bonder is handed its address directly.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Created with a modelName that the bonder, told to expect DatecsV3, must reject.
        val reader = DatecsReaderStandIn("00:11:22:33:44:66", "S9", "zalsaVel 0009", modelName = "zalsaVel Card Reader Two").apply { attach() }
        val transactions = transactionsManager()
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
        // Failed is compared by equality and Bonded by type; only those two end the wait.
        bonder.state.addObserver(StateObserver { if (it == ReaderBonder.State.Failed || it is ReaderBonder.State.Bonded) done += it })
        bonder.start()

        // poll gives null after 20 seconds, which would also fail this equality.
        assertEquals(ReaderBonder.State.Failed, done.poll(20, TimeUnit.SECONDS))
        // The reader was reached and said what it is.
        assertEquals(listOf(0x99.toShort()), reader.received.map { it.command })
        // Only 0x99 reached the reader: it was asked what it is and nothing followed. No Save or
        // other action reached the readers manager, the reader got no key, and none was stored for
        // its address.
        assertTrue(actions.isEmpty())
        assertNull(reader.key)
        assertNull(storage.encryptionKeys.encryption(reader.address))
    }
}
