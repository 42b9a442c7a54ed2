package com.torlatro.sdk.meta

import com.torlatro.sdk.extensions.Flavor

/** The app and SDK the backend is talking to, on this device. */
interface AppInfo : PlatformInfo {
    val deviceId: String
    val sdkVersion: String
    val sdkVersionCode: Int
    val appId: String
    val flavor: Flavor
    val appVersion: String
    val userAgent: String
    val appLocale: String

    companion object
}
