/*
 * Keeps a persistent SQLite queue of ecosystem event messages, plus a small table of
 * per-application timestamps. addEvent stores only a few event types. runEvents later replays the
 * queue through the server API, deleting each delivered row and raising attemptCount on the first
 * failure. Timestamps are read through an in-memory map that is filled from the timestamps table,
 * and they are written back with an update-then-insert. The public methods guard their database
 * and cache work with the inherited rwl lock: queue runs and all writes take the write side, while
 * counts and cache lookups take the read side.
 */
package com.valrefen.network.ama

import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDoneException

import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.InternalAmaApi
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.EcosystemEventMessage
import com.valrefen.network.ama.models.PalEventData

import java.io.IOException
import java.util.EnumSet
import java.util.HashMap

/**
 * Opens "AMA_DATABASE.db" through DatabaseHelper with schema version 3, which is the version
 * onUpgrade compares oldVersion against.
 */
internal class AmaEventQueueDatabaseImpl (
    context: Context,
    private val amaApi: InternalAmaApi,
    private var logger: Logger
) : DatabaseHelper(
    context,
    "AMA_DATABASE.db",
    3
),
    AmaEventQueueDatabase {

    /**
     * Caches timestamps under the key appName followed directly by the timestamp name, so "app"
     * and "GetCommand" give "appGetCommand"; it is read under the read lock and written only under
     * the write lock.
     */
    private val cachedTimestamps = HashMap<String, Long>()

    /**
     * Lists the only event types addEvent persists; runEvents also parses stored eventData only
     * for these types.
     */
    private val supportedStoredEvents = EnumSet.of(
        EcosystemEvent.PalPackageSuccess,
        EcosystemEvent.PalPackageFailure,
        EcosystemEvent.PalValidationFailure
    )

    override fun onCreate(db: SQLiteDatabase) {
        // Inserts into events bind only type, device and data, because dateAdded and attemptCount
        // are filled from the column defaults.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ecosystemEvent INTEGER NOT NULL, deviceId TEXT NOT NULL, eventData TEXT NOT NULL, dateAdded TEXT NOT NULL DEFAULT current_timestamp, attemptCount INTEGER NOT NULL DEFAULT(0));")
        // Because of the UNIQUE pair with ON CONFLICT REPLACE, a second row for the same
        // application and timestamp name replaces the first one instead of failing.
        db.execSQL("CREATE TABLE timestamps (id INTEGER PRIMARY KEY NOT NULL,applicationName TEXT,timestampName TEXT,timestamp INTEGER,UNIQUE(applicationName, timestampName) ON CONFLICT REPLACE);")
    }

    override fun onUpgrade(
        db: SQLiteDatabase?,
        oldVersion: Int,
        newVersion: Int
    ) {
        if (db == null) {
            logger.w("Could not upgrade Event Queue DB, database does not exist.")
            return
        }

        logger.w("Upgrade Event Queue DB from version $oldVersion to $newVersion")
        // Databases older than version 3 lose their stored timestamps, because the table is
        // dropped and rebuilt; queued events are left untouched.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS timestamps;")
            db.execSQL("CREATE TABLE timestamps (id INTEGER PRIMARY KEY NOT NULL,applicationName TEXT,timestampName TEXT,timestamp INTEGER,UNIQUE(applicationName, timestampName) ON CONFLICT REPLACE);")
        }
    }

    override fun setLogger(logger: Logger) {
        this.logger = logger
    }

    @Throws(IOException::class)
    override fun addEvent(ecosystemEventMessage: EcosystemEventMessage): Boolean {
        // Any other event type returns false without opening the database, so callers can tell a
        // queued event from an ignored one.
        if (supportedStoredEvents.contains(ecosystemEventMessage.ecosystemEvent)) {
            val db = writableDatabase
            rwl.writeLock().lock()
            try {
                val query = db
                    .compileStatement("INSERT INTO events (ecosystemEvent, deviceId, eventData) values (?, ?, ?);")
                query.bindLong(
                    1,
                    ecosystemEventMessage.ecosystemEvent.value.toLong()
                )
                query.bindString(2, ecosystemEventMessage.deviceId)
                // Serializes eventData to JSON text, which runEvents later hands back to
                // PalEventData.parse.
                if (ecosystemEventMessage.eventData != null) {
                    query.bindString(3, ecosystemEventMessage.eventData!!.toJson())
                } else {
                    query.bindNull(3)
                }
                query.executeInsert()
            } finally {
                rwl.writeLock().unlock()
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Holds the write lock for the whole run, so no event can be added or counted while the queue
     * drains.
     */
    override fun runEvents() {
        val db = writableDatabase
        rwl.writeLock().lock()

        try {
            var rawQuery: Cursor?
            rawQuery = null

            try {
                // SQLite's date() keeps only the day part of dateAdded, so this clause sets no
                // order among events added on the same day.
                rawQuery = readRawQuery("SELECT * FROM events ORDER BY date(dateAdded) ASC;")
                if (rawQuery != null) logger.d("Events in the queue: " + rawQuery.count)

                if (rawQuery != null && rawQuery.moveToFirst()) {
                    do {
                        val id = rawQuery.getLong(rawQuery.getColumnIndex("id"))
                        val eventType = EcosystemEvent.getEcosystemEvent(
                            rawQuery.getLong(
                                rawQuery.getColumnIndex(
                                    "ecosystemEvent"
                                )
                            ).toInt()
                        )
                        val ecosystemEventMessage =
                            EcosystemEventMessage(eventType)
                        ecosystemEventMessage.deviceId =
                            rawQuery.getString(rawQuery.getColumnIndex("deviceId"))
                        // Events outside the supported set are still reported below, only without
                        // event data.
                        if (supportedStoredEvents.contains(eventType)) {
                            val eventJson = rawQuery.getString(rawQuery.getColumnIndex("eventData"))
                            ecosystemEventMessage.eventData =
                                PalEventData.parse(eventJson)
                        } else {
                            logger.e("Received unexpected event data: " + eventType.name)
                        }

                        try {
                            logger.d("Running event with ID: " + id + " ; Type: " + eventType.name)
                            // A report that returns without throwing counts as delivered, and its
                            // row is deleted right after.
                            amaApi.reportEcosystemEventToServer(ecosystemEventMessage)
                            val delete =
                                db.compileStatement("DELETE FROM events WHERE id = ?;")
                            delete.bindLong(1, id)
                            delete.executeUpdateDelete()
                            delete.close()
                        } catch (e: Exception) {
                            val update =
                                db.compileStatement("UPDATE events SET attemptCount = attemptCount + 1 WHERE id = ?;")
                            update.bindLong(1, id)
                            update.executeUpdateDelete()
                            update.close()
                            throw e
                        }
                    } while (rawQuery.moveToNext())
                }
            } catch (e: Exception) {
                // Any exception, including one from reading or parsing a row, stops the run here
                // and is logged instead of reaching the caller.
                logger.e("There was an error running events in the queue: " + e.message, e)
            } finally {
                rawQuery?.close()
            }
        } finally {
            rwl.writeLock().unlock()
        }
    }

    /**
     * Returns the number of queued rows, or 0 when the query gives no cursor; only the read lock
     * is held, so counts can overlap each other but not a runEvents pass.
     */
    override fun checkPendingEvents(): Int {
        val db = readableDatabase
        var rawQuery: Cursor? = null
        rwl.readLock().lock()
        return try {
            rawQuery = readRawQuery("SELECT * FROM events ORDER BY date(dateAdded) ASC;")
            if (rawQuery != null) rawQuery.count else 0
        } finally {
            rawQuery?.close()
            rwl.readLock().unlock()
        }
    }

    /**
     * "CheckForCommands" and "GetCommand" are the two timestamp names kept per application, and
     * each getter and updater pair shares one name.
     */
    override fun getLastCheckForCommandsTimestamp(appName: String): Long {
        return getTimestampQuery("CheckForCommands", appName)
    }

    override fun updateLastCheckForCommandsTimestamp(
        appName: String,
        timestamp: Long
    ): Int {
        return updateTimestampQuery("CheckForCommands", appName, timestamp)
    }

    override fun getLastGetCommandsTimestamp(appName: String): Long {
        return getTimestampQuery("GetCommand", appName)
    }

    override fun updateLastGetCommandsTimestamp(
        appName: String,
        timestamp: Long
    ): Int {
        return updateTimestampQuery("GetCommand", appName, timestamp)
    }

    // Long.MIN_VALUE marks a timestamp that is neither cached nor stored yet
    private fun getTimestampQuery(timeStampName: String, appName: String): Long {
        // Checks the cache under the read lock first; on a miss it queries the table under the
        // write lock, because the result is then stored back into the map.
        val key = appName + timeStampName
        rwl.readLock().lock()
        var timestamp = try {
            cachedTimestamps[key] ?: java.lang.Long.MIN_VALUE
        } finally {
            rwl.readLock().unlock()
        }
        if (timestamp != java.lang.Long.MIN_VALUE) {
            return timestamp
        } else {
            val db = writableDatabase

            rwl.writeLock().lock()
            try {
                val stmt =
                    db.compileStatement("SELECT timestamp FROM timestamps WHERE timestampName=? AND applicationName=?")
                stmt.bindString(1, timeStampName)
                stmt.bindString(2, appName)
                timestamp = stmt.simpleQueryForLong()
            } catch (e: SQLiteDoneException) {
                logger.d("No timestamp yet, defaulting to: " + java.lang.Long.MIN_VALUE)
            } finally {
                // Caches the value found, even the marker; a cached MIN_VALUE still equals the
                // marker, so the next call queries the table again.
                cachedTimestamps[key] = timestamp
                rwl.writeLock().unlock()
            }

            return timestamp
        }
    }

    private fun updateTimestampQuery(
        timeStampName: String,
        appName: String,
        timestamp: Long
    ): Int {
        val key = appName + timeStampName
        var result = -1
        val db = writableDatabase

        rwl.writeLock().lock()
        try {
            // Tries UPDATE first; zero changed rows means no row exists yet for this pair, so one
            // is inserted and result is set to 1.
            val stmt =
                db.compileStatement("UPDATE timestamps SET timestamp=? WHERE timestampName=? AND applicationName=?")
            stmt.bindLong(1, timestamp)
            stmt.bindString(2, timeStampName)
            stmt.bindString(3, appName)
            result = stmt.executeUpdateDelete()
            if (result == 0) {
                val insertStmt =
                    db.compileStatement("INSERT INTO timestamps (applicationName, timestampName, timestamp) values (?, ?, ?)")
                insertStmt.bindString(1, appName)
                insertStmt.bindString(2, timeStampName)
                insertStmt.bindLong(3, timestamp)
                insertStmt.executeInsert()
                result = 1
            }

            // Updates the cache only after a successful write, keeping the map in step with the
            // table.
            if (result > 0) {
                cachedTimestamps[key] = timestamp
            }
        } catch (e: SQLException) {
            // On an SQLException the map is left alone, and the return value shows the failure
            // point: -1 if the UPDATE failed, or 0 if the UPDATE matched nothing and the INSERT
            // then failed.
            logger.e("Failed $timeStampName timestamp update for application: $appName", e)
        } finally {
            rwl.writeLock().unlock()
        }

        return result
    }
}
