/*
 * Formats, appends, collects and zips text log files kept in a logs subdirectory of a given files
 * directory. Writers call appendLog with a name from generateLogFileName, and
 * getDateFromLogFileName turns that name back into a date. getAllLogs and zipLogFiles read back
 * whatever getLogFiles lists. One shared lock keeps appends from interleaving with getAllLogs, and
 * each shared date formatter is guarded by synchronizing on itself.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.logger.LogLevel
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LogUtil {
    companion object {
        /**
         * Only appendLog and getAllLogs take this lock, so a full read never sees a half-written
         * append; getLogFiles and zipLogFiles run without it.
         */
        private val lock = Object()
        /**
         * SimpleDateFormat is not thread-safe, so every use of these shared instances synchronizes
         * on the instance.
         */
        private val logTimestampFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        private val logFileNameFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        /**
         * The result is timestamp, level name, a colon, then the message, with no newline added.
         */
        @JvmStatic
        fun getMessage(timeStamp: Date, level: LogLevel, message: String): String = "${synchronized(logTimestampFormatter) { logTimestampFormatter.format(timeStamp) }} ${level.name}: $message"

        @JvmStatic
        internal fun appendLog(directoryString: String, fileString: String, text: String) {
            // Creating the directory and file inside the lock stops two callers from racing to
            // create the same file before appending.
            synchronized(lock) {
                val directory = File(directoryString).mkdirIfNotExists()
                val logFile = File(directory, fileString).createNewFileIfNotExists()
                logFile.appendToFile(text)
            }
        }

        @JvmStatic
        fun getAllLogs(filesDir: String): String {
            synchronized(lock) {
                return with(StringBuilder()) {
                    // map is used only for its side effects: each file adds its name line, then
                    // its contents and a newline, in listFiles order. A missing directory yields
                    // an empty string.
                    getLogFiles(filesDir)?.map { file ->
                        this.append("${file.name}\n")
                        this.append("${file.readContents()}\n")
                    }
                    toString()
                }
            }
        }

        /** Returns the List of any Log File which could be found. */
        @JvmStatic
        @JvmOverloads
        fun getLogFiles(filesDir: String, logsDirName: String = "logs"): Array<File>? {
            // With the default name, a files path P resolves to P/logs/. Null comes back when that
            // path does not exist, and listFiles can also return null.
            val logDirPath = "$filesDir/$logsDirName/"

            return File(logDirPath).let { logDirectory ->
                if (logDirectory.exists()) {
                    logDirectory.listFiles()
                } else {
                    null
                }
            }
        }

        /** Adds all logs from the app's log directory to a single ZIP file */
        @JvmStatic
        fun zipLogFiles(context: Context): File? {
            val logFiles = getLogFiles(context.filesDir.path)?. toList()
            return logFiles?.let { files ->
                if (files.isNotEmpty()) {
                    // The leading slash in the child name still resolves inside cacheDir, so every
                    // call rewrites the same logs.zip.
                    zipFiles(files, logZipFile = File(context.cacheDir, "/logs.zip"))
                } else {
                    // An existing but empty log directory also gives null rather than an empty
                    // archive.
                    null
                }
            }
        }

        /** Writes the provided files into a single ZIP file, replacing any existing one */
        fun zipFiles(files: List<File>, logZipFile: File): File? {
            // The old archive is removed first; if removal fails, null is returned and that
            // archive is left in place.
            if (logZipFile.exists() && !logZipFile.delete()) {
                // Failed to delete existing zip file.
                return null
            }

            logZipFile.createNewFile()

            ZipOutputStream(BufferedOutputStream(FileOutputStream(logZipFile))).use { zipOutputStream ->
                files.forEach { file ->
                    if (file.length() <= 1) return@forEach // Don't try to read or zip empty files.

                    // The length check above skips files of zero or one byte, so they get no
                    // entry.
                    BufferedInputStream(FileInputStream(file)).use { fileInputStream ->
                        zipOutputStream.putNextEntry(ZipEntry(file.name))
                        // putNextEntry closes any previous entry, and use on the outer stream
                        // finishes the archive after the loop.
                        fileInputStream.copyTo(zipOutputStream, 1024)
                    }
                }
            }

            return logZipFile
        }

        @JvmStatic
        fun generateLogFileName(date: Date): String =
                "AFCC-LOG-${synchronized(logFileNameFormatter) { logFileNameFormatter.format(date) }}.log"

        @JvmStatic
        @Throws(ParseException::class)
        fun getDateFromLogFileName(fileString: String): Date {
            // Stripping the prefix and extension that generateLogFileName writes leaves only the
            // date text. The parsed Date has day fields only, so its time is midnight in the
            // default time zone.
            val dateString = fileString
                    .replace("AFCC-LOG-", "")
                    .replace(".log", "")

            return synchronized(logFileNameFormatter) { logFileNameFormatter.parse(dateString) }
        }
    }
}
