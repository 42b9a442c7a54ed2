/*
 * Extends SQLiteOpenHelper with a read-write lock around database access: many readers may hold it
 * together, while writers hold it alone. writeOperation and read run a lambda against the database
 * under the matching lock. readRawQuery copies the query result into an in-memory cursor before
 * the lock is released. The column helpers turn lookup failures into null.
 */
package com.valrefen.network.ama

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock

abstract class DatabaseHelper(context: Context, dbName: String, dbVersion: Int) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

    inline fun writeOperation(action: SQLiteDatabase.() -> Unit) {
        val db: SQLiteDatabase = this.writableDatabase
        rwl.writeLock().lock()
        try {
            action(db)
        } finally {
            rwl.writeLock().unlock()
        }
    }

    inline fun read(action: SQLiteDatabase.() -> Unit) {
        val db: SQLiteDatabase = this.readableDatabase
        rwl.readLock().lock()
        try {
            action(db)
        } finally {
            rwl.readLock().unlock()
        }
    }

    fun readRawQuery(query: String, selectionArg: String? = null): Cursor {
        // A single argument is wrapped in a one-element array; null passes no arguments.
        return readRawQuery(query, if (selectionArg == null) null else arrayOf(selectionArg))
    }

    private fun readRawQuery(query: String, selectionArgs: Array<String>?): Cursor {
        val db: SQLiteDatabase = this.readableDatabase
        rwl.readLock().lock()
        try {
            // The caller gets a copy, so it stays usable after the read lock is released and the
            // source cursor is closed by use.
            return copyCursor(db.rawQuery(query, selectionArgs))
        } finally {
            rwl.readLock().unlock()
        }
    }

    private fun copyCursor(source: Cursor): Cursor {
        source.use {
            val copy = MatrixCursor(it.columnNames, it.count)
            while (it.moveToNext()) {
                // Each cell keeps its SQLite type: integers as Long, floats as Double, blobs as
                // ByteArray, NULL as null, and any other type as String.
                copy.addRow(Array<Any?>(it.columnCount) { i ->
                    when (it.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> null
                        Cursor.FIELD_TYPE_INTEGER -> it.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> it.getDouble(i)
                        Cursor.FIELD_TYPE_BLOB -> it.getBlob(i)
                        else -> it.getString(i)
                    }
                })
            }
            return copy
        }
    }

    // Guards database access: shared for reads, exclusive for writes
    @PublishedApi
    internal val rwl = ReentrantReadWriteLock()
    /**
     * Locale.US keeps the digits of formatted timestamps in ASCII whatever the device locale is.
     */
    internal val dateFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US)

    fun getColumnValueString(cursor: Cursor, columnName: String): String? {
        return try {
            // A missing column makes getColumnIndex return -1, so the read throws and null is
            // returned.
            cursor.getString(cursor.getColumnIndex(columnName))
        } catch (ex: Exception) {
            null
        }
    }

    fun getColumnValueLong(cursor: Cursor, columnName: String): Long? {
        return try {
            cursor.getLong(cursor.getColumnIndex(columnName))
        } catch (ex: Exception) {
            null
        }
    }
}
