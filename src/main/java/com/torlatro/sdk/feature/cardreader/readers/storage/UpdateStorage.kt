package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context

/**
 * The readers' software update state kept between runs, for the reader software updater.
 */
internal interface UpdateStorage {
    /** The software version the reader [serial] was updated to and reboots on; null when none. */
    fun getPendingVersion(serial: String): String?

    /** Keeps [version] for the reader [serial], or drops it when null. */
    fun setPendingVersion(serial: String, version: String?)

    companion object {
        fun create(context: Context): UpdateStorage = UpdateStorageImpl(context.getSharedPreferences("readers-update", Context.MODE_PRIVATE))
    }
}

private class UpdateStorageImpl(private val preferences: android.content.SharedPreferences) : UpdateStorage {
    override fun getPendingVersion(serial: String): String? = preferences.getString(serial, null)

    override fun setPendingVersion(serial: String, version: String?) {
        preferences.edit().apply { if (version == null) remove(serial) else putString(serial, version) }.apply()
    }
}
