/*
 * Defines the feature names matched against the enabled-feature set; the two private ones are
 * repeated as literals where the flags are derived.
 */
@file:JvmName("UsbFeatureManagerKt")

package com.torlatro.sdk.feature.cardreader.usb

const val FEATURE_USB_TRANSPORT = "payments-sdk-android-cardreader-usb-transport-GA"

const val FEATURE_USB_TRANSPORT_V2 = "payments-sdk-android-cardreader-usb-transport-v2"

private const val FEATURE_USB_DOCK_TRANSPORT = "payments-sdk-android-cardreader-usb-dock-transport"

private const val FEATURE_MULTI_CONNECTION_READER = "payments-sdk-android-cardreader-multi-connection"
