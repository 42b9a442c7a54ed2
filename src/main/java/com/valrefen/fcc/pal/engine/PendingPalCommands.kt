/*
 * Keeps an in-progress PAL engine state for each device in a private SharedPreferences file, keyed
 * by device serial number, so the work can be resumed later. storePalPendingCommands turns the
 * state into XML through the shared serializer and writes it. retrievePalPendingCommands reads the
 * entry for the driver's device, deletes it, re-parses the manifest bundle at the stored URI and
 * puts back the stored ids and per-manifest progress. Retrieval happens only once: after a
 * successful read, a second call for the same device returns null.
 */
package com.valrefen.fcc.pal.engine

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.parser.PalManifestParser
import com.valrefen.logger.Logger
import com.valrefen.network.freeway.ScrubbingSerializer
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.SemanticVersion

import java.util.UUID

object PendingPalCommands {
    private const val APPLICATION_PAL_DATA: String = "com.valrefen.fcc.pal"
    private val xmlSerializer = ScrubbingSerializer.getInstance()

    data class PalSerializableManifest(
        var uuid: String, var manifestUri: String, var manifestId: Int,
        var commandId: Int, var manifestStatusList: MutableList<PalSerializableManifestStatus>
    ) {
        // No-argument form with empty strings, -1 ids and an empty mutable status list, for code
        // that creates the object before filling its fields.
        constructor() : this("", "", -1, -1, mutableListOf())
    }

    data class PalSerializableManifestStatus(
        var manifestName: String, var manifestInstalled: Boolean,
        var message: String?, var errorMessage: String?, var manifestHash: String?,
        var manifestVariant: String?, var manifestVersion: String?, var installationDetail: PalInstallationDetail?
    ) {
        constructor() : this("", false, null, null, null, null, null, null)
    }

    fun countPendingManifests(context: Context) : Int {
        // Each key is one device, so this counts devices with pending state; because apply()
        // updates the in-memory map at once, the count already reflects a just-made edit.
        return context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE).all.size
    }

    fun hasPendingPal(deviceId: String, context: Context): Boolean {
        return context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE).contains(deviceId)
    }

    fun storePalPendingCommands(deviceId: String, state: PalEngineState, context: Context, logger: Logger) {
        val prefs = context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            // A second store for the same deviceId replaces the earlier entry.
            putString(deviceId, PendingPalCommands.serialize(state))
            apply()
        }
        logger.d("PAL stored lane listener. ${countPendingManifests(context)} listeners pending.")
    }

    @Throws(Exception::class)
    fun retrievePalPendingCommands(
        driver: PoiDeviceDriver, context: Context, logger: Logger
    ): PalEngineState? {
        val deviceProperties = driver.underlyingDevice?.properties
        // Without an underlying device or serial number, null is returned and storage is left
        // untouched.
        val deviceId = deviceProperties?.serialNumber ?: return null

        // This call also removes the stored entry, so it is gone even if parsing below throws.
        val pendingLogic = retrievePalSerializableManifest(deviceId, context, logger) ?: return null

        val extractBundlePath = Uri.parse(pendingLogic.manifestUri)
        // The stored uuid is passed back in, so the rebuilt state keeps the id that serialize
        // wrote.
        val pendingEngineState =
            PalManifestParser.parseManifestZip(
                UUID.fromString(pendingLogic.uuid), driver, extractBundlePath, deviceProperties, context, logger
            )

        pendingEngineState.manifestId = pendingLogic.manifestId
        pendingEngineState.commandId = pendingLogic.commandId

        // Progress is rebuilt from the stored statuses; the stored message, errorMessage and
        // variant are not passed to PalManifestResult.
        pendingLogic.manifestStatusList.forEach { status ->
            val manifest =
                PalManifest(
                    status.manifestName, SemanticVersion.parse(status.manifestVersion),
                    extractBundlePath, status.manifestHash
                )
            pendingEngineState.manifestProgress.add(
                PalManifestResult(
                    manifest, status.manifestInstalled,
                    status.installationDetail ?: if (status.manifestInstalled) {
                        PalInstallationDetail.Installed
                    } else {
                        PalInstallationDetail.Failed
                    }
                )
            )
        }
        return pendingEngineState
    }

    /**
     * Reads the stored manifest for a device from preferences and removes it from storage.
     *
     * @param deviceId serial number of device we need
     * @param context context used to open the preferences
     * @param logger logger for progress messages
     */
    @Throws(Exception::class)
    internal fun retrievePalSerializableManifest(
        deviceId: String,
        context: Context,
        logger: Logger
    ) : PalSerializableManifest?
    {
        val preferences = context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE)
        // A missing key returns null without logging or editing.
        val palManifestXml = preferences.getString(deviceId, null) ?: return null

        // Removal comes before deserialize, so malformed XML is dropped rather than retried on the
        // next call.
        removePendingCommands(deviceId, context, logger)
        logger.d("PAL found lane listener. ${countPendingManifests(context)} listeners pending.")

        return deserialize(palManifestXml)
    }

    private fun removePendingCommands(deviceId: String, context: Context, logger: Logger) {
        logger.d("Removing data for $deviceId")
        editSharedPrefs(context) { remove(deviceId) }
    }

    private inline fun <T> withSharedPref(context: Context, action: SharedPreferences.() -> T): T {
        return context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE).run(action)
    }

    /**
     * Runs the edits on a fresh editor, then apply() saves them to disk in the background.
     */
    private inline fun editSharedPrefs(context: Context, action: SharedPreferences.Editor.() -> Unit) {
        val prefs = context.getSharedPreferences(APPLICATION_PAL_DATA, Context.MODE_PRIVATE)
        with (prefs.edit())
        {
            action()
            apply()
        }
    }

    internal fun serialize(palState: PalEngineState): String {
        // Maps id to uuid and palLocation to manifestUri; of each result's exception, only message
        // and errorMessage are kept, as strings.
        return xmlSerializer.serialize(
            PalSerializableManifest(
                palState.id.toString(), palState.palProfile.palLocation.toString(),
                palState.manifestId, palState.commandId,
                palState.manifestProgress.map { status ->
                    PalSerializableManifestStatus(
                        status.manifestName, status.manifestInstalled,
                        status.exception?.message, status.exception?.errorMessage, status.manifestHash,
                        status.manifestVariant, status.manifestVersion,
                        status.installationDetail
                    )
                }.toMutableList()
            )
        )
    }

    @Throws(Exception::class)
    internal fun deserialize(xml: String) : PalSerializableManifest? {
        // The cast throws if the serializer returns null or another type, so a bad read ends in an
        // exception and not in a null return.
        return xmlSerializer.deserialize(
            PalSerializableManifest::class.java, xml
        ) as PalSerializableManifest
    }

}
