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

class AmaUtil {
    companion object {

        /**
         * Returns all downloadable packages from the ama-media
         * directory within the given files directory
         */
        @JvmStatic
        fun getMediaPackages(filesDir: String): Array<File>? {
            // Null when the directory is missing; listFiles can also return null.
            val mediaPackagePath = "$filesDir/ama-media/"
            val mediaDirectory = File(mediaPackagePath)
            return if (mediaDirectory.exists()) {
                mediaDirectory.listFiles()
            } else
                null
        }

        @JvmStatic
        fun getPalPackages(filesDir: String): Array<File>? {
            val mediaPackagePath = "$filesDir/ama-pal/"
            val mediaDirectory = File(mediaPackagePath)
            return if (mediaDirectory.exists()) {
                mediaDirectory.listFiles()
            } else
                null
        }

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

        private fun serializePossibleConfigs(context: Context, middlewareFiles: MutableList<File>) {
            val rootPath = context.filesDir.path
            val filesDir = File(rootPath)
            searchForFiles(filesDir, middlewareFiles)
        }

        internal fun getPOSSIBLE_CONFIGS(): List<String> {
            return POSSIBLE_CONFIGS
        }

        /**
         * Recurses through every subdirectory and matches exact file names only, so equal names at
         * different depths are all collected; an unreadable directory counts as empty.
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
         * Writes into cacheDir, overwriting any earlier file of the same name, and queues it for
         * zipping.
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
         * File(parent, child) resolves this child under cacheDir despite the leading slash.
         */
        const val MIDDLEWARE_FILES = "/middleware.zip"

        fun List<File>.zipMiddlewareFiles(context: Context, logger: Logger): File {
            val zipFile = File(context.cacheDir, MIDDLEWARE_FILES)
            // A failed delete is only logged, because FileOutputStream below truncates the old
            // archive anyway.
            if (zipFile.exists()) {

                if (zipFile.delete() == false)
                    logger.d("Failed to delete ${zipFile.name}")
            }
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { output ->
                for (file in this) {
                    // Entries are keyed by bare file name, so a second file with a name already
                    // added, such as PalHistory.config from both the config search and
                    // PAL_DATABASE, makes putNextEntry throw and is skipped here; the other files
                    // are still zipped.
                    try {
                        BufferedInputStream(FileInputStream(file)).use { input ->
                            val entry = ZipEntry(file.name)
                            output.putNextEntry(entry)
                            // Streams in 1024-byte chunks, so whole files are never held in
                            // memory.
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

        @JvmStatic
        fun handleMiddlewareLogFlags(
            context: Context,
            fccKernel: FccKernel,
            middlewareLogFlags: Set<MiddlewareLogFlags>?,
            logger: Logger
        ): CommandExecutionData {
            val middlewareFiles = mutableListOf<File>()
            // A null flag set collects nothing and so yields FAILURE.
            middlewareLogFlags?.forEach { flag ->
                when (flag) {
                    MiddlewareLogFlags.APPLICATION_LOGS ->
                        LogUtil.zipLogFiles(context)?.let { middlewareFiles.add(it) }
                    MiddlewareLogFlags.APPLICATION_CONFIG_FILES ->
                        serializePossibleConfigs(context, middlewareFiles)
                    MiddlewareLogFlags.PAL_DATABASE ->
                        writeToFile(context, fccKernel.palHistory.fileContents(), "PalHistory.config", middlewareFiles)
                    MiddlewareLogFlags.ALL_LOG_FILES,
                    MiddlewareLogFlags.PAL_CONFIG_INFO,
                    MiddlewareLogFlags.SYSTEM_EVENT_LOGS ->
                        logger.i("${flag} not applicable")
                    MiddlewareLogFlags.DEFAULT ->
                        logger.i("Default behavior")
                }
            }
            // DEFAULT and the not-applicable flags add no files, so a request with only those
            // flags also fails.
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
