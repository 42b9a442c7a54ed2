/*
 * Gathers diagnostic and device data for upload. handleMiddlewareLogFlags fills one shared mutable
 * file list through helper methods, one per requested flag, and then hands that list to
 * zipMiddlewareFiles. The archive is written to a fixed name in cacheDir, so each call replaces
 * the previous one. Extension functions on a possibly null PoiDeviceDriver build a device id and a
 * list of machine key-value pairs from its properties. PAL manifest results are grouped into one
 * event per package, and fixed wildcard and attribute lists are exposed as top-level values.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandTerminalStatus
import com.valrefen.network.ama.models.MiddlewareLogFlags
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import android.os.Build
import com.valrefen.fcc.pal.engine.PalManifestResult
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.KeyValue
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.properties.PoiDeviceProperties
import com.valrefen.poilib.usb.UsbPoiDeviceProperties
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.HashMap

class AmaUtil {
    companion object {

        /**
         * Returns all downloadable packages from the ama-media
         * directory within the given files directory
         */
        @JvmStatic
        fun getMediaPackages(filesDir: String): Array<File>? {
            // Null comes back when the directory is missing. listFiles can also return null if the
            // path is not a directory, and it returns an empty array for an empty directory.
            val mediaPackagePath = "$filesDir/ama-media/"
            val mediaDirectory = File(mediaPackagePath)
            return if (mediaDirectory.exists()) {
                mediaDirectory.listFiles()
            } else
                null
        }

        /**
         * Uses the same lookup as getMediaPackages but under ama-pal. The array holds every entry,
         * subdirectories included.
         */
        @JvmStatic
        fun getPalPackages(filesDir: String): Array<File>? {
            val mediaPackagePath = "$filesDir/ama-pal/"
            val mediaDirectory = File(mediaPackagePath)
            return if (mediaDirectory.exists()) {
                mediaDirectory.listFiles()
            } else
                null
        }

        /**
         * Names are matched exactly and case-sensitively against a file's base name, at any depth
         * below filesDir.
         */
        private val POSSIBLE_CONFIGS = listOf(
            "Receipt.config",
            "FccGeneral.config",
            "PalHistory.config",
            "Freeway.config",
            "Offline.config",
            "FccCustom.config",
            "BinMap.txt",
            "DccBinRange.txt"
        )

        /**
         * Walks the whole internal files tree from its root and appends every matching file to the
         * caller's list.
         */
        private fun collectPossibleConfigs(context: Context, middlewareFiles: MutableList<File>) {
            val rootPath = context.filesDir.path
            val filesDir = File(rootPath)
            searchForFiles(filesDir, middlewareFiles)
        }

        /**
         * Returns the same list instance, not a copy.
         */
        internal fun getPOSSIBLE_CONFIGS(): List<String> {
            return POSSIBLE_CONFIGS
        }

        /**
         * Walks the tree depth-first. A null listing from an unreadable directory counts as empty,
         * so the walk goes on. Files with the same name in different subdirectories are all added.
         */
        private fun searchForFiles(directory: File, middlewareFiles: MutableList<File>) {
            if (directory.exists() && directory.isDirectory) {
                for (file in directory.listFiles() ?: emptyArray()) {
                    if (file.isFile) {
                        if (POSSIBLE_CONFIGS.contains(file.name)) {
                            middlewareFiles.add(file)
                        }
                    } else if (file.isDirectory) {
                        searchForFiles(file, middlewareFiles)
                    }
                }
            }
        }

        /**
         * Encodes the string in the platform default charset and overwrites any cache file of that
         * name. Nothing is caught here, so write failures reach the caller.
         */
        private fun writeToFile(context: Context, data: String, filename: String, middlewareFiles: MutableList<File>) {
            File(context.cacheDir, filename).apply {
                FileOutputStream(this).use { stream ->
                    stream.write(data.toByteArray())
                }
                middlewareFiles.add(this)
            }
        }


        /**
         * The leading slash still resolves under cacheDir, because File(parent, child) joins child
         * onto parent.
         */
        const val MIDDLEWARE_FILES = "/middleware.zip"

        /**
         * Each file becomes one flat entry named after its base name, so folder structure is lost.
         * A file that fails to open or copy is logged and skipped. Failure to create the archive
         * itself propagates to the caller.
         */
        fun List<File>.zipMiddlewareFiles(context: Context, logger: Logger): File {
            val zipFile = File(context.cacheDir, MIDDLEWARE_FILES)
            if (zipFile.exists()) {

                // A failed delete is only logged, because FileOutputStream truncates the existing
                // file anyway.
                if (zipFile.delete() == false)
                    logger.d("Failed to delete ${zipFile.name}")
            }
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { output ->
                for (file in this) {
                    try {
                        BufferedInputStream(FileInputStream(file)).use { input ->
                            val entry = ZipEntry(file.name)
                            // When a second file has the same name, putNextEntry throws a
                            // duplicate-entry ZipException. The catch logs it, so only the first
                            // copy is archived.
                            output.putNextEntry(entry)
                            input.copyTo(output, 1024)
                            output.closeEntry()
                        }
                    } catch (e: Exception) {
                        logger.e("Error adding file to $MIDDLEWARE_FILES: ${file.name}", e)
                    }
                }
            }
            return zipFile
        }

        /**
         * Flags are handled in set order, each adding to middlewareFiles. A null or empty set
         * gives FAILURE. For example, {APPLICATION_CONFIG_FILES, PAL_DATABASE} collects matching
         * config files plus a freshly written PalHistory.config, which shares its entry name with
         * any on-disk PalHistory.config.
         */
        @JvmStatic
        fun handleMiddlewareLogFlags(
            context: Context,
            fccKernel: FccKernel,
            middlewareLogFlags: Set<MiddlewareLogFlags>?,
            logger: Logger
        ): CommandExecutionData {
            val middlewareFiles = mutableListOf<File>()
            middlewareLogFlags?.forEach { flag ->
                when (flag) {
                    MiddlewareLogFlags.APPLICATION_LOGS ->
                        LogUtil.zipLogFiles(context)?.let { middlewareFiles.add(it) }
                    MiddlewareLogFlags.APPLICATION_CONFIG_FILES ->
                        collectPossibleConfigs(context, middlewareFiles)
                    MiddlewareLogFlags.PAL_DATABASE ->
                        writeToFile(context, fccKernel.palHistory.fileContents(), "PalHistory.config", middlewareFiles)
                    // These flags only log and add no files, so a request holding nothing but them
                    // ends in FAILURE.
                    MiddlewareLogFlags.ALL_LOG_FILES,
                    MiddlewareLogFlags.PAL_CONFIG_INFO,
                    MiddlewareLogFlags.SYSTEM_EVENT_LOGS ->
                        logger.i("${flag} not applicable")
                    MiddlewareLogFlags.DEFAULT ->
                        logger.i("Default behavior")
                }
            }
            // Success needs only one collected file. The zip is returned even if some entries
            // failed to be added.
            if (middlewareFiles.isNotEmpty()) {
                return CommandExecutionData(
                    terminalStatus = CommandTerminalStatus.SUCCESS,
                    data = middlewareFiles.zipMiddlewareFiles(context, logger)
                )
            } else {
                logger.i("No logs available!")
                return CommandExecutionData(
                    terminalStatus = CommandTerminalStatus.FAILURE,
                    errorData = FileNotFoundException("No logs available!")
                )
            }

        }
    }
}

