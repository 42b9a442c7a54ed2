package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.Configuration
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.state.State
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

    public companion object {
        @JvmField
        public val ID: String = "CardReaderPayments"

        /** Passed to [Configuration.addFeature] to add card reader payments to the SDK. */
        @JvmField
        public val Configuration: FeatureConfig = CardReaderFeatureConfig
    }
}

internal object CardReaderFeatureConfig : FeatureConfig, FeatureConf {
    override val ID: String = CardReaderFeature.ID

    override val activity: Class<out Activity> = CardReaderActivity::class.java

    /** Set by [configure]: refunds through the configured payments backend. */
    internal var refundsManager: RefundsManager? = null
        private set

    override fun create(): FeatureConf = this

    /** Runs after the SDK has started the auth service and settled the backend. */
    override fun configure(configuration: Configuration) {
        @Suppress("UNCHECKED_CAST")
        val translations = TranslationsImpl(
            configuration.context,
            TorlatroSDKImpl.userConfigState as State<UserConfig>,
            Translations.keys,
            EventsLoop.main,
        )
        refundsManager = RefundsManagerImpl(
            apiUrl = configuration.environment!!.apiUrl,
            accessToken = { TorlatroAuth.getInstance().getAccessTokenOrNull(emptyArray()) },
            translations = translations,
        )
    }

    override fun start() = Unit

    override fun stop() = Unit
}
