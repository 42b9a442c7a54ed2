/*
 * Keeps a per-device record of the installed version, variant and type of each PAL manifest, and
 * uses it to decide whether a manifest needs installing. Each get and set call first reloads
 * devicePalHistory, either from the PAL_HISTORY config file through AtomicConfigFileManager or
 * from bytes the caller supplies, so the map carries no state from one call to the next. Records
 * are stored as tab-separated lines. The file-based setter writes the updated map back through a
 * temp file and a swap, while the byte-based setter returns the new text without writing it.
 * Device ids and manifest names are filtered the same way on add and on lookup, so the keys match.
 */
package com.valrefen.fcc.pal.parser

import android.content.Context
import com.valrefen.fcc.config.AtomicConfigFileManager
import com.valrefen.fcc.config.FccConfigType
import com.valrefen.fcc.pal.PalManifest
import com.valrefen.logger.Logger
import com.valrefen.poilib.SemanticVersion
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

internal class PalHistory(context: Context) {
    private val atomicConfigFileManager =
        AtomicConfigFileManager(context, "")

    /**
     * Each parse clears this map first, so it holds only the entries from the latest parse plus
     * any later additions.
     */
    private val devicePalHistory = HashMap<PalHistoryKey, PalManifestVariantAndVersion>()

    /**
     * Looks up one manifest's record in the freshly read file and returns null when the device has
     * no entry under that name.
     */
    fun getCurrentVersionForManifest(deviceId: String, manifestName: String): PalManifestVariantAndVersion? {
        parseFromFile()
        return getVersion(deviceId, manifestName)
    }

    /**
     * Returns a new map from manifest name to record for one device, or an empty map when the
     * device has no records.
     */
    fun getCurrentVersionsForDevice(deviceId: String): HashMap<String, PalManifestVariantAndVersion> {
        parseFromFile()
        return getInstalledVersions(deviceId)
    }

    /**
     * The file is read before the add so that the write below keeps every other record; without
     * the read, the rewrite would hold only this one entry. With a null type, no existing record
     * is removed.
     */
    fun setCurrentVersionForManifest(
        deviceId: String,
        manifestName: String,
        variant: String?,
        version: SemanticVersion,
        type: String? = null,
    ) {
        parseFromFile()
        add(deviceId, manifestName, variant, version, type)
        removeLowerTypes(type?.let { parseType(it) })
        writeToFile()
    }

    /**
     * Keys are collected first and removed afterwards, because removing from a HashMap inside its
     * forEach would throw ConcurrentModificationException. Records for which parseType gives null
     * are kept, and so are all records when palType is null.
     */
    private fun removeLowerTypes(palType: PalType?) {
        val toRemove = mutableMapOf<PalHistoryKey, PalManifestVariantAndVersion>()

        devicePalHistory.forEach { (k, v) ->
            val type = parseType(v.type)

            if (palType != null && type != null && isParentOf(palType, type)) {
                toRemove[k] = v
            }
        }

        toRemove.keys.forEach {
            devicePalHistory.remove(it)
        }
    }

    /**
     * Does the same lookup as the file-based version, but reads the history from the given bytes
     * and does not touch the file.
     */
    fun getCurrentVersionForManifest(
        sourceBytes: ByteArray,
        deviceId: String,
        manifestName: String
    ): PalManifestVariantAndVersion? {
        parseFromBytes(sourceBytes)
        return getVersion(deviceId, manifestName)
    }

    fun getCurrentVersionsForDevice(sourceBytes: ByteArray, deviceId: String): HashMap<String, PalManifestVariantAndVersion> {
        parseFromBytes(sourceBytes)
        return getInstalledVersions(deviceId)
    }

    /**
     * Applies the same add and removal as the file-based setter to the given bytes and returns the
     * resulting text instead of writing it, so saving that text is up to the caller.
     */
    fun setCurrentVersionForManifest(
        sourceBytes: ByteArray,
        deviceId: String,
        manifestName: String,
        variant: String?,
        version: SemanticVersion,
        type: String? = null,
    ): String {
        parseFromBytes(sourceBytes)
        add(deviceId, manifestName, variant, version, type)
        removeLowerTypes(parseType(type))

        return fileContents()
    }

    private fun parseFromFile() {
        // A missing config reads as no bytes, which parses to an empty history.
        val bytes = atomicConfigFileManager.getBytes(FccConfigType.PAL_HISTORY) ?: byteArrayOf()
        parseFromBytes(bytes)
    }

    private fun writeToFile() {
        // The whole history is written to a temp file and then swapped in, rather than written
        // into the live file.
        // Held from the temp file to the swap, so no read removes the temp file or its marker.
        synchronized(FccConfigType.PAL_HISTORY) {
            val tempWriteFile = atomicConfigFileManager.getTempWriteFile(FccConfigType.PAL_HISTORY)
            tempWriteFile.writeText(fileContents())
            atomicConfigFileManager.swapConfig(FccConfigType.PAL_HISTORY, tempWriteFile)
        }
    }

