/*
 * Exposes USB card reader feature flags as state flows and keeps one shared manager. All the flags
 * derive from a single set of enabled feature names. That set starts with only the USB transport
 * and widens once a signed-in user config arrives through onUserConfigReady.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.R
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface UsbFeatureManager {
    val usbTransportFeature: StateFlow<Boolean>
    val usbTransportFeatureV2: StateFlow<Boolean>
    val dockTransportFeature: StateFlow<Boolean>
    val multiConnectionFeature: StateFlow<Boolean>

    companion object {

        private val betaFeatures = MutableStateFlow(setOf(FEATURE_USB_TRANSPORT))

        private var usbFeatureManager: UsbFeatureManager? = null

        // Synchronized so that concurrent first calls still yield one instance.
        @Synchronized
        fun create(): UsbFeatureManager {
            return usbFeatureManager ?: UsbFeatureManagerImpl(Dispatchers.IO, betaFeatures).also {
                usbFeatureManager = it
            }
        }

        // Each call registers another observer, and updates run on the background events loop.
        fun onUserConfigReady(context: Context, userConfig: State<UserConfig>) {
            userConfig.addObserver(UsbFeatureManagerStateObserver(context), EventsLoop.background)
        }

        /**
         * Once a merchant is signed in, the USB transport runs with the features the deployment
         * lists in the app's resources (torlatro_usb_features).
         */
        private class UsbFeatureManagerStateObserver(private val context: Context) : StateObserver<UserConfig> {
            // The state holds null while no merchant is signed in.
            override fun onNext(elem: UserConfig?) {
                // For example, a resource array holding the v2 name yields the USB transport plus
                // v2; a null leaves the previous set in place.
                if (elem != null) betaFeatures.value = setOf(FEATURE_USB_TRANSPORT) + context.resources.getStringArray(R.array.torlatro_usb_features)
            }
        }
    }
}
