/*
 * Gathers SDK setup on one mutable object: auth and logging come from builder lambdas or the
 * static build factory, and features are stored by their ID. authConfig is lateinit, so reading it
 * before auth() or build() assigns it throws.
 */
package com.torlatro.sdk

import android.content.Context
import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.FeatureConfig

public class Configuration internal constructor(internal val context: Context) {

    internal var environment: BackendEnvironment? = null
    internal var debug = false
    internal var external: ExternalConfig? = null
    internal var deviceId: String? = null

    public var isDevMode: Boolean = false

    internal lateinit var authConfig: AuthConfig
    internal var logging: LogConfig = LogConfig()

    val features: MutableMap<String, FeatureConf> = mutableMapOf()

    public fun addFeature(configuration: FeatureConfig) {
        // The result of create() is stored under the config's ID, and a later feature with the
        // same ID replaces the earlier entry.
        features += configuration.ID to configuration.create()
    }

    public fun auth(init: AuthConfig.() -> Unit): AuthConfig {
        val config = AuthConfig()
        // init runs on a fresh AuthConfig, so each call replaces the previous config rather than
        // editing it.
        config.init()
        authConfig = config
        return config
    }

    public fun logging(init: LogConfig.() -> Unit): LogConfig {
        val config = LogConfig()
        config.init()
        this.logging = config
        return config
    }

    @Suppress("unused")
    public fun addFeature(feature: FeatureConf) {
        features += feature.ID to feature
    }

    @Suppress("unused")
    public companion object {
        @JvmStatic
        public fun build(context: Context, auth: AuthConfig, log: LogConfig): Configuration {
            // Here the caller passes finished configs, and features start empty.
            val configuration = Configuration(context)
            configuration.authConfig = auth
            configuration.logging = log
            return configuration
        }
    }
}