/**
 * Builds "firmwareTypeCode:serial", e.g. "drv-Reader5" and serial "X9" give "drv-Reader5:X9".
 * Returns null when the driver, underlying device or properties are missing, when driver, product
 * name or serial is null or empty, or when no firmware code can be derived.
 */
internal fun PoiDeviceDriver?.getAmaDeviceId(logger: Logger): String? {
    if (this == null) {
        return null
    }

    val underlyingDevice = this.underlyingDevice ?: return null
    val properties = underlyingDevice.properties

    return properties?.let {
        if (it.driver.isNullOrEmpty() || it.productName.isNullOrEmpty() || it.serialNumber.isNullOrEmpty()) {
            null
        } else {
            // Because let is inline, this return leaves the whole function, not just the lambda.
            val firmwareTypeCode = it.getFirmwareTypeCode(logger) ?: return null
            String.format("%s:%s", firmwareTypeCode, it.serialNumber)
        }
    }
}

/**
 * Keeps only characters for which Character.isLetterOrDigit is true, so non-ASCII letters survive.
 * For example, "Reader 3000-X" with server driver name "Drv" gives "drv-Reader3000X". Only the
 * driver part is lowercased.
 */
private fun PoiDeviceProperties.getFirmwareTypeCode(logger: Logger): String? {
    val productName = this.productName;
    //the firmware type code should just be the name of the driver and a
    //shortened name of the device with the non-alphanumeric characters removed

    val shortenedName =
        productName.toCharArray().filter { Character.isLetterOrDigit(it) }.joinToString(separator = "")

    if (shortenedName.isNotEmpty()) {
        val driverName = DriverMap.getDriverNameForServer(this.driver);
        return String.format("%s-%s", driverName.lowercase(), shortenedName)

    }

    // Reached only when the product name has no letters or digits at all, which includes an empty
    // name.
    logger.e("Failure to report to device management portal. This product name contains non alphanumeric characters. Current product name: ${this.productName}");

    return null;
}

