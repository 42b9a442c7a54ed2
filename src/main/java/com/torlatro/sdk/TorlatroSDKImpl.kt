package com.torlatro.sdk

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.MutableUserConfigState
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.publicApis
import com.torlatro.sdk.features.FeatureConf
import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.TorlatroAuth

/**
 * Holds the configuration and the features the app added; starts them while the app is in the
 * foreground and stops them a delay after it leaves.
 */
internal object TorlatroSDKImpl : TorlatroSDK, AuthStateProvider {

    internal var configuration: Configuration? = null
        private set

    override val authState = MutableLiveData<User.AuthState>(User.AuthState.Initial).also { publicApis += it }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val stopFeatures = Runnable { features().forEach { it.stop() } }

    /** The signed-in merchant's configuration, mirrored from the auth service. */
    internal var userConfigState: MutableUserConfigState? = null
        private set

    /**
     * Starts the auth service against the configured backend (the torlatro_auth_url and
     * torlatro_api_url settings unless the configuration names one) before the features.
     */
    fun configure(configuration: Configuration) {
        this.configuration = configuration
        val context = configuration.context
        val environment = configuration.environment ?: BackendEnvironment(
            context.getString(R.string.torlatro_auth_url),
            context.getString(R.string.torlatro_api_url),
        ).also { configuration.environment = it }
        TorlatroAuth.init(
            TorlatroAuth.Configuration.builder()
                .setContext(context.applicationContext)
                .setAppName(context.applicationInfo.loadLabel(context.packageManager).toString())
                .setClientId(requireNotNull(configuration.authConfig.clientId) { "AuthConfig.clientId must be set" })
                .setRedirectUrl(requireNotNull(configuration.authConfig.redirectUrl) { "AuthConfig.redirectUrl must be set" })
                .setBackendEnvironment(environment)
                .build()
        )
        if (userConfigState == null) userConfigState = MutableUserConfigState(TorlatroAuth.getInstance())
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
