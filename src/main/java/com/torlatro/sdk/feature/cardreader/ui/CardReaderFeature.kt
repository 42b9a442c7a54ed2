/*
 * Exposes the card reader feature to the SDK through a public interface, with its ID and a
 * FeatureConfig to register. Behind it is an internal singleton that, once configure runs, holds
 * the CardReaderFeatureImpl built from the SDK configuration. Screens reach the readers manager
 * and the transactions through that object or through the FeatureConfig extensions. Those
 * extensions cast to CardReaderFeatureConfig and throw CardReaderFeatureNotInitializedException
 * until configure has run. start and stop do nothing until configure has set the feature.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import android.provider.Settings
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.Configuration
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactoryImpl
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Info
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporterImpl
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.create
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManagerImpl
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.TranslationsImpl
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.FeatureConfig

/**
 * The card reader feature: payments and refunds on a paired Datecs reader.
 */
public interface CardReaderFeature {
    public val versionName: String
    public val versionCode: Int

    public companion object {
        /**
         * JvmField makes ID and Configuration plain static fields for Java callers.
         */
        @JvmField
        public val ID: String = "CardReaderPayments"

        /** Passed to [Configuration.addFeature] to add card reader payments to the SDK. */
        @JvmField
        public val Configuration: FeatureConfig = CardReaderFeatureConfig
    }
}

/** The readers manager's state, read through [CardReaderFeature.Configuration]. */
internal val FeatureConfig.readersManagerState: State<ReadersManager.State>
    get() = (this as CardReaderFeatureConfig).readersManagerState

/** The transactions, read through [CardReaderFeature.Configuration]. */
internal val FeatureConfig.transactionsManager: TransactionsManager
    get() = (this as CardReaderFeatureConfig).transactionsManager

/**
 * A single object for the whole process, so the feature it holds is shared by every activity and
 * outlives them.
 */
internal object CardReaderFeatureConfig : FeatureConfig, FeatureConf {
    override val ID: String = CardReaderFeature.ID

    override val activity: Class<out Activity> = CardReaderActivity::class.java

    /** Set by [configure]: the feature on the configured payments backend. */
    internal var feature: CardReaderFeatureImpl? = null
        /**
         * Only configure assigns it.
         */
        private set

    /** Set by [configure]: refunds through the configured payments backend. */
    internal val refundsManager: RefundsManager? get() = feature?.refundsManager

    /** The readers manager's state; throws until [configure] has run. */
    internal val readersManagerState: State<ReadersManager.State>
        get() = feature?.readersManagerState ?: throw CardReaderFeatureNotInitializedException()

    /** The transactions on the readers; throws until [configure] has run. */
    internal val transactionsManager: TransactionsManager
        get() = feature?.transactionsManager ?: throw CardReaderFeatureNotInitializedException()

    /**
     * Returns this same object, so the registered config and the created instance are one.
     */
    override fun create(): FeatureConf = this

    /**
     * Runs after the SDK has started the auth service and settled the backend: builds the readers
     * manager and the feature on them, for the screens to find through [InternalDependencyHolder].
     */
    override fun configure(configuration: Configuration) {
        val context = configuration.context
        // The cast is unchecked: a state holding another type would fail only when its values are
        // read.
        @Suppress("UNCHECKED_CAST")
        val userConfigState = TorlatroSDKImpl.userConfigState as State<UserConfig>
        val translations = TranslationsImpl(context, userConfigState, Translations.keys, EventsLoop.main)
        // A lambda, so each network call reads the current token; it may be null.
        val accessToken = { TorlatroAuth.getInstance().getAccessTokenOrNull(emptyArray()) }
        // A configuration without an environment throws NullPointerException here.
        val apiUrl = configuration.environment!!.apiUrl
        // The device id falls back to the Android ID, and to an empty string when that is null.
        val appInfo = AppInfo.create(
            context,
            configuration.deviceId ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
        )
        val log = Log.get("Analytics")
        // Events are only written to the debug log as domain/subdomain/page/action followed by
        // meta.
        val analytics = object : Analytics {
            override fun dispatch(event: Gdp.Event) =
                log.d("${event.domain}/${event.subdomain}/${event.page}/${event.action} ${event.meta}")
        }
        // One Bluetooth instance and one location controller are shared by the readers manager and
        // the feature.
        val bluetooth = Bluetooth.create(context)
        val locationInfoController = LocationInfoController(context)
        // The readers manager gets its own NetworkModule, built on the same API URL and token
        // source that the refunds manager uses.
        val readersManager = ReadersManager.create(
            context,
            bluetooth,
            NetworkModule(apiUrl, accessToken),
            appInfo,
            MerchantConfig(userConfigState),
            TorlatroSDKImpl,
            analytics,
            translations,
            locationInfoController,
        )
        // Built on the readers manager's transactions and pairing managers, with no barcode
        // scanner. It is published to InternalDependencyHolder as well as kept here, so screens
        // can reach it either way.
        feature = CardReaderFeatureImpl(
            translations,
            bluetooth,
            readersManager.transactionsManager,
            BarcodeScannerManager.None,
            readersManager.pairingManager,
            RefundsManagerImpl(apiUrl = apiUrl, accessToken = accessToken, translations = translations),
            InternalAnalyticsReporterImpl(analytics),
            UserConfigRepository.create(userConfigState),
            readersManager,
            UpdateNotificationManager.create(
                context,
                NotificationFactoryImpl(context, DatecsReaderTouchV1Info.create(), Platform.info),
                EventsLoop.readers,
            ),
            locationInfoController,
            EventsLoop.readers,
            appInfo,
        ).also { InternalDependencyHolder.delegate = it }
    }

    /**
     * Does nothing before configure.
     */
    override fun start() {
        feature?.start()
    }

    /**
     * Does nothing before configure.
     */
    override fun stop() {
        feature?.stop()
    }
}