/**
 * Returns null for a missing driver, device or properties. Null values are skipped, and keys
 * follow a fixed order: set fields, then additional configurations, then USB ids. Any exception is
 * logged and yields null rather than a partial list.
 */
internal fun PoiDeviceDriver?.getMachineData(logger: Logger): List<KeyValue>? {
    try {

        val underlyingDevice = this?.underlyingDevice ?: return null
        val properties = underlyingDevice.properties ?: return null

        val values = ArrayList<KeyValue>()
        //properties
        addNullSafe(values, "AppManufacturer", properties.manufacturerName)
        // AppName and AppProduct both carry productName.
        addNullSafe(values, "AppName", properties.productName)
        addNullSafe(values, "AppProduct", properties.productName)
        addNullSafe(values, "AppSerialNumber", properties.serialNumber)
        addNullSafe(values, "AppSerialNumber2", properties.serialNumber2)
        addNullSafe(values, "AppVersion", properties.driverVersion)
        addNullSafe(values, "DevicePath", properties.name)
        addNullSafe(values, "Driver", DriverMap.getDriverNameForServer(properties.driver))
        // If no code can be derived, getFirmwareTypeCode logs an error and this key is left out.
        addNullSafe(values, "FirmwareTypeCode", properties.getFirmwareTypeCode(logger))
        addNullSafe(values, "FirmwareVersion", properties.firmwareVersion)
        addNullSafe(values, "Transport", properties.connectionType.name)

        //additional configurations
        properties.additionalConfigurations?.forEach {
            // Additional entries keep their own names, so a repeated key is appended as a second
            // pair, not merged.
            addNullSafe(values, it.name, it.value)
        }

        // The smart cast exposes pid and vid, which exist only on USB properties.
        if (properties is UsbPoiDeviceProperties) {
            addNullSafe(values, "UsbPid", properties.pid)
            addNullSafe(values, "UsbVid", properties.vid)
        }

        return values
    } catch (e: Exception) {
        logger.e("Error", e)
    }

    return null
}

/**
 * Only null is skipped; empty strings are still added.
 */
private fun addNullSafe(values: ArrayList<KeyValue>, key: String, value: String?) {
    if (value != null) {
        values.add(KeyValue(key, value))
    }
}

internal const val AMA_PAL_PATH = "/ama-pal/"
internal const val AMA_MEDIA_PATH = "/ama-media/"
internal const val MIDDLEWARE_FILES = "/middleware.zip"
internal const val CONFIG_FILE = "/configs.zip"

/**
 * Java-facing entry that turns a null basePalResponse into an empty string before delegating.
 */
@JvmName("toAmaEventsOf")
internal fun toAmaEvents(results: List<PalManifestResult>, basePalResponse: String?) = results.toAmaEvents(basePalResponse ?: "")

/**
 * Groups results by PalPackage through HashMap key equality. The first result for a package seeds
 * its text with basePalResponse, and later results add only their own errors. Output order follows
 * HashMap iteration, not input order.
 */
internal fun List<PalManifestResult>.toAmaEvents(basePalResponse: String): List<PalAmaResult> {
    val errorHash = HashMap<PalPackage, PalErrorData>()

    this.forEach {
        val palPackage = it.toPalPackage()
        var errorFound = false

        if (errorHash.containsKey(palPackage)) {
            val existing = errorHash[palPackage]
            errorFound = true

            if (it.validateErrors != null) {
                // The !! holds because containsKey was true and only non-null PalErrorData values
                // are ever stored.
                existing!!.addValidationError(it.validateErrors)
            }

            // Only exceptions with a non-null message add text; the others contribute nothing.
            if (it.exception?.message != null) {
                existing!!.addResponseText(it.exception!!.message!!)
            }
        }

        if (!errorFound) {
            val errorData = PalErrorData()
            errorData.addResponseText(basePalResponse)
            if (it.validateErrors != null) {
                errorData.addValidationError(it.validateErrors)
            }

            if (it.exception?.message != null) {
                errorData.addResponseText(it.exception!!.message!!)
            }

            errorHash[palPackage] = errorData
        }
    }

    return errorHash.toList().map {
        val validationArray = it.second.validationErrors
        val text = it.second.responseText
        // Validation errors take precedence: a package with both validation errors and response
        // text is reported as PalValidationFailure.
        val eventtype = when {
            validationArray.isNotEmpty() -> EcosystemEvent.PalValidationFailure
            text.length > 0 -> EcosystemEvent.PalPackageFailure
            else -> EcosystemEvent.PalPackageSuccess
        }

        PalAmaResult(eventtype, it.first, text, validationArray)
    }
}

