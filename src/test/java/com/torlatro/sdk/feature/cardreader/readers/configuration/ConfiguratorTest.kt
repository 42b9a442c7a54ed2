/*
 * Checks when a stored reader configuration still counts as current: isUpToDate takes a time in
 * milliseconds and the reader's software, and the assertions pin a one-day window together with a
 * match on software version name and firmware.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfiguratorTest {

    @Test
    fun aStoredConfigurationServesOneDayAndOnlyTheSameSoftware() {
        val configuration = ReaderConfiguration(1_000L, "2.14", "fw9", PinByPassSupported.Unknown, ReaderSoftwareUpdate.None, emptyMap())
        val software = ReaderSoftwareInfo(2140, "2.14", "fw9", "ble1")
        // One day in milliseconds; with the stored timestamp 1_000 the accepted times run from
        // 1_000 to 86_400_999, and 999, earlier than the timestamp, is refused.
        val day = 86_400_000L

        assertEquals(
            listOf(true, true, false, false),
            listOf(1_000L, 1_000L + day - 1, 1_000L + day, 999L).map { configuration.isUpToDate(it, software) },
        )
        // At an in-window time, firmware other than "fw9" or a version name other than "2.14"
        // makes the configuration stale.
        assertEquals(false, configuration.isUpToDate(2_000L, software.copy(firmwareVersion = "fw10")))
        assertEquals(false, configuration.isUpToDate(2_000L, software.copy(softwareVersionName = "2.15")))
    }
}
