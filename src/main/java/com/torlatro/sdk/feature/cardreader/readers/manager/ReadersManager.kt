/*
 * Declares the readers manager contract: an observable State, a sealed set of states and actions
 * submitted through action(), and the managers it exposes. The companion's create builds the whole
 * reader stack on one events loop. It creates storage and the reader configurator, builds a list
 * of reader state managers, then the transactions manager, the factories and finally
 * ReadersManagerImpl. Order matters here. The availability checker must exist before the
 * transactions manager and pairing factory receive it, yet it can subscribe only after the manager
 * exists. The Datecs device manager is likewise created first and given the finished managers at
 * the end.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import android.content.Context
import android.os.PowerManager
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurationAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorImpl
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfiguratorStarter
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsKnockerUpper
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderAuthorizer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsStayAwakeMonitor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderResetReporter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdaterImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.UpdateDebugger
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManagerAnalytics
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import kotlin.Pair

internal interface ReadersManager {
    val state: com.torlatro.sdk.commons.state.State<State>

    val pairingManager: PairingManager

    val transactionsManager: TransactionsManager

    val paymentAccessibilityManager: PaymentsAccessibilityManager

    /**
     * Every state overrides toString to return only its name, so logging a state never prints the
     * user, reader list or observers it carries.
     */
    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        object NoUserProfile : State() {
            override fun toString(): String = "NoUserProfile"
        }

        /**
         * The only state that carries reader states; consumers such as the availability checker
         * look for Connected readers only in this case.
         */
        class HasReaders(
            val user: UserConfig,
            val readers: List<CardReaderState>,
            internal val observers: Map<String, CardReaderStateObserver>,
        ) : State() {
            override fun toString(): String = "HasReaders"
        }

        @Suppress("UNUSED")
        class Paused(internal val user: UserConfig) : State() {
            override fun toString(): String = "Paused"
        }

        class Loading(internal val user: UserConfig) : State() {
            override fun toString(): String = "Loading"
        }

        class Empty(internal val user: UserConfig) : State() {
            override fun toString(): String = "Empty"
        }

        object SelectedReader : State() {
            override fun toString(): String = "SelectedReader"
        }
    }

    /**
     * Requests submitted through action(). Save and Forget identify a reader by a tag string, and
     * RestoreReaders pairs such tags with reader info for a given user.
     */
    sealed class Action {
        object Start : Action() {
            override fun toString(): String = "Start"
        }

        object Stop : Action() {
            override fun toString(): String = "Stop"
        }

        class Save(val tag: String, val info: CardReaderInfo, val reader: Reader) : Action() {
            override fun toString(): String = "Save"
        }

        class Forget(val tag: String) : Action() {
            override fun toString(): String = "Forget"
        }

        class ReaderStateChanged(val state: CardReaderState) : Action() {
            override fun toString(): String = "ReaderStateChanged"
        }

        class ProfileStateChanged(val user: UserConfig) : Action() {
            override fun toString(): String = "ProfileStateChanged"
        }

        class RestoreReaders(val readers: List<Pair<String, CardReaderInfo>>, val user: UserConfig) : Action() {
            override fun toString(): String = "RestoreReaders"
        }
    }

    fun action(action: Action)

    companion object {
        fun create(
            context: Context,
            bluetooth: Bluetooth,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            merchantConfig: MerchantConfig,
            authStateProvider: AuthStateProvider,
            analytics: Analytics,
            translations: Translations,
            locationInfo: LocationInfo,
        ): ReadersManager {
            // This same loop instance is handed to every component built below.
            val eventsLoop = EventsLoop.readers
            val datecsDeviceManager = DatecsReaderTouchV1Manager.create(context, analytics, eventsLoop)
            // This flag decides whether a connection availability checker is created further down.
            val isDatecsReadersAvailable = datecsDeviceManager.info.isDatecsReaderTouchHardware
            // POWER_SERVICE yields a PowerManager; here it is used only by DatecsStayAwakeMonitor.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Storage is keyed by the device id; its configuration, encryptionKeys, update and
            // readers parts go to separate components.
            val storage = Storage.create(context, appInfo.deviceId)
            val platform = Platform

            // Held in a variable because the same instance is also passed to
            // ReaderConfigurationAnalyticsReporter below.
            val readerConfigurator = ReaderConfiguratorImpl(
                storage.configuration,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                merchantConfig.userConfigState,
                translations,
                eventsLoop,
            )
            // Mutable because the transactions manager's state managers and the build-specific
            // ones are appended after the transactions manager is created; the whole list goes to
            // ReadersManagerImpl in this order.
            val defaultStateManagers = mutableListOf<ReaderStateManager>(
                DatecsReaderAuthorizer(storage.encryptionKeys, eventsLoop),
                readerConfigurator,
                ReaderConfiguratorStarter(networkModule, eventsLoop),
                DatecsKnockerUpper(storage.encryptionKeys, eventsLoop),
                DatecsUpdateDescriptorsFetcherImpl(networkModule, translations, eventsLoop, UpdateDebugger.updateDebugger),
                DatecsSoftwareUpdaterImpl(
                    storage.update,
                    networkModule,
                    appInfo,
                    platform.info,
                    locationInfo,
                    eventsLoop,
                ),
                DatecsStayAwakeMonitor(powerManager, eventsLoop),
                ReaderConfigurationAnalyticsReporter(readerConfigurator, analytics, eventsLoop, appInfo, platform),
                ReaderResetReporter(analytics, eventsLoop, appInfo),
            )

            val userConfigState = merchantConfig.userConfigState
            val v3ReaderBetaFlagManager = V3ReaderBetaFlagManager.create()
            val availableReadersHolder = AvailableReadersHolder.create(v3ReaderBetaFlagManager)
            // Created only when the device is not Datecs touch hardware; otherwise null is passed
            // to TransactionsManager and PairingManagerFactory, and the safe call at the end skips
            // its subscription.
            val readerConnectionAvailabilityChecker = if (!isDatecsReadersAvailable) {
                ReaderConnectionAvailabilityCheckerImpl(eventsLoop, bluetooth)
            } else {
                null
            }
            // Must be built before the state manager list is finished, because its own
            // stateManagers are added to that list.
            val transactionsManager = TransactionsManager.create(
                context,
                networkModule,
                appInfo,
                locationInfo,
                merchantConfig,
                analytics,
                translations,
                availableReadersHolder,
                readerConnectionAvailabilityChecker,
                datecsDeviceManager.transactionAccessibilityFactory,
            )

            // Resulting order: the defaults above, then the transactions manager's managers, then
            // those from BuildSpecificStateManagers.
            defaultStateManagers.addAll(
                transactionsManager.stateManagers + BuildSpecificStateManagers.list(eventsLoop, storage),
            )

            // One UsbManager is shared by the readers factory, the pairing factory and the USB
            // analytics.
            val usbManager = UsbManager.create(context)

            val readersFactory = ReadersFactory(
                datecsDeviceManager,
                bluetooth,
                userConfigState,
                usbManager,
                transactionsManager,
            )

            val observersFactory: ReaderObserversFactory = ReaderObserversFactory(
                analytics = analytics,
                context = context,
                storage = storage,
                translations = translations,
                eventsLoop = eventsLoop,
                transactionsManager = transactionsManager,
            )

            val pairingManagerFactory = PairingManagerFactory(
                analytics,
                storage,
                bluetooth,
                userConfigState,
                eventsLoop,
                readerConnectionAvailabilityChecker,
                usbManager,
                v3ReaderBetaFlagManager,
                transactionsManager,
            )

            // These USB setup calls run before the readers manager is constructed.
            UsbFeatureManager.onUserConfigReady(context, userConfigState)
            UsbManagerAnalytics.create(usbManager, analytics).start()

            // Receives the Datecs accessibility manager and the readers part of storage.
            val readersManager = ReadersManagerImpl(
                defaultStateManagers,
                transactionsManager,
                availableReadersHolder,
                datecsDeviceManager.accessibilityManager,
                storage.readers,
                readersFactory,
                observersFactory,
                pairingManagerFactory,
                userConfigState,
                eventsLoop,
                v3ReaderBetaFlagManager,
            )

            // The Datecs manager was created before both managers existed, so it receives them
            // here, after construction.
            datecsDeviceManager.inject(readersManager, transactionsManager)
            // Started last because it needs the finished manager's state; the flow is built on the
            // same events loop.
            readerConnectionAvailabilityChecker?.onReadersManagerStateReady(
                readersManager.state.asFlow(eventsLoop),
            )
            return readersManager
        }
    }
}
