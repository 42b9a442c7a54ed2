/*
 * Opens the SQLite file "readers-data.db" at schema version 4 and exposes four sub-storages, each
 * built lazily on first access. readers and configuration share this helper's writable database,
 * and update and encryptionKeys are built from the context alone. Schema creation and upgrades go
 * to ReadersStorage first, then ConfigurationStorage.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class StorageImpl(
    private val context: Context,
    private val password: String
) : SQLiteOpenHelper(context, "readers-data.db", null, 4), Storage {
    override val update: UpdateStorage by lazy {
        UpdateStorage.create(context)
    }

    override val readers: ReadersStorage by lazy {
        // The wrapper gets a function that returns writableDatabase, not an already opened
        // database.
        ReadersStorage.create(DatabaseWrapperImpl { writableDatabase })
    }

    override val configuration: ConfigurationStorage by lazy {
        ConfigurationStorage.create(DatabaseWrapperImpl { writableDatabase })
    }

    override val encryptionKeys: EncryptionKeysStorage by lazy {
        // The password is passed only to the encryption key storage and not to the SQLite helper.
        EncryptionKeysStorage.create(context, password)
    }

    override fun onCreate(db: SQLiteDatabase) {
        ReadersStorage.onCreate(db)
        ConfigurationStorage.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ReadersStorage.onUpgrade(db, oldVersion, newVersion)
        ConfigurationStorage.onUpgrade(db, oldVersion, newVersion)
    }
}
