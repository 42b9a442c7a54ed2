/*
 * Stores, per signed-in user, whether payment info should open during onboarding, under a
 * SharedPreferences key built from the user ID.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.SharedPreferences
import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.core.user.UserModule

internal class PaymentStorageImpl(
    val userModule: UserModule,
    val sharedPreferences: SharedPreferences
) : PaymentStorage, SharedPreferences.OnSharedPreferenceChangeListener {

    fun generateKey(): String? = userModule.userID?.let { "KEY_SHOW_PAYMENT_INFO-$it" }

    /**
     * With no user ID, the getter returns false and the setter does nothing. Otherwise an unset
     * flag defaults to true only when the user's country is US.
     */
    override var shouldOpenInfoOnBoarding: Boolean
        get() = generateKey()?.let { key ->
            val defValue = userModule.countryId == CountryId.US
            sharedPreferences.getBoolean(key, defValue)
        } ?: false
        set(value) = generateKey()?.let { key ->
            sharedPreferences.edit().putBoolean(key, value).apply()
        } ?: Unit

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) = Unit
}