/**
 * Null package name, hash and variant become "", so a result with null and one with "" for these
 * give the same package key.
 */
internal fun PalManifestResult.toPalPackage(): PalPackage {
    val packageName = this.packageName ?: ""
    val hash = this.manifestHash ?: ""
    val name = this.manifestName
    val variant = this.manifestVariant ?: ""
    val version = this.manifestVersion

    return PalPackage(packageName, hash, name, variant, version)
}

@Throws(IOException::class)
@JvmName("zipDeviceFilesOf")
internal fun zipDeviceFiles(data: PoiDeviceFilesData, context: Context, logger: Logger) = data.zipDeviceFiles(context, logger)

/**
 * Writes configs.zip in cacheDir: first the device configuration as UTF-8 JSON in manifest.json,
 * if present, then each file with non-empty contents. Per-file exceptions are logged and skipped,
 * but a failure in the manifest step propagates.
 */
internal fun PoiDeviceFilesData.zipDeviceFiles(context: Context, logger: Logger): File {
    val zipFile = File(context.cacheDir, CONFIG_FILE)
    if (zipFile.exists() && !zipFile.delete()) {
        logger.d("Failed to delete ${zipFile.name}")
    }

    ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zipOut ->
        this.deviceConfiguration?.let {
            val manifestData = it.toJson().toByteArray(Charsets.UTF_8)
            BufferedInputStream(ByteArrayInputStream(manifestData)).use { input ->
                zipOut.putNextEntry(ZipEntry("/manifest.json"))
                input.copyTo(zipOut, 1024)
                zipOut.closeEntry()
            }
        }

        for (file in this.files) {
            try {
                val fileBytes = file.contents
                if (fileBytes != null && fileBytes.isNotEmpty()) {
                    BufferedInputStream(ByteArrayInputStream(fileBytes)).use { input ->
                        zipOut.putNextEntry(ZipEntry(file.filename))
                        input.copyTo(zipOut, 1024)
                        zipOut.closeEntry()
                    }
                }
            } catch (e: Exception) {
                logger.e("Error adding file to $CONFIG_FILE: ${file.filename}", e)
            }
        }
    }

    return zipFile
}

/**
 * Anchored, case-sensitive patterns for names ending in .xml or .ini.
 */
val CONFIG_WILDCARDS = listOf("^.*\\.xml$", "^.*\\.ini$")
/**
 * Negative lookaheads: each pattern matches any name not ending in one of its extensions. A file
 * is taken when any pattern matches, so each group's extensions share one pattern.
 */
val NON_CONFIG_WILDCARDS = listOf("^(?!.*[.](xml|ini)$).*$")
/**
 * Matching is case-sensitive, so "logo.PNG" matches no image pattern and escapes OTHER_WILDCARDS'
 * exclusions, which means it counts as other.
 */
val IMAGE_WILDCARDS = listOf("^.*\\.png$", "^.*\\.jpg$", "^.*\\.gif$")
val OTHER_WILDCARDS = listOf("^(?!.*[.](xml|ini|png|jpg|gif)$).*$")

/**
 * ApplicationVersion is a fixed literal. PALFolder reuses AMA_PAL_PATH.
 */
val AMA_APPLICATION_ATTR = listOf(
    KeyValue("ApplicationVersion", "1.53.0"), KeyValue("PALFolder", AMA_PAL_PATH)
)

/**
 * Read from android.os.Build once, when the file-level class initializes. MachineName and
 * NetBIOSName are the same string, and OSVersion and NETVersion both hold the SDK level.
 */
val AMA_MACHINE_ATTR = listOf(
    KeyValue("MachineName", "${Build.MANUFACTURER} ${Build.MODEL} ${Build.TIME}"),
    KeyValue("ManufactureDate", Build.TIME.toString()),
    KeyValue("ManufacturerName", "${Build.MANUFACTURER} ${Build.MODEL}"),
    KeyValue("NetBIOSName", "${Build.MANUFACTURER} ${Build.MODEL} ${Build.TIME}"),
    KeyValue("OSVersion", Build.VERSION.SDK_INT.toString()),
    KeyValue("NETVersion", Build.VERSION.SDK_INT.toString()),
)
