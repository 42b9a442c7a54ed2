package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

/**
 * The paired readers, each under its tag; a forgotten reader is kept but no longer listed.
 */
internal interface ReadersStorage {
    fun disable(tag: String): Boolean

    fun query(): List<Pair<String, CardReaderInfo>>

    fun replace(tag: String, info: CardReaderInfo)

    companion object {
        /** Column order that [ReaderPairMapper] reads. */
        val PROJECTION = arrayOf(
            "tag", "name", "model", "color", "serial", "pa_version_code", "pa_version_name", "fw_version",
            "ble_version", "hw_capabilities", "dukpt_ksn_size",
        )

        fun create(db: DatabaseWrapper): ReadersStorage = ReadersStorageImpl(db)

        fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE readers (tag TEXT PRIMARY KEY, name TEXT NOT NULL, removed INTEGER NOT NULL DEFAULT 0, " +
                    "model INTEGER NOT NULL, color INTEGER NOT NULL, serial TEXT NOT NULL, pa_version_code INTEGER, " +
                    "pa_version_name TEXT, fw_version TEXT, ble_version TEXT, hw_capabilities INTEGER NOT NULL, " +
                    "dukpt_ksn_size INTEGER NOT NULL DEFAULT 0)"
            )
        }

        /** Older layouts are not kept: the readers are paired again. */
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS readers")
            onCreate(db)
        }
    }
}

/** The cursor on its next row, or null after the last. */
internal fun Cursor.readerCursorNext(): Cursor? = if (moveToNext()) this else null

/** The current row as a tag and reader; null for a model or colour this version does not know. */
internal object ReaderPairMapper : (Cursor) -> Pair<String, CardReaderInfo>? {
    override fun invoke(cursor: Cursor): Pair<String, CardReaderInfo>? {
        val model = ReaderModel.deserialize(cursor.getInt(2)) ?: return null
        val color = runCatching { ReaderColor.deserialize(cursor.getInt(3)) }.getOrNull() ?: return null
        return cursor.getString(0) to CardReaderInfo(
            model = model,
            name = cursor.getString(1),
            color = color,
            serial = cursor.getString(4),
            capabilities = ReaderCapabilities.decodeFromInt(cursor.getLong(9)),
            software = ReaderSoftwareInfo(
                softwareVersionCode = cursor.getInt(5),
                softwareVersionName = cursor.getString(6).orEmpty(),
                firmwareVersion = cursor.getString(7).orEmpty(),
                bluetoothVersion = cursor.getString(8).orEmpty(),
            ),
            dukptKsnSize = cursor.getInt(10),
        )
    }
}

/** Rows are told apart by their tag. */
internal object ReaderTagKey : (Pair<String, CardReaderInfo>) -> String {
    override fun invoke(pair: Pair<String, CardReaderInfo>): String = pair.first
}
