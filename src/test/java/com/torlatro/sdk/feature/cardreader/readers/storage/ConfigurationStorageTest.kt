/*
 * Stores one reader configuration in a Robolectric SQLite database, reads it back field by field,
 * including a named command's context and bytes, then shows that a lookup with another user hash
 * or another trailing number finds nothing. The helper, at version 4, takes its schema from
 * ConfigurationStorage.onCreate.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommandImpl
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConfigurationStorageTest {

    private val helper = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "configuration-test.db", null, 4) {
        override fun onCreate(db: SQLiteDatabase) = ConfigurationStorage.onCreate(db)
        // Upgrades do nothing here; only onCreate's schema is used.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    private val storage = ConfigurationStorage.create(DatabaseWrapperImpl { helper.writableDatabase })

    @Test
    fun aReadersConfigurationIsKeptUntilTheMerchantsDetailsChange() {
        // A command with no placeholders, so build takes no params and returns A0 B1; the named
        // command's context is "ctx".
        val reset = NamedCommandImpl(listOf(ParametrisedCommandImpl.parse("A0B1", true)), "ctx")
        // Keyed by reader tag r1, user u1, hash hash-1 and 3; the configuration's fields are read
        // back below in this order.
        storage.store("r1", "u1", "hash-1", 3, ReaderConfiguration(
            1_000L, "2.14", "fw9", PinByPassSupported.Supported, ReaderSoftwareUpdate.Optional, mapOf("RESET_DEVICE" to reset),
        ))

        val read = storage.get("r1", "u1", "hash-1", 3)!!
        assertEquals(listOf(1_000L, "2.14", "fw9", PinByPassSupported.Supported, ReaderSoftwareUpdate.Optional),
            listOf(read.timestamp, read.softwareVersion, read.firmwareVersion, read.pinByPassSupport, read.softwareUpdate))
        assertEquals("ctx", read.namedCommands.getValue("RESET_DEVICE").context)
        assertArrayEquals(byteArrayOf(0xA0.toByte(), 0xB1.toByte()), read.namedCommands.getValue("RESET_DEVICE").commands.single().builder().build())

        // Changing only the hash or only the trailing number misses, so a configuration kept under
        // older merchant details is not served.
        assertEquals(null, storage.get("r1", "u1", "hash-2", 3))
        assertEquals(null, storage.get("r1", "u1", "hash-1", 4))
    }
}
