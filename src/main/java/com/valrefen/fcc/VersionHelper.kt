/*
 * Builds the client-library metadata attached to outgoing transaction and card-storage requests.
 * The constructor joins four fixed version/name pairs and the device driver's version and name
 * into semicolon-separated strings, each capped at 50 characters, once per instance. Both
 * updateRequest overloads copy those strings into the request's ClientMetaData. They fill in the
 * application name and version only when the caller left them empty, and add a model-and-SDK
 * environment string of at most 50 characters.
 */
package com.valrefen.fcc

import android.os.Build
import com.valrefen.logger.Logger
import com.valrefen.network.cardstor.CardStorRequest
import com.valrefen.network.freeway.TransactionRequest
import com.valrefen.network.freeway.models.ClientMetaData
import com.valrefen.poilib.PoiDevice

class VersionHelper(device: PoiDevice, private val logger: Logger) {
    companion object {
        @JvmStatic
        internal val FCC = "1.53.0" to "AFCC"
        @JvmStatic
        private val POI = "1.46.0" to "POI"
        @JvmStatic
        val FREEWAY = "2.42.0" to "FRY"
        @JvmStatic
        private val SAF = "1.31.0" to "SAF"
    }

    class ClientLibraryInfo(val name: String, val version: String)

    val libraryInfo: ClientLibraryInfo

    init {
        val properties = device.properties
        val parts = listOf(
            FCC,
            POI,
            FREEWAY,
            SAF,
            properties.driverVersion to properties.driver
        )


        // Both strings are joined in list order, so the Nth name lines up with the Nth version.
        // The four fixed versions take 27 characters and the fixed names 16, and the driver fields
        // use what remains of the 50-character limit.
        val libraryVersion = parts.joinToString(";") { it.first }
        val libraryName = parts.joinToString(";") { it.second }
        logger.i("LibInfo: " + parts.joinToString(";") { it.second + ":" + it.first })

        if (libraryName.length > 50 || libraryVersion.length > 50) {
            logger.w("Library version/name information is too long to send properly to FreeWay!")
        }

        // take(50) keeps the front, so overlong input loses the end of the driver fields first.
        libraryInfo = ClientLibraryInfo(libraryName.take(50), libraryVersion.take(50))
    }

    fun updateRequest(req: TransactionRequest, deviceId: String?) {
        if (req.clientMetaData == null) {
            req.clientMetaData = ClientMetaData()
        }
        req.clientMetaData.library = libraryInfo.name
        req.clientMetaData.libraryVersion = libraryInfo.version
        // Caller-supplied application name and version are kept; only null or empty ones fall back
        // to the FCC pair.
        if (req.clientMetaData.applicationName.isNullOrEmpty()) {
            req.clientMetaData.applicationName = FCC.second
        }
        if (req.clientMetaData.applicationVersion.isNullOrEmpty()) {
            req.clientMetaData.applicationVersion = FCC.first
        }
        req.clientMetaData.environment = truncateEnvironmentData()
        req.clientMetaData.poiDeviceIdentifier = deviceId
    }

    fun updateRequest(req: CardStorRequest, deviceId: String?) {
        if (req.clientMetaData == null) {
            req.clientMetaData = ClientMetaData()
        }
        req.clientMetaData.library = libraryInfo.name
        req.clientMetaData.libraryVersion = libraryInfo.version
        if (req.clientMetaData.applicationName.isNullOrEmpty()) {
            req.clientMetaData.applicationName = FCC.second
        }
        if (req.clientMetaData.applicationVersion.isNullOrEmpty()) {
            req.clientMetaData.applicationVersion = FCC.first
        }
        req.clientMetaData.environment = truncateEnvironmentData()
        req.clientMetaData.poiDeviceIdentifier = deviceId
    }

    fun truncateEnvironmentData(model: String = Build.MODEL): String {
        val androidStr = "Android: " + Build.VERSION.SDK_INT.toString()
        // This leaves room for one space, so the result is at most 49 + 1 = 50 characters. With
        // SDK 33, "Android: 33" is 11 long and maxLength is 38, so a 45-character model is cut to
        // 38.
        val maxLength = 49 - ((androidStr).length)
        if (model.length > maxLength) {
            val modelShort = model.substring(0, maxLength)
            logger.i("\"$model is too long, shortening to $modelShort")
            return "$modelShort $androidStr"
        }
        return "$model $androidStr"
    }
}
