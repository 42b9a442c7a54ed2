/*
 * Thin layer over SQLiteDatabase for the reader storages: each call gets the database from the
 * provider and forwards to the matching SQLiteDatabase method.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * The reader tables' database; [insert] replaces a row with the same key.
 */
internal interface DatabaseWrapper {
    /**
     * With no args given, where must hold no placeholders.
     */
    fun query(table: String, projection: Array<String>, where: String, args: Array<String> = emptyArray()): Cursor

    fun insert(table: String, values: ContentValues)

    fun update(table: String, values: ContentValues, where: String, args: Array<String>): Int

    fun delete(table: String, where: String?, args: Array<String>): Int
}

/** Opens the database only on first use, through [database]. */
internal class DatabaseWrapperImpl(private val database: () -> SQLiteDatabase) : DatabaseWrapper {
    override fun query(table: String, projection: Array<String>, where: String, args: Array<String>): Cursor =
        database().query(table, projection, where, args, null, null, null)

    override fun insert(table: String, values: ContentValues) {
        // A row whose key already exists is deleted and the new row inserted, as CONFLICT_REPLACE
        // does.
        database().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun update(table: String, values: ContentValues, where: String, args: Array<String>): Int =
        database().update(table, values, where, args)

    /**
     * A null where deletes every row of the table; the count of deleted rows is returned.
     */
    override fun delete(table: String, where: String?, args: Array<String>): Int =
        database().delete(table, where, args)
}
