/*
 * Keeps one config file per FccConfigType under the app's files directory, with a temp (.bak) file
 * and a marker file so that an interrupted replacement can be recovered. A writer gets the temp
 * file from getTempWriteFile, fills it, then calls swapConfig to move it over the normal file; a
 * marker is written only when no normal file exists yet. Readers use the files' presence to
 * recover: a normal file wins and any temp is dropped, a lone temp without a marker is promoted,
 * and a lone temp with a marker is deleted as an unfinished first write. Every public method locks
 * on the type object.
 */
package com.valrefen.fcc.config

import android.content.Context
import com.valrefen.logger.Logger
import java.io.File

internal class AtomicConfigFileManager(internal val context: Context, localPath: String = "") {
    private var localPath: String = localPath

    /**
     * A blank path puts files directly in filesDir. Otherwise a trailing separator is ensured so
     * the path can prefix each type's file name, and the directory is created.
     */
    init {
        if (this.localPath.isBlank()) {
            this.localPath = ""
        } else {
            if (!this.localPath.endsWith(File.separator)) {
                this.localPath += File.separator
            }

            val configFilePath = File(context.filesDir, this.localPath)
            if (!configFilePath.exists()) {
                configFilePath.mkdirs()
            }
        }
    }

    private fun FccConfigType.getTempFilePath(): String {
        return File("$localPath$path.bak").path
    }

    internal fun FccConfigType.getTempFile(): File {
        return File(context.filesDir, getTempFilePath())
    }

    internal fun FccConfigType.getMarkerFile(): File {
        return File(context.filesDir, "$localPath$path.marker")
    }

    internal fun FccConfigType.getFile(): File {
        return File(context.filesDir, "$localPath$path")
    }

    /**
     * The check compares against the relative temp path, so any file whose path ends in
     * "<localPath><path>.bak" passes.
     */
    internal fun File.matchesTempFilePath(type: FccConfigType): Boolean {
        return path.endsWith(type.getTempFilePath())
    }

    fun getTempWriteFile(type: FccConfigType): File {
        synchronized(type) {
            val normalFile = type.getFile()
            if (!normalFile.exists()) {
                // If no config is present, create the marker file, indicating an in-progress configuration
                // update
                type.getMarkerFile().writeBytes(dummyBytes)
            }
            // The temp file itself isn't created here; the caller writes it and must pass it to
            // swapConfig to finish.
            return type.getTempFile()
        }
    }

    fun swapConfig(type: FccConfigType, newFile: File) {
        synchronized(type) {
            if (!newFile.matchesTempFilePath(type)) {
                throw IllegalArgumentException("File path does not match backupFilepath!")
            }
            val normalFile = type.getFile()
            // The old file is deleted before the rename. Until the rename completes only the temp
            // file exists, and without a marker later reads promote it instead of discarding it.
            if (normalFile.exists()) {
                normalFile.delete()
            }
            newFile.renameTo(normalFile)
            deleteMarkerFileIfExists(type)
        }
    }

    fun getBytes(type: FccConfigType): ByteArray? {
        synchronized(type) {
            val normalFile = type.getFile()
            val tempFile = type.getTempFile()
            val didDeleteMarkerFile = deleteMarkerFileIfExists(type) // Handle possible interrupted updates
            if (normalFile.exists()) {
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                return normalFile.readBytes()
            } else if (tempFile.exists()) {
                if (!didDeleteMarkerFile) { // This is not an update-in-progress scenario
                    val result = tempFile.readBytes()
                    tempFile.renameTo(normalFile) // Set back as normal config
                    return result
                } else { // Detected an update-in-progress scenario
                    tempFile.delete() // Remove half-baked temp file
                }
            }
            // No config of this type found, and nothing to recover
            return null
        }
    }

    /**
     * Uses the same recovery as getBytes, but hands the file to op instead of reading it. Returns
     * false when no usable file exists or op throws.
     */
    fun operateOnFile(type: FccConfigType, op: FileOp, logger: Logger): Boolean {
        synchronized(type) {
            var normalFile = type.getFile()
            val tempFile = type.getTempFile()
            val markerPresent = deleteMarkerFileIfExists(type) // Handle possible interrupted updates
            if (normalFile.exists()) {
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                return executeFileOp(normalFile, op, logger)
            } else if (tempFile.exists()) {
                if (!markerPresent) { // This is not an update-in-progress scenario
                    tempFile.renameTo(normalFile) // Set back as normal config
                    normalFile = type.getFile() // Re-fetch the file after renaming tempFile -> normalFile
                    return executeFileOp(normalFile, op, logger)
                } else { // Detected an update-in-progress scenario
                    tempFile.delete() // Remove half-baked temp file
                }
            }
            // No config of this type found, and nothing to recover
            return false
        }
    }

    private fun executeFileOp(file: File, op: FileOp, logger: Logger): Boolean {
        return try {
            // The file is read-only only while op runs. A failure to set either flag is logged but
            // doesn't stop op or change the result, and finally always restores write permission.
            if (!file.setReadOnly()) {
                logger.e("Unable to mark file as read-only, path=${file.path}")
            }
            op.execute(file)
            true
        } catch (e: Exception) {
            false
        } finally {
            if (!file.setWritable(true)) {
                logger.e("Unable to mark file as write-only, path=${file.path}")
            }
        }
    }

    fun exists(type: FccConfigType): Boolean {
        synchronized(type) {
            var present = type.getFile().exists()
            if (!present) {
                val otherFile = type.getTempFile()
                val markerFile = type.getMarkerFile()
                // A temp file counts only when there is no marker, matching what getBytes would
                // recover; this check deletes nothing.
                present = otherFile.exists() && !markerFile.exists()
            }
            return present
        }
    }

    private fun deleteMarkerFileIfExists(type: FccConfigType): Boolean {
        val markerFile = type.getMarkerFile()
        if (markerFile.exists()) {
            markerFile.delete()
            return true
        }

        return false
    }

    companion object {
        /**
         * Only the marker's existence matters, not its content.
         */
        private val dummyBytes = byteArrayOf(1)
    }
}
