/*
 * Gathers SDK, app and device details for an Android context and delegates the platform fields to
 * the given PlatformInfo. Every property except appLocale is computed once, during construction.
 * appLocale reads the current configuration on each access. Construction throws AssertionError
 * when the SDK version name is empty or the app's version name is null.
 */
package com.torlatro.sdk.meta

import android.content.Context
import com.torlatro.sdk.BuildConfig
import com.torlatro.sdk.extensions.Flavor

private const val APP_PACKAGE_LIMIT = 64

private const val APP_VERSION_LIMIT = 24

internal class AppInfoImpl(
    private val context: Context,
    override val deviceId: String,
    private val platformInfo: PlatformInfo
) : AppInfo, PlatformInfo by platformInfo {
    init {
        if (BuildConfig.VERSION_NAME.isEmpty()) {
            throw AssertionError("Build is broken. Check that versionCode and versionName are properly set")
        }
    }

    override val sdkVersion = BuildConfig.VERSION_NAME

    override val sdkVersionCode = BuildConfig.VERSION_CODE

    override val appId = context.applicationContext.packageName!!

    override val flavor: Flavor = Flavor(false)

    override fun isVersionAtLeast(version: Version) = platformInfo.isVersionAtLeast(version)

    override val appVersion =
        context.packageManager.getPackageInfo(context.applicationContext.packageName, 0)?.versionName
            ?: throw AssertionError()

    /**
     * This must stay below appId and appVersion because initializers run in order. The app id is
     * cut to its last 64 characters and the version to its last 24, and each disallowed run
     * becomes one "?", so "1.0 (beta)" gives "1.0 ?beta?".
     */
    override val userAgent = "SDK/$sdkVersion Android/{deviceApiLevel} ({deviceModel}) {appPackage}/{appVersion}"
        .replace("{deviceApiLevel}", versionCode)
        .replace("{deviceModel}", deviceModelBrand ?: "Unknown")
        .replace("{appPackage}", appId.sized(APP_PACKAGE_LIMIT).cleaned())
        .replace("{appVersion}", appVersion.sized(APP_VERSION_LIMIT).cleaned())

    fun CharSequence.cleaned() =
        replace(allowedRegex, "?")

    fun CharSequence.sized(limit: Int) =
        takeLast(limit).toString()

    override val appLocale get() = appLocaleText

    // Falls back to "en_US" when no locale, language or country is available
    val appLocaleText: String
        get() {
            val locale = context.resources.configuration.locales.takeIf { !it.isEmpty }?.get(0) ?: return "en_US"
            // For example, language "FR" with country "ca" gives "fr_CA".
            return "${locale.language.takeIf(String::isNotBlank)?.lowercase() ?: return "en_US"}_${locale.country.takeIf(String::isNotBlank)?.uppercase() ?: return "en_US"}"
        }
}
