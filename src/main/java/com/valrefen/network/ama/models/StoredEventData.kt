/*
 * Stores per-package event state as JSON, with a sent flag for type-8 events and a version string
 * for type-9 events, both keyed by packageId. Lookups return the first entry for a package.
 * Updates return a new copy in which that package's entries are replaced by a single new entry and
 * the list is sorted by packageId. fromJson falls back to EMPTY when decoding fails, so callers
 * always receive an instance.
 */
package com.valrefen.network.ama.models

import com.valrefen.logger.Logger
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StoredEventData(
    @SerialName("eventType8")
    val eventType8Data: List<EventType8Data>? = null,
    @SerialName("eventType9")
    val eventType9Data: List<EventType9Data>? = null
) {

    /**
     * Returns null both when the list itself is null and when no entry matches the package.
     */
    fun getType8Sent(packageId: String): Boolean? {
        return eventType8Data
            ?.firstOrNull { it.packageId == packageId }
            ?.sent
    }

    fun getVersion(packageId: String): String? {
        return eventType9Data
            ?.firstOrNull { it.packageId == packageId }
            ?.version
    }

    /**
     * Example: with entries [b:1, a:1], updateVersion("a", "2") drops a:1, appends a:2 and sorts
     * to give [a:2, b:1]; a null list is treated as empty.
     */
    fun updateVersion(packageId: String, newVersion: String): StoredEventData {
        return this.copy(
            eventType9Data = eventType9Data
                ?.removeEvery { it.packageId == packageId }
                .orEmpty()
                .plus(EventType9Data(packageId, newVersion))
                .sortedBy { it.packageId }
        )
    }

    /**
     * Follows the same replace, append and sort steps as updateVersion, so duplicate entries for a
     * package collapse to one.
     */
    fun updateType8Sent(packageId: String, sent: Boolean): StoredEventData {
        return this.copy(
            eventType8Data = this
                .eventType8Data
                ?.removeEvery { it.packageId == packageId }
                .orEmpty()
                .plus(EventType8Data(packageId, sent))
                .sortedBy { it.packageId }
        )
    }

    /**
     * Works on a mutable copy, so the receiver list is left unchanged.
     */
    private fun <T> List<T>.removeEvery(predicate: (T) -> Boolean): List<T> {
        return this.toMutableList().apply { removeAll(predicate) }
    }

    companion object {
        val EMPTY = StoredEventData(emptyList(), emptyList())

        /**
         * Only SerializationException and IllegalArgumentException are caught and logged through
         * the optional logger; any other exception still propagates.
         */
        fun fromJson(json: String, logger: Logger?): StoredEventData {
            return try {
                Json.decodeFromString(json)
            } catch (e: SerializationException) {
                logger?.e("Could not parse AMA_EVENT_DATA", e)
                EMPTY
            } catch (e: IllegalArgumentException) {
                logger?.e("Could not parse AMA_EVENT_DATA", e)
                EMPTY
            }
        }
    }

}
