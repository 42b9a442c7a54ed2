/*
 * Checks how the payment configuration manager loads the merchant's configuration from a loopback
 * backend, applies the tipping choices kept on the device, and falls back to its file cache.
 * manager() builds a manager with a null user, subscribes a queue to its states and only then sets
 * the user, so every state that follows is queued. next and until read that queue with a
 * ten-second limit per state. The first test loads online, changes tipping, then builds a second
 * manager with the server stopped that reads the same cache file; the second test gets status 500.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The merchant's payment configuration from a local payments backend, with the tipping settings
 * made on the device on top, and its cached copy while offline.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PaymentConfigurationManagerTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both managers in a test share this file, which is how the offline one finds the
     * configuration the online one stored.
     */
    private val cache = File(app.filesDir, "payment.config")
    private val user = UserConfig(UserInfo("u-1", null, Locale.UK, null, null), "hash-1")
    /**
     * Holds the action of each analytics event, in order.
     */
    private val events = mutableListOf<String>()

    /**
     * The same body is sent whatever code is given.
     */
    private fun backend(code: Int) {
        server.createContext("/api/payment-configuration") { exchange ->
            val body = """{"RESPONSE_PAYLOAD":{"DATECS_DEVICE_3":{"GRATUITY":{"AVAILABLE":true,"MAX_PERCENTAGE":25,"TYPES":[
                {"TYPE":2,"MIN_PA_VERSION":"1.0","PREDEFINED_PERCENTAGES":[10,15,20]},{"TYPE":1,"ALLOW_CENTS":true}]}},
                "DATECS_DEVICE_2":{"GRATUITY":{"AVAILABLE":false}}}}""".toByteArray()
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun manager(): Pair<PaymentConfigurationManager, LinkedBlockingQueue<PaymentConfigurationManager.State>> {
        val users = MutableState.create<UserConfig?>(null)
        val manager = PaymentConfigurationManager.create(
            appInfo = AppInfo.create(app, "device-1"),
            platform = Platform,
            fileStorage = cache,
            networkModule = NetworkModule("http://127.0.0.1:${server.address.port}/api", { "token" }),
            userConfigState = users as com.torlatro.sdk.commons.state.State<UserConfig>,
            tippingSettingsStorage = TippingSettingsStorage.create(app),
            analyticsReporterVendorsFactory = PaymentConfigurationAnalyticsReporter(object : Analytics {
                override fun dispatch(event: Gdp.Event) { events += event.action }
            }),
            paymentConfigurationDebugger = PaymentConfigurationDebugger.paymentConfigurationDebugger,
        )
        val states = LinkedBlockingQueue<PaymentConfigurationManager.State>()
        // The observer is added before the user is set, so no state triggered by the user is
        // missed.
        manager.state.addObserver(StateObserver { states += it })
        users.update { user }
        return manager to states
    }

    /**
     * Fails with "no state" if nothing arrives within ten seconds.
     */
    private fun LinkedBlockingQueue<PaymentConfigurationManager.State>.next(): PaymentConfigurationManager.State =
        checkNotNull(poll(10, TimeUnit.SECONDS)) { "no state" }

    /**
     * Consumes and drops states until one of type T arrives. reified keeps T at run time for the
     * is check.
     */
    private inline fun <reified T> LinkedBlockingQueue<PaymentConfigurationManager.State>.until(): T {
        var state = next()
        while (state !is T) state = next()
        return state
    }

    /**
     * single throws unless exactly one gratuity config is non-null, so the tests expect the
     * DATECS_DEVICE_2 entry to yield none.
     */
    private fun PaymentConfigurationManager.State.v3() =
        (this as PaymentConfigurationManager.State.HasConfiguration).configuration.gratuityConfigs.single { it != null }!!

    @Test
    fun configurationIsLoadedOnceOnlineWithTheDevicesTippingSettingsAndKeptForOffline() {
        backend(200)
        val (manager, states) = manager()
        // Going online starts the load.
        manager.action(PaymentConfigurationManager.Action.IsOnline)
        val state = states.until<PaymentConfigurationManager.State.HasConfiguration>()

        // Tipping is off on the device until enabled; the first type the backend offers is chosen.
        val loaded = state.v3()
        assertEquals(ReaderModel.DatecsV3, loaded.readerModel)
        assertEquals(false, loaded.isEnabled)
        assertEquals(null, loaded.apiStyle)
        // The percentages come from type 2, the first type in the backend's list.
        assertEquals(listOf(10, 15, 20), (loaded.settingStyle as GratuityRequestType.Percent).options)
        // This is the backend's MAX_PERCENTAGE.
        assertEquals(25, loaded.maxPercentage)
        // One load gives exactly one analytics event.
        assertEquals(listOf("Loaded"), events)

        manager.action(PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV3))
        // availableStyles[1] is the second offered type, the cents-capable type 1, which shows up
        // as Extra.
        manager.action(PaymentConfigurationManager.Action.SelectSettingsTippingStyle(ReaderModel.DatecsV3, loaded.availableStyles[1]))
        // The two actions are read as two states. The first is dropped, and the second must show
        // both the enabled flag and the new style.
        val chosen = states.next().let { states.next() }.v3()
        assertEquals(true, chosen.isEnabled)
        assertTrue(chosen.apiStyle is GratuityRequestType.Extra)

        // Another start without a network reads the configuration it stored, settings included.
        server.stop(0)
        // A new manager on the same cache file, never told it is online.
        val (_, offline) = manager()
        val cached = offline.until<PaymentConfigurationManager.State.HasConfiguration>()
        assertEquals(true, cached.isOffline)
        // The selected style survives into the cached configuration.
        assertTrue(cached.v3().settingStyle is GratuityRequestType.Extra)
    }

    @Test
    fun failedLoadWaitsForRetry() {
        backend(500)
        val (manager, states) = manager()
        manager.action(PaymentConfigurationManager.Action.IsOnline)
        // until reads past any intermediate states; with status 500 the manager must reach
        // WaitingForRetry.
        states.until<PaymentConfigurationManager.State.WaitingForRetry>()
        // A failed load is reported once, and no Loaded event is sent.
        assertEquals(listOf("Failed"), events)
    }
}
