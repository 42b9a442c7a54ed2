/*
 * Keeps known card readers in the "readers" table with soft removal. disable sets the removed flag
 * to 1 and query reads only rows whose flag is 0, so a disabled reader drops out of results while
 * its row stays. replace writes a reader's full info with the flag set back to 0.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage.Companion.PROJECTION
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo

internal class ReadersStorageImpl(private val db: DatabaseWrapper) : ReadersStorage {
    /**
     * Returns true when at least one row had this tag.
     */
    override fun disable(tag: String) =
        db.update("readers",
            ContentValues().apply {
                put("removed", 1)
            },
            "tag = ?",
            arrayOf(tag)
        ) != 0

    /**
     * generateSequence stops at the first null from readerCursorNext. Rows that ReaderPairMapper
     * maps to null are dropped, and only the first row for each ReaderTagKey key is kept. toList
     * runs inside use, so every row is read before the cursor closes.
     */
    override fun query() =
        db.query("readers", PROJECTION, "removed = 0")
            .use { cursor ->
                generateSequence { cursor.readerCursorNext() }
                    .mapNotNull(ReaderPairMapper)
                    .distinctBy(ReaderTagKey)
                    .toList()
            }

    override fun replace(tag: String, info: CardReaderInfo) {
        db.insert(
            "readers",
            ContentValues().apply {
                put("tag", tag)
                put("name", info.name)
                put("removed", 0)
                put("model", info.model.serialize())
                put("color", info.color.serialize())
                put("serial", info.serial)
                put("pa_version_code", info.software.softwareVersionCode)
                put("pa_version_name", info.software.softwareVersionName)
                put("fw_version", info.software.firmwareVersion)
                put("ble_version", info.software.bluetoothVersion)
                put("hw_capabilities", info.capabilities.encodeToLong())
                put("dukpt_ksn_size", info.dukptKsnSize)
            })
    }
}