    private fun parseFromBytes(sourceBytes: ByteArray) {
        // Records that are not present in these bytes drop out of the map.
        devicePalHistory.clear()
        val lineStream = BufferedReader(InputStreamReader(ByteArrayInputStream(sourceBytes)))
        lineStream.forEachLine {
            // Trailing empty fields are dropped, so a record written with a null variant and a
            // null type, such as "dev\tname\t1.2.3\t\t", splits into three tokens and still passes
            // the count check. Lines with fewer fields are skipped.
            val delimiters = it.split(Regex(TOKEN_DELIM)).dropLastWhile { token -> token.isEmpty() }
            if (delimiters.count() >= 3) {
                // If anything fails on a line, such as a version parse that throws or a null
                // version at the !! below, the catch skips only that line.
                try {
                    val deviceId = delimiters[0]
                    val manifestName = PalManifestHeaderParser.parseManifestName(delimiters[1])
                    val version = SemanticVersion.parse(delimiters[2], true)
                    // The fourth and fifth fields are optional. A field with nothing between its
                    // tabs, such as the variant in "d\tn\t1.0\t\tT", comes back as null.
                    val variant = liftSerializedTSVNull(delimiters.getOrNull(3))
                    val type = liftSerializedTSVNull(delimiters.getOrNull(4))

                    // Set value in the history, overwriting previous values
                    val key = PalHistoryKey(deviceId, manifestName)

                    devicePalHistory[key] = PalManifestVariantAndVersion(
                        version!!,
                        variant,
                        type
                    )
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }

    private fun liftSerializedTSVNull(s: String?) = if (s == NULL_TOKEN) null else s

    /**
     * Matches on the filtered id, so an id that arrives with tabs or newlines still finds the
     * records that add stored under the filtered form.
     */
    private fun getInstalledVersions(deviceId: String): HashMap<String, PalManifestVariantAndVersion> {
        val deviceIdFiltered = removeDelimiters(deviceId)
        val results = hashMapOf<String, PalManifestVariantAndVersion>()
        for ((key, value) in devicePalHistory) {
            if (key.deviceId == deviceIdFiltered) {
                results[key.manifestName] = value
            }
        }
        return results
    }

    private fun getVersion(
        deviceId: String,
        manifestName: String
    ): PalManifestVariantAndVersion? {
        // Both parts go through the same filtering as in add, so this key equals the one add
        // stored.
        val deviceIdFiltered = removeDelimiters(deviceId)
        val manifestNameFiltered = PalManifestHeaderParser.parseManifestName(manifestName)
        val key = PalHistoryKey(
            deviceIdFiltered,
            manifestNameFiltered
        )
        return devicePalHistory[key]
    }

    private fun add(
        deviceId: String,
        manifestName: String,
        manifestVariant: String?,
        manifestVersion: SemanticVersion,
        type: String?
    ) {
        val deviceIdFiltered = removeDelimiters(deviceId)
        val manifestNameFiltered = PalManifestHeaderParser.parseManifestName(manifestName)
        val key = PalHistoryKey(
            deviceIdFiltered,
            manifestNameFiltered
        )
        devicePalHistory[key] = PalManifestVariantAndVersion(
            manifestVersion,
            manifestVariant,
            type
        )
    }

    // Strips tab and newline characters so the device id cannot break the serialized format.
    private fun removeDelimiters(input: String): String {
        return input
            .replace(TOKEN_DELIM, NULL_TOKEN, ignoreCase = true)
            .replace(END_OF_LINE, NULL_TOKEN, ignoreCase = true)
    }

    /**
     * Writes one line per record with five tab-separated fields (device id, manifest name,
     * version, variant, type) and a newline at the end. A null variant or type is left empty.
     * parseFromBytes reads this layout back.
     */
    fun fileContents(): String {
        val builder = StringBuilder()
        for ((key, value) in devicePalHistory) {
            val deviceId = key.deviceId
            val manifestName = key.manifestName
            val version = value.version.toString()
            val variant = value.variant
            val type = value.type

            builder.append(deviceId)
            builder.append(TOKEN_DELIM)
            builder.append(manifestName)
            builder.append(TOKEN_DELIM)
            builder.append(version)
            builder.append(TOKEN_DELIM)

            if (variant != null) {
                builder.append(variant)
            }

            builder.append(TOKEN_DELIM)
            if (type != null) {
                builder.append(type)
            }

            builder.append(END_OF_LINE)
        }
        return builder.toString()
    }

    /**
     * Reloads the history from the file, then compares the recorded entry with the manifest.
     */
    fun shouldInstallManifest(
        deviceId: String,
        palManifest: PalManifest,
        logger: Logger,
    ): Boolean {
        return shouldInstallManifest(
            palManifest,
            getCurrentVersionForManifest(deviceId, palManifest.name),
            logger
        )
    }

    /**
     * The checks run in order. With no record, it installs. With a different variant, it installs
     * even when the recorded version is higher. Otherwise it installs only when the manifest
     * version is strictly greater. For example, recorded 1.2.0 variant A against manifest 1.3.0
     * variant A gives true, and against manifest 1.2.0 variant A gives false.
     */
    fun shouldInstallManifest(
        palManifest: PalManifest,
        installedVersion: PalManifestVariantAndVersion?,
        logger: Logger
    ): Boolean {
        if (installedVersion == null) {
            logger.d("PAL manifest ${palManifest.name} not installed.  Installing new.")
            return true
        } else if (installedVersion.variant != palManifest.variant) {
            logger.d("PAL manifest ${palManifest.name} installed.  Replacing variant ${installedVersion.variant} with ${palManifest.variant}.")
            return true
        } else if (installedVersion.version >= palManifest.version){
            return false
        }
        logger.d("PAL manifest ${palManifest.name} installed.  Upgrading ${installedVersion.version} to ${palManifest.version}")
        return true
    }

    /**
     * These values set the line format shared by fileContents and parseFromBytes, so changing any
     * of them changes how existing history lines are read.
     */
    companion object {
        private const val TOKEN_DELIM = "\t"
        private const val END_OF_LINE = "\n"
        private const val NULL_TOKEN = ""
    }
}
