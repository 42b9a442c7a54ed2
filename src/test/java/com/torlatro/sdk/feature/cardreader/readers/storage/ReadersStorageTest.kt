/*
 * Checks ReadersStorage end to end on a Robolectric SQLite database. Records are saved by tag with
 * replace and read back by query as tag-and-info pairs. disable hides a record, and another
 * replace brings it back. The storage reaches the database only through the helper below, whose
 * create and upgrade steps are ReadersStorage's own.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReadersStorageTest {

    /**
     * Schema version 4 is passed to the platform helper, which runs ReadersStorage.onCreate for a
     * new file and ReadersStorage.onUpgrade when an older version is found.
     */
    private val helper = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "readers-test.db", null, 4) {
        override fun onCreate(db: SQLiteDatabase) = ReadersStorage.onCreate(db)
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            ReadersStorage.onUpgrade(db, oldVersion, newVersion)
    }
    /**
     * The database is opened only when the storage calls this lambda, not when the test class is
     * built.
     */
    private val storage = ReadersStorage.create(DatabaseWrapperImpl { helper.writableDatabase })

    private fun reader(serial: String) = CardReaderInfo(
        model = ReaderModel.DatecsV3,
        name = "Reader $serial",
        color = ReaderColor.Ocean,
        serial = serial,
        capabilities = ReaderCapabilities(true, true, true, false, false),
        software = ReaderSoftwareInfo(2140, "2.14", "fw1", "ble1"),
        dukptKsnSize = 10,
    )

    @Test
    fun pairedReadersAreListedUntilForgottenAndListedAgainWhenPairedAgain() {
        storage.replace("a", reader("A1"))
        storage.replace("b", reader("B1"))
        // A second replace under tag a overwrites A1, so query yields one entry per tag and a now
        // holds A2.
        storage.replace("a", reader("A2"))

        val listed = storage.query().sortedBy { it.first }
        assertEquals(listOf("a", "b"), listed.map { it.first })
        val a = listed.first().second
        // Every field but capabilities must come back exactly as stored; capabilities are compared
        // on the next line, and only through their encodeToLong value.
        assertEquals(reader("A2").copy(capabilities = a.capabilities), a)
        assertEquals(reader("A2").capabilities.encodeToLong(), a.capabilities.encodeToLong())

        assertEquals(true, storage.disable("b"))
        // disable reports whether the tag was stored: true for b, false for a tag never saved.
        assertEquals(false, storage.disable("unknown"))
        assertEquals(listOf("a"), storage.query().map { it.first })

        // Replacing a disabled tag makes it listed again.
        storage.replace("b", reader("B1"))
        assertEquals(setOf("a", "b"), storage.query().map { it.first }.toSet())
    }
}
