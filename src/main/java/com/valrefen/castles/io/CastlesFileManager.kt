/*
 * Stores and reads files in a "Castles" folder under the app's private files directory. Every
 * caller-given name goes through resolveInConfigDir, which rejects paths that land outside that
 * folder. configDir recreates the folder whenever it is read and missing. Writes copy a caller's
 * stream into the resolved file, and getFiles walks the folder and returns the contents of files
 * that pass shouldBeAdded. getConfigFile and saveConfigFile turn failures into null or false,
 * while saveFile and the folder access in getFiles let IOException reach the caller.
 */
package com.valrefen.castles.io

import android.content.Context
import com.valrefen.castles.config.CastlesConfigManager
import com.valrefen.castles.util.sha256
import com.valrefen.castles.util.toBytesString
import com.valrefen.logger.Logger
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.file.PoiDeviceFile
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

class CastlesFileManager(
    private val appContext: Context,
    private val logger: Logger
) : FileManager {
    /**
     * Checked on every read, so a deleted folder is recreated; mkdir makes only the last level and
     * relies on filesDir already existing.
     */
    override val configDir: File
        get() {
            val configDirFile = File(appContext.filesDir, CONFIG_DIR_NAME)
            if (!configDirFile.exists()) {
                if (!configDirFile.mkdir()) {
                    throw IOException("Could not create config directory: " + configDirFile.absolutePath)
                }
            }
            return configDirFile
        }

    fun getConfigFile(fileName: String): File? {
        return try {
            var file: File? = resolveInConfigDir(fileName)
            // Returns null both for a missing file and for a name that resolves outside the
            // folder.
            if (!file!!.exists()) {
                file = null
            }
            file
        } catch (ignore: IOException) {
            null
        }
    }

    fun saveConfigFile(filename: String, data: InputStream): Boolean {
        val file: File
        try {
            file = resolveInConfigDir(filename)
        } catch (e: IOException) {
            logger.e(e.message)
            return false
        }
        // Logged before writing, so this is the old file's size, or 0 when no file exists yet.
        logger.d("saveFile: $filename size: ${toBytesString(file.length())}")
        try {
            // Both streams are closed whether the copy succeeds or fails; any write error is
            // logged and reported as false.
            data.use { data ->
                FileOutputStream(file).use { data.copyTo(it) }
            }
            logger.d("saveFile: size: ${toBytesString(file.length())}")
            return true
        } catch (e: Exception) {
            logger.e("Failed to write file: $filename", e)
        }
        return false
    }

    override fun saveFile(fileWriteRequest: FileWriteRequest) {
        val filename = fileWriteRequest.filename
        val file = resolveInConfigDir(filename)
        logger.d("saveFile: $filename size: ${toBytesString(file.length())}")
        fileWriteRequest.inputStream.use { data ->
            FileOutputStream(file).use { data!!.copyTo(it) }
        }
        // Lists the app's files and every entry under the folder with its size, only for the debug
        // log.
        appContext.fileList().forEach { logger.d(it) }
        configDir.walk().forEach {
            logger.d("${it.absolutePath} ${toBytesString(it.length())}")
        }
        logger.d("saveFile: size: ${toBytesString(file.length())}")
    }

    override fun getFiles(poiDeviceFilesRequest: PoiDeviceFilesRequest): List<PoiDeviceFile> {
        // Patterns are case-insensitive and tested with find, so "cfg" matches "MyCfg.xml"; an
        // empty list accepts every file.
        val fileNameRegex = poiDeviceFilesRequest.files
            .map { Pattern.compile(it, Pattern.CASE_INSENSITIVE) }
        return configDir.walk()
            .mapNotNull {
                val absolutePath = it.absolutePath
                val size = toBytesString(it.length())
                if (!shouldBeAdded(it, fileNameRegex)) {
                    logger.d("Skipping file $absolutePath: $size")
                    return@mapNotNull null
                }
                try {
                    logger.d("Getting file $absolutePath: $size")
                    val bytes = it.readBytes()
                    // Uses only the file's name, not its subfolder path, so equal names in
                    // different subfolders give separate entries with the same name.
                    PoiDeviceFile(it.name, bytes.sha256(), bytes)
                } catch (e: Exception) {
                    // A file that cannot be read is logged and left out rather than failing the
                    // whole list.
                    logger.e("Error getting file $absolutePath: $size", e)
                    null
                }
            }
            .toList()
    }

    private fun shouldBeAdded(file: File, regex: List<Pattern>): Boolean {
        // walk also yields the config folder itself and any subfolders; they are skipped so only
        // plain files are read.
        if (file.isDirectory) {
            return false
        }
        // Files accepted by isCastlesConfigFile are added even when no pattern matches.
        if (!CastlesConfigManager.isCastlesConfigFile(file) && !hasMatchOrEmpty(regex, file.name)) {
            return false
        }
        return true
    }

    private fun resolveInConfigDir(filename: String): File {
        // Both paths are made canonical, so ".." parts and links are resolved before the check:
        // "../other" becomes filesDir/other and is rejected. The appended separator stops a
        // sibling such as "Castles2/a" from passing, and "." resolving to the folder itself is
        // rejected too.
        val dir = configDir.canonicalFile
        val file = File(dir, filename).canonicalFile
        if (!file.path.startsWith(dir.path + File.separator)) {
            throw IOException("File is outside config directory: $filename")
        }
        return file
    }

    private fun hasMatchOrEmpty(regexList: List<Pattern>, filename: String): Boolean {
        return regexList.isEmpty() || regexList.any { it.matcher(filename).find() }
    }

    companion object {
        const val CONFIG_DIR_NAME = "Castles"
    }
}
