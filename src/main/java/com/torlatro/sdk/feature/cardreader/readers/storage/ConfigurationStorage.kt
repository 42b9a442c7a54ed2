package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

/**
 * The last configuration each reader got, per merchant and backend API level; it is dropped when
 * the merchant's details change.
 */
internal interface ConfigurationStorage {
    fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int): ReaderConfiguration?

    fun store(tag: String, userId: String, userInoHash: String, apiLevel: Int, configuration: ReaderConfiguration)

    fun clear()

    companion object {
        /** Column order that [ConfigurationStorageImpl.get] reads. */
        val PROJECTION = arrayOf(
            "update_time", "software_update", "pin_by_pass", "commands", "software_version", "firmware_version",
            "user_info_hash",
        )

        fun create(db: DatabaseWrapper): ConfigurationStorage = ConfigurationStorageImpl(db)

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE configuration (tag TEXT NOT NULL, user_id TEXT NOT NULL, planet_api_level INTEGER NOT NULL, " +
                    "user_info_hash TEXT, update_time INTEGER NOT NULL, software_version TEXT, firmware_version TEXT, " +
                    "pin_by_pass INTEGER NOT NULL, software_update INTEGER NOT NULL, commands BLOB NOT NULL, " +
                    "PRIMARY KEY (tag, user_id, planet_api_level))"
            )
        }

        /** Configurations are fetched again after an upgrade. */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS configuration")
            onCreate(db)
        }
    }
}
