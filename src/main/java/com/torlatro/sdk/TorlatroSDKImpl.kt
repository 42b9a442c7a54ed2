package com.torlatro.sdk

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.publicApis
import com.torlatro.sdk.features.FeatureConf

/**
 * Holds the configuration and the features the app added; starts them while the app is in the
 * foreground and stops them a delay after it leaves.
 */
internal object TorlatroSDKImpl : TorlatroSDK {

    internal var configuration: Configuration? = null
        private set

    override val authState = MutableLiveData<User.AuthState>(User.AuthState.Initial).also { publicApis += it }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val stopFeatures = Runnable { features().forEach { it.stop() } }

    fun configure(configuration: Configuration) {
        this.configuration = configuration
        configuration.features.values.forEach { it.configure(configuration) }
    }

    fun feature(id: String): FeatureConf =
        features().firstOrNull { it.ID == id }
            ?: throw IllegalStateException("Feature $id is not added to the SDK configuration")

    private fun features(): Collection<FeatureConf> = configuration?.features?.values.orEmpty()

    /** A start cancels a stop still waiting for its delay. */
    fun start() {
        handler.removeCallbacks(stopFeatures)
        features().forEach { it.start() }
    }

    fun stop(delayMilliSeconds: Long) {
        handler.removeCallbacks(stopFeatures)
        handler.postDelayed(stopFeatures, delayMilliSeconds)
    }
}
