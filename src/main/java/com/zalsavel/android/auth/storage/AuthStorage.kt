package com.zalsavel.android.auth.storage

import android.content.Context
import android.content.SharedPreferences
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

/**
 * The auth SDK's persisted state (tokens, user config, client id), written through transactions so
 * that a sign-in stores all its values or none.
 */
class AuthStorage(private val preferences: SharedPreferences) {

    constructor(context: Context) : this(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE))

    fun getString(key: String): String? = preferences.getString(key, null)

    fun getLong(key: String): Long = preferences.getLong(key, 0L)

    fun beginTransaction() = Transaction(preferences.edit())

    /** Removes every stored value. */
    fun clear(): Result<Unit, Throwable> = Transaction(preferences.edit().clear()).commit()

    class Transaction internal constructor(private val editor: SharedPreferences.Editor) {
        fun putString(key: String, value: String?) = apply {
            if (value == null) editor.remove(key) else editor.putString(key, value)
        }

        fun putLong(key: String, value: Long) = apply { editor.putLong(key, value) }

        fun remove(key: String) = apply { editor.remove(key) }

        fun commit(): Result<Unit, Throwable> =
            if (editor.commit()) Success(Unit) else Failure(IllegalStateException("Auth storage could not be written"))
    }

    companion object {
        const val PREFERENCES_NAME = "com.zalsavel.android.auth"
        const val KEY_USER_UUID = "user_uuid"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_ACCESS_TOKEN_EXPIRES_AT = "access_token_expires_at"
        const val KEY_ACCESS_TOKEN_SCOPES = "access_token_scopes"
        const val KEY_USER_CONFIG = "user_config"
    }
}

/** Stores the uuid of the user the transaction's other values belong to. */
fun AuthStorage.Transaction.applyCanonicalUserUuid(userUuid: String) = putString(AuthStorage.KEY_USER_UUID, userUuid)
