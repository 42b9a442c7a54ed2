package com.torlatro.sdk.feature.cardreader.ui

import android.app.Activity
import com.torlatro.sdk.Configuration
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

    override fun create(): FeatureConf = this

    override fun configure(configuration: Configuration) = Unit

    override fun start() = Unit

    override fun stop() = Unit
}
