package com.torlatro.sdk.features

import android.app.Activity
import com.torlatro.sdk.Configuration

/**
 * A feature the app adds to the SDK configuration; [create] makes its [FeatureConf].
 */
public interface FeatureConfig {
    public val ID: String

    public fun create(): FeatureConf
}

/**
 * A configured feature: its id, the activity that runs its actions, and its lifecycle in the SDK.
 */
public interface FeatureConf {
    public val ID: String

    public val activity: Class<out Activity>

    public fun configure(configuration: Configuration)

    public fun start()

    public fun stop()
}
