package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context

/**
 * The readers' software update state kept between runs, for the reader software updater.
 */
internal interface UpdateStorage {
    companion object {
        fun create(context: Context): UpdateStorage = UpdateStorageImpl(context.getSharedPreferences("readers-update", Context.MODE_PRIVATE))
    }
}

private class UpdateStorageImpl(private val preferences: android.content.SharedPreferences) : UpdateStorage
