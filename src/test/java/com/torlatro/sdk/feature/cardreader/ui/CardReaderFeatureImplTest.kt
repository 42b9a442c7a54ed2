/*
 * Builds a real CardReaderFeatureImpl from production collaborators and then tests only its reduce
 * function, which maps a State and an Action to the next State. The wiring just has to let
 * construction succeed under Robolectric: there is no user config, analytics events are discarded,
 * and the network endpoints point at port 1 on loopback. Tests feed actions in order through a
 * left fold and compare state names, so KeepActive's stopNext flag is part of what is checked.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManagerImpl
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactoryImpl
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporterImpl
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeatureImpl.Action
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeatureImpl.State
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The card reader feature's working rules: a stop asked for while reader updates run waits for them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardReaderFeatureImplTest {

    private val feature = RuntimeEnvironment.getApplication().let { app ->
        @Suppress("UNCHECKED_CAST")
        val users = MutableState.create<UserConfig?>(null) as com.torlatro.sdk.commons.state.State<UserConfig>
        // An analytics sink that drops every event.
        val analytics = object : Analytics { override fun dispatch(event: Gdp.Event) = Unit }
        val translations = TranslationsImpl(app, users, Translations.keys, EventsLoop.main)
        val bluetooth = Bluetooth.create(app)
        val appInfo = AppInfo.create(app, "device-1")
        val location = LocationInfoController(app)
        // One ReadersManager is built, and its transactionsManager and pairingManager are passed
        // into the feature, so the feature and the readers manager share those instances.
        val readersManager = ReadersManager.create(
            app, bluetooth, NetworkModule("http://127.0.0.1:1/api", { null }), appInfo, MerchantConfig(users),
            object : AuthStateProvider { override val authState = MutableLiveData<User.AuthState>(User.AuthState.Initial) },
            analytics, translations, location,
        )
        CardReaderFeatureImpl(
            translations, bluetooth, readersManager.transactionsManager, BarcodeScannerManager.None, readersManager.pairingManager,
            RefundsManagerImpl("http://127.0.0.1:1/api", { null }, translations), InternalAnalyticsReporterImpl(analytics),
            UserConfigRepository.create(users), readersManager,
            UpdateNotificationManager.create(app, NotificationFactoryImpl(app, DatecsReaderTouchV1Info.create(), Platform.info), EventsLoop.readers),
            location, EventsLoop.readers, appInfo,
        )
    }

    /**
     * Folds left to right; for example, Inactive.after(Start, Release) is reduce(reduce(Inactive,
     * Start), Release).
     */
    private fun State.after(vararg actions: Action) = actions.fold(this) { state, action -> feature.reduce(state, action) }

    /**
     * KeepActive is printed with its flag, because only the flag tells its cases apart; other
     * states print their class simple name, such as "Active".
     */
    private fun State.name() = if (this is State.KeepActive) "KeepActive(stopNext=$stopNext)" else javaClass.simpleName

    @Test
    fun aStopDuringUpdatesWaitsForTheirEndAndAStartCancelsIt() {
        assertEquals("Active", State.Inactive.after(Action.Start).name())
        // Updates do not start an inactive feature, nor does their end stop a running one.
        assertEquals("Inactive", State.Inactive.after(Action.KeepActive).name())
        assertEquals("Active", State.Inactive.after(Action.Start, Action.Release).name())
        // A stop while updates run is kept until they end; a start meanwhile cancels it.
        assertEquals("KeepActive(stopNext=true)", State.Active.after(Action.KeepActive, Action.Stop).name())
        // A Release after the deferred Stop carries that stop out and gives Inactive.
        assertEquals("Inactive", State.Active.after(Action.KeepActive, Action.Stop, Action.Release).name())
        // A Start between Stop and Release clears the pending stop, so the later Release leaves
        // the feature Active.
        assertEquals("Active", State.Active.after(Action.KeepActive, Action.Stop, Action.Start, Action.Release).name())
    }
}
