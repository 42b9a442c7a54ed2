/*
 * Derives four boolean flags from the shared feature-name set, each true when its name is in the
 * set. Collection starts eagerly in the manager's own scope on the given dispatcher, so the flags
 * track later set changes even with no subscriber.
 */
package com.torlatro.sdk.feature.cardreader.usb

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class UsbFeatureManagerImpl(
    ioDispatcher: CoroutineDispatcher,
    betaFeatures: StateFlow<Set<String>>,
) : UsbFeatureManager, CoroutineScope {

    /**
     * The Job is the parent of all four collectors.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    /**
     * Each flag starts from the set as it is now, so a value read right after creation is
     * already the set's.
     */
    override val usbTransportFeature = betaFeatures
        .map { FEATURE_USB_TRANSPORT in it }
        .stateIn(this, SharingStarted.Eagerly, FEATURE_USB_TRANSPORT in betaFeatures.value)

    override val usbTransportFeatureV2 = betaFeatures
        .map { FEATURE_USB_TRANSPORT_V2 in it }
        .stateIn(this, SharingStarted.Eagerly, FEATURE_USB_TRANSPORT_V2 in betaFeatures.value)

    /**
     * Matches the dock-transport constant's text; a set holding the GA and dock names gives true
     * here and for usbTransportFeature, and false for the other two.
     */
    override val dockTransportFeature = betaFeatures
        .map { "payments-sdk-android-cardreader-usb-dock-transport" in it }
        .stateIn(this, SharingStarted.Eagerly, "payments-sdk-android-cardreader-usb-dock-transport" in betaFeatures.value)

    override val multiConnectionFeature = betaFeatures
        .map { "payments-sdk-android-cardreader-multi-connection" in it }
        .stateIn(this, SharingStarted.Eagerly, "payments-sdk-android-cardreader-multi-connection" in betaFeatures.value)
}
