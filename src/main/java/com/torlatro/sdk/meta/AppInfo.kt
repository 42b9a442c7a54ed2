/*
 * Builds AppInfo instances, using Platform.info unless a PlatformInfo is passed in.
 */
package com.torlatro.sdk.meta

import android.content.Context

/**
 * Matches each run of characters other than letters, digits, space, dot, hyphen and underscore.
 */
internal val allowedRegex = "[^A-Za-z0-9 .\\-_]+".toRegex()

fun AppInfo.Companion.create(context: Context, deviceId: String): AppInfo =
    AppInfoImpl(context = context, deviceId = deviceId, platformInfo = Platform.info)

fun AppInfo.Companion.create(context: Context, deviceId: String, info: PlatformInfo): AppInfo =
    AppInfoImpl(context = context, deviceId = deviceId, platformInfo = info)
