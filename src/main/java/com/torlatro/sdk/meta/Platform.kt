package com.torlatro.sdk.meta

import android.os.Build
import android.os.SystemClock
import java.util.Locale

/** The device the SDK runs on, as reported to the backend. */
interface PlatformInfo {
    val deviceName: String?
    val deviceModelBrand: String?
    val deviceLocale: String?

    /** The Android API level, as text. */
    val versionCode: String

    fun isVersionAtLeast(version: Version): Boolean
}

/** An Android release, by API level. */
interface Version {
    val apiLevel: Int
}

enum class AndroidVersion(override val apiLevel: Int) : Version {
    Oreo(26),
}

interface PlatformClock {
    val timeSinceBootInNanos: Long
}

/** The running device and its clock. */
object Platform : PlatformClock {
    val info: PlatformInfo = object : PlatformInfo {
        override val deviceName: String? get() = Build.DEVICE
        override val deviceModelBrand: String? get() = "${Build.MANUFACTURER} ${Build.MODEL}"
        override val deviceLocale: String? get() = Locale.getDefault().toString()
        override val versionCode: String get() = Build.VERSION.SDK_INT.toString()

        override fun isVersionAtLeast(version: Version) = Build.VERSION.SDK_INT >= version.apiLevel
    }

    override val timeSinceBootInNanos: Long get() = SystemClock.elapsedRealtimeNanos()
}
