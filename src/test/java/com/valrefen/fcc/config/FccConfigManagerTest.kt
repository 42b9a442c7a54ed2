/*
 * Exercises FccConfigManager's file-backed configs in a folder under the app's files directory,
 * named by the third constructor argument. Most tests save through one manager and read through a
 * new one over the same folder, so values must come from the files and not from one manager's
 * memory. One test saves while another thread keeps rereading, and checks that no save leaves the
 * file missing.
 */
package com.valrefen.fcc.config

import com.valrefen.fcc.receipt.ReceiptFormat
import com.valrefen.logger.LogShim
import com.valrefen.network.freeway.FreewayConfig
import com.valrefen.network.freeway.saf.MonetaryValueGroup
import com.valrefen.network.freeway.saf.OfflineConfig
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FccConfigManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call makes a new manager over "AFCC".
     */
    private fun manager() = FccConfigManager(context, LogShim(null), "AFCC")

    @Test
    fun savedConfigsAreReadBackAndMissingOnesFallBackToDefaults() {
        val first = manager()
        assertFalse(first.freewayConfig.exists())
        // Before any save the Freeway config is absent, while the receipt config already gives a
        // default with the US format.
        assertEquals(ReceiptFormat.US, first.receiptConfig.get()!!.receiptFormat)

        first.freewayConfig.save(
            FreewayConfig.builder().storeID("1234").terminalID("5678")
                .freewayServiceUrl(URL("http://127.0.0.1:8080/")).build()
        )
        first.offlineConfig.save(OfflineConfig().toBuilder().posFloorLimit(0).build())

        // A new manager reads the files written by the first one.
        val second = manager()
        assertTrue(second.freewayConfig.exists())
        assertEquals("1234", second.freewayConfig.get()!!.storeID())
        assertEquals(URL("http://127.0.0.1:8080/"), second.freewayConfig.get()!!.freewayServiceUrl())
        assertEquals(0, second.offlineConfig.get()!!.posFloorLimit)
        assertTrue(File(context.filesDir, "AFCC/Freeway.config").exists())
    }

    @Test
    fun folderGivenWithATrailingSeparatorIsCreatedForTheConfigs() {
        // Even with the trailing "/" in "BFCC/", the file lands in BFCC.
        FccConfigManager(context, LogShim(null), "BFCC/").offlineConfig.save(OfflineConfig())
        assertTrue(File(context.filesDir, "BFCC/Offline.config").exists())
    }

    @Test
    fun configsSavedWhileAnotherManagerReadsThemAreKept() {
        val reader = manager()
        val done = AtomicBoolean()
        val reads = Thread {
            while (!done.get()) {
                // Clearing the cache each round makes every `get` read the file again.
                reader.freewayConfig.clearCachedValues()
                reader.freewayConfig.get()
            }
        }.apply { start() }

        // A read between the temp file and the swap must not take the saved config away.
        val writer = manager()
        // The file must exist after each of the 20 saves; any storeId whose save left no file is
        // collected.
        val lost = (1..20).filter { storeId ->
            writer.freewayConfig.save(FreewayConfig.builder().storeID("$storeId").terminalID("5678")
                .freewayServiceUrl(URL("http://127.0.0.1:8080/")).build())
            !File(context.filesDir, "AFCC/Freeway.config").exists()
        }
        // The reader is stopped and joined before the asserts, so it does not run on into later
        // tests.
        done.set(true)
        reads.join()
        assertEquals(emptyList<Int>(), lost)
        assertEquals("20", manager().freewayConfig.get()!!.storeID())
    }

    @Test
    fun offlineGroupsReadFromTheFileStayInThatConfig() {
        manager().offlineConfig.save(
            OfflineConfig().toBuilder().monetaryValueGroups(arrayListOf(MonetaryValueGroup("fuel"))).build()
        )

        assertEquals(listOf(MonetaryValueGroup("fuel")), manager().offlineConfig.get()!!.monetaryValueGroups)
        assertEquals(listOf(MonetaryValueGroup("fuel")), manager().offlineConfig.get()!!.monetaryValueGroups)
        // A new OfflineConfig still has no groups after those reads, so groups loaded from the
        // file stay out of fresh instances.
        assertTrue(OfflineConfig().monetaryValueGroups.isEmpty())
    }

    @Test
    fun binMapComesFromTheBundledDefaultUntilAValidFileReplacesIt() {
        val config = manager().binMapConfig
        assertEquals("Visa", config.get()!!.lookupMappingByPrefix("4111111111111111").issuerName)

        val invalid = File(context.cacheDir, "bad.txt").apply { writeText("not a mapping\n") }
        // An unparseable file gives null and leaves the current map in place.
        assertNull(config.updateFromFile(invalid))
        assertEquals("Visa", config.get()!!.lookupMappingByPrefix("4111111111111111").issuerName)

        val downloaded = File(context.cacheDir, "binmap.txt").apply { writeText("60,gc,Store Gift\n") }
        // "6012" matches prefix "60". The new map replaces the bundled one rather than merging
        // with it, so the 4111… lookup gives null.
        assertEquals("Store Gift", config.updateFromFile(downloaded)!!.lookupMappingByPrefix("6012").issuerName)
        val reread = manager().binMapConfig.get()!!
        assertEquals("Store Gift", reread.lookupMappingByPrefix("6012").issuerName)
        assertNull(reread.lookupMappingByPrefix("4111111111111111"))
    }
}
