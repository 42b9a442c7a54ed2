/*
 * Checks the tipping settings storage against the shared preferences file it uses. It covers
 * settings kept under per-user keys that have no reader model, the defaults returned for an
 * unreadable list, and a DatecsV2 setting that is also written for DatecsV1.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.app.Application
import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TippingSettingsStorageTest {

    private val context = RuntimeEnvironment.getApplication()
    private val storage = TippingSettingsStorage.create(context)
    /**
     * The same preferences file the storage reads, so values put here bypass its setters.
     */
    private val prefs = context.getSharedPreferences("zalsaVel-SDK-Tipping", Context.MODE_PRIVATE)

    @Test
    fun settingsKeptPerUserBeforeReaderModelsMoveToTheOriginalReaders() {
        // Per-user keys with no reader model; the percentages are kept as comma-separated text.
        prefs.edit().putInt("tipping-style-u1", 2).putString("tipping-percentages-u1", "10,12").commit()

        assertEquals(2, storage.getTippingStyle(ReaderModel.DatecsV3, "u1"))
        // In values() order, each model except the third reads the per-user style 2.
        assertEquals(listOf(2, 2, 0, 2), ReaderModel.values().map { storage.getTippingStyle(it, "u1") })
        assertEquals(listOf(10, 12), storage.getTippingPercentages(ReaderModel.DatecsV3, "u1", null))
        // A second read of the DatecsV3 list no longer gets the per-user 10,12 and returns 15, 20,
        // 25 instead.
        assertEquals(listOf(15, 20, 25), storage.getTippingPercentages(ReaderModel.DatecsV3, "u1", null))
        // DatecsV1 still reads the per-user list after DatecsV3 has moved on.
        assertEquals(listOf(10, 12), storage.getTippingPercentages(ReaderModel.DatecsV1, "u1", null))
    }

    @Test
    fun anUnreadableListKeptPerUserGivesTheDefaultsAndLaterSettingsAreRead() {
        prefs.edit().putString("tipping-percentages-u3", "").commit()

        // The unreadable list gives back the defaults passed in.
        assertEquals(listOf(7), storage.getTippingPercentages(ReaderModel.DatecsV3, "u3", listOf(7)))
        storage.setTippingPercentages(ReaderModel.DatecsV3, "u3", listOf(5, 10))
        assertEquals(listOf(5, 10), storage.getTippingPercentages(ReaderModel.DatecsV3, "u3", listOf(7)))
    }

    @Test
    fun aV2SettingAlsoSetsV1ButNotTheOtherWayRound() {
        storage.setTippingEnabled(ReaderModel.DatecsV2, "u2", true)
        // Changing DatecsV1 afterwards leaves the DatecsV2 flag as it was.
        storage.setTippingEnabled(ReaderModel.DatecsV1, "u2", false)
        storage.setTippingPercentages(ReaderModel.DatecsV2, "u2", listOf(5))

        assertEquals(true, storage.isTippingEnabled(ReaderModel.DatecsV2, "u2"))
        assertEquals(false, storage.isTippingEnabled(ReaderModel.DatecsV1, "u2"))
        assertEquals(listOf(5), storage.getCustomPercentages(ReaderModel.DatecsV1, "u2"))
        // DatecsV3 is not touched by DatecsV2 settings, so it has no custom list and its reads
        // return the defaults.
        assertEquals(null, storage.getCustomPercentages(ReaderModel.DatecsV3, "u2"))
        assertEquals(listOf(7), storage.getTippingPercentages(ReaderModel.DatecsV3, "u2", listOf(7)))
    }
}
