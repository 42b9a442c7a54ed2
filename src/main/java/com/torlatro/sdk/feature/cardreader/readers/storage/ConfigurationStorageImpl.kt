/*
 * Caches reader configurations in the "configuration" table through a DatabaseWrapper, keyed by
 * tag, user id and API level. get returns a ReaderConfiguration only if a matching row exists and
 * its stored user info hash equals the caller's hash; in every other case it returns null. store
 * writes a row from the configuration's fields together with that hash, which lets a later get
 * find it, and clear deletes every row.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.feature.cardreader.readers.storage.ConfigurationStorage.Companion.PROJECTION
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.configuration.readerConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import java.io.IOException

internal class ConfigurationStorageImpl(private val db: DatabaseWrapper) : ConfigurationStorage {
    override fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int) =
        db.query(
            "configuration",
            PROJECTION,
            "tag=? AND user_id=? AND planet_api_level=?",
            arrayOf(tag, userId, apiLevel.toString())
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                try {
                    // Columns are read by position, so each index here and below must match the
                    // order of PROJECTION. Only the first matching row is used.
                    val cachedUserInfoHash = cursor.getString(6)
                    // A changed hash counts as a cache miss, so a configuration saved for other
                    // user info is never returned.
                    if (cachedUserInfoHash != userInfoHash) {
                        Log.readerConfigurator.w("User info hash changed. $cachedUserInfoHash != $userInfoHash")
                        null
                    } else
                        ReaderConfiguration.create(
                            cursor.getLong(0),
                            cursor.getString(4),
                            cursor.getString(5),
                            PinByPassSupported.deserialize(cursor.getInt(2)),
                            ReaderSoftwareUpdate.deserialize(cursor.getInt(1)),
                            cursor.getBlob(3)
                        )
                } catch (e: IOException) {
                    // An IOException while rebuilding the configuration is logged and becomes
                    // null, the same result a caller gets for a missing row.
                    Log.readerConfigurator.e("Can't restore previous configuration for $tag", e)
                    null
                }
            } else null
        }

    override fun store(
        tag: String, userId: String, userInoHash: String, apiLevel: Int,
        configuration: ReaderConfiguration
    ) {
        db.insert("configuration", ContentValues().apply {
            put("tag", tag)
            put("user_id", userId)
            // This hash is what get later compares against to accept or reject the row.
            put("user_info_hash", userInoHash)
            put("planet_api_level", apiLevel)
            put("update_time", configuration.timestamp)
            put("software_version", configuration.softwareVersion)
            put("firmware_version", configuration.firmwareVersion)
            put("pin_by_pass", configuration.pinByPassSupport.serialize())
            put("software_update", configuration.softwareUpdate.serialize())
            put("commands", configuration.serializeCommands())
        })
    }

    override fun clear() {
        // A null where clause matches all rows, so this empties the table.
        db.delete("configuration", null, emptyArray())
    }
}
