/*
 * Stores tipping settings in a private SharedPreferences file, keyed by user and reader model: an
 * enabled flag, an integer style, a list of preset percentages and a per-user refund-tipping flag.
 * Getters first look for an older key. If one exists, they read it, remove it and rewrite the
 * value under the newer reader-specific keys. Every setter that writes for DatecsV2 also writes
 * the same value for DatecsV1. As a result, a migration into DatecsV2 and DatecsTouchV1 also fills
 * DatecsV1. Percentages are saved as a single comma-joined string and parsed back into a list on
 * read.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import android.content.SharedPreferences
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class TippingSettingsStorageImpl(context: Context) : TippingSettingsStorage {
    private val prefs = context.getSharedPreferences("zalsaVel-SDK-Tipping", Context.MODE_PRIVATE)
    /**
     * This is the app-wide preferences file named after the package. It is read only to migrate
     * the old TIPPING_ENABLED_LOCALLY flag.
     */
    private val legacyPrefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
    /**
     * This fallback applies only when nothing readable is stored and the caller passes no
     * defaultPercentages.
     */
    private val legacyDefaultPercentages = listOf(15, 20, 25)
    private val delimiter = ','

    private fun getRefundTippingEnabledKey(userId: String) = "refund-tipping-enabled-$userId"
    /**
     * The keys embed readerModel through string interpolation, so changing how a ReaderModel
     * prints would orphan every value already stored.
     */
    private fun getTippingEnabledKey(readerModel: ReaderModel, userId: String) = "tipping-enabled-$readerModel-$userId"
    private fun getTippingStyleKey(readerModel: ReaderModel, userId: String) = "tipping-style-$readerModel-$userId"
    private fun getTippingPercentagesKey(readerModel: ReaderModel, userId: String) = "tipping-percentages-$readerModel-$userId"

    override fun getCustomPercentages(readerModel: ReaderModel, userId: String): List<Int>? =
        readPercentages(getTippingPercentagesKey(readerModel, userId))

    /**
     * For example, "10,15,20" becomes [10, 15, 20]. A missing key gives null. "10,x" or an empty
     * stored string makes toInt throw, and the catch turns that into null.
     */
    private fun readPercentages(key: String): List<Int>? {
        return try {
            prefs.getString(key, null)
                ?.split(delimiter)
                ?.mapTo(ArrayList()) { it.toInt() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { it }
        } catch (_: NumberFormatException) {
            null
        }
    }

    override fun getTippingPercentages(
        readerModel: ReaderModel,
        userId: String,
        defaultPercentages: List<Int>?,
    ): List<Int>? {
        // Moving percentages from the legacy per-user key
        if (prefs.contains("tipping-percentages-$userId")) {
            val value = readPercentages("tipping-percentages-$userId")

            // apply updates the in-memory preferences at once, so the next contains check is
            // false and the migration runs only once, also for a list that cannot be read.
            prefs.edit().remove("tipping-percentages-$userId").apply()

            // An unreadable legacy list is dropped without writing anything new, so later calls
            // also fall through to the defaults.
            return when {
                value != null -> {
                    // Storing old presets for original devices
                    setTippingPercentages(ReaderModel.DatecsV2, userId, value)
                    setTippingPercentages(ReaderModel.DatecsTouchV1, userId, value)

                    value
                }
                else -> defaultPercentages ?: legacyDefaultPercentages
            }
        }

        // A missing or unreadable list gives defaultPercentages or else 15, 20, 25.
        return getCustomPercentages(readerModel, userId) ?: defaultPercentages ?: legacyDefaultPercentages
    }

    /**
     * The style is a raw Int, and 0 is returned when nothing is stored for this reader and user.
     */
    override fun getTippingStyle(readerModel: ReaderModel, userId: String) = when {

        // Moving style from the legacy per-user key
        prefs.contains("tipping-style-$userId") -> {
            val legacyValue = prefs.getInt("tipping-style-$userId", 0)
            prefs.edit().remove("tipping-style-$userId").apply()

            // Storing old settings for original devices
            setTippingStyle(ReaderModel.DatecsV2, userId, legacyValue)
            setTippingStyle(ReaderModel.DatecsTouchV1, userId, legacyValue)

            legacyValue
        }
        else -> prefs.getInt(getTippingStyleKey(readerModel, userId), 0)
    }

    override fun isRefundTippingEnabled(userId: String) = prefs.getBoolean(getRefundTippingEnabledKey(userId), false)

    /**
     * The legacyPrefs flag is checked first and copied only to the requested reader. If both old
     * keys exist, the first call consumes the legacyPrefs flag. The next call consumes the
     * per-user key and overwrites the DatecsV2 and DatecsTouchV1 values.
     */
    override fun isTippingEnabled(readerModel: ReaderModel, userId: String) = when {

        // Moving flag from the legacyPrefs
        legacyPrefs.contains("TIPPING_ENABLED_LOCALLY $userId") -> {
            val legacyValue = legacyPrefs.getBoolean("TIPPING_ENABLED_LOCALLY $userId", false)
            legacyPrefs.edit().remove("TIPPING_ENABLED_LOCALLY $userId").apply()

            // Storing old setting for the requested reader
            setTippingEnabled(readerModel, userId, legacyValue)

            legacyValue
        }

        // Moving flag from the legacy per-user key
        prefs.contains("tipping-enabled-$userId") -> {
            val legacyValue = prefs.getBoolean("tipping-enabled-$userId", false)
            prefs.edit().remove("tipping-enabled-$userId").apply()

            // Storing old settings for original devices
            setTippingEnabled(ReaderModel.DatecsV2, userId, legacyValue)
            setTippingEnabled(ReaderModel.DatecsTouchV1, userId, legacyValue)

            legacyValue
        }
        else -> prefs.getBoolean(getTippingEnabledKey(readerModel, userId), false)
    }

    override fun setRefundTippingEnabled(userId: String, enabled: Boolean) {
        prefs.edit().putBoolean(getRefundTippingEnabledKey(userId), enabled).apply()
    }

    override fun setTippingEnabled(readerModel: ReaderModel, userId: String, enabled: Boolean) {
        prefs.edit().putBoolean(getTippingEnabledKey(readerModel, userId), enabled).apply()
        // The recursion stops after one step because the nested call passes DatecsV1, which fails
        // the DatecsV2 check.
        if (readerModel == ReaderModel.DatecsV2) setTippingEnabled(ReaderModel.DatecsV1, userId, enabled)
    }

    override fun setTippingPercentages(
        readerModel: ReaderModel,
        userId: String,
        percentages: List<Int>,
    ) {
        // For example, [10, 15, 20] is stored as "10,15,20". An empty list is stored as an empty
        // string, which readPercentages then reads back as null.
        val string = percentages.joinToString(separator = delimiter.toString()) { "$it" }
        prefs.edit().putString(getTippingPercentagesKey(readerModel, userId), string).apply()

        if (readerModel == ReaderModel.DatecsV2) setTippingPercentages(ReaderModel.DatecsV1, userId, percentages)
    }

    override fun setTippingStyle(readerModel: ReaderModel, userId: String, style: Int) {
        prefs.edit().putInt(getTippingStyleKey(readerModel, userId), style).apply()

        if (readerModel == ReaderModel.DatecsV2) setTippingStyle(ReaderModel.DatecsV1, userId, style)
    }
}
