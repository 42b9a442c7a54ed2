package com.torlatro.sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observer for [TorlatroSDK]: starts the SDK on ON_START and stops it on ON_STOP.
 * @param delayMilliSeconds delay in milli seconds passed to the SDK when stopping it.
 */
public class TorlatroSDKLifecycle @JvmOverloads constructor(
    private val delayMilliSeconds: Long = 60_000L,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Every other event, including ON_DESTROY, is ignored here.
        when (event) {
            Lifecycle.Event.ON_START -> TorlatroSDKImpl.start()
            // With the default delay, 60_000 ms is passed on, which is one minute.
            Lifecycle.Event.ON_STOP -> TorlatroSDKImpl.stop(delayMilliSeconds)

            else -> Unit
        }
    }
}
