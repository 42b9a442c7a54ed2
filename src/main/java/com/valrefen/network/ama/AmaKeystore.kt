/*
 * Keeps AMA state (credentials, a URL, an alias and per-package event data) in text files,
 * choosing each file's location once at construction. URL, alias and event data go to a shared
 * Documents/ValreFen/AMA directory when storage permissions allow, so several apps can report as
 * the same device, and fall back to private app storage otherwise. Credentials always stay private
 * and take over any shared copy. Every file read and write is serialized on one lock object, and
 * externalFileReadWritePermissionsGranted re-runs the location choice after permissions change.
 */
package com.valrefen.network.ama

import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Base64
import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.Credentials
import com.valrefen.network.ama.models.StoredEventData
import java.io.File
import java.net.URL
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * logger is nullable and mutable, so every log call goes through ?. and a logger can be attached
 * after construction.
 */
class AmaKeystore(
    private val context: Context,
    private val privateAppStorageDirectory: String,
    var logger: Logger?
) {
    //region Private Vars
    private val lock = Object()
    /**
     * Kotlin initializes properties in declaration order and the setup functions synchronize on
     * lock, so lock must stay declared above these four fields.
     */
    private var credentialsFile: File = setupCredentialsFile()
    private var urlFile: File = setupUrlFile()
    private var aliasFile: File = setupAliasFile()
    private var eventDataFile: File = setupEventDataFile()
    //endregion

    //region Private Functions
    private fun getAmaDirectory(): File? {
        // Builds the chain Documents → ValreFen → AMA one level at a time and returns null as soon
        // as any level yields null.
        val externalDocumentsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS
        )
        val directories = mkdirIfNotExists(externalDocumentsDir) ?: return null
        val ddDirectories = mkdirIfNotExists(File(directories, "ValreFen")) ?: return null
        return mkdirIfNotExists(File(ddDirectories, "AMA"))
    }

    private fun addDisclaimerFileIfNeeded(amaDir: File) {
        val disclaimerFile = File(amaDir, "README.md")
        // Written only when absent, so an existing README is never rewritten on later setups.
        if (!disclaimerFile.exists()) {
            val disclaimerMessage = "Disclaimer: Do not modify the contents of this directory. The files are used to \n" +
                    "preserve the ValreFen AMA ecosystem allowing multiple applications to report as\n" +
                    "the same device."
            writeToFile(disclaimerFile, disclaimerMessage)
        }
    }

    private fun handleLegacyText(file: File, fileName: String, fileNameLogDisplay: String) {
        val legacyFile = File(privateAppStorageDirectory, fileName)
        synchronized(lock) {
            // If only the private legacy copy exists, it is copied to the shared file and removed.
            // If both exist, the shared file wins and the legacy copy is deleted unread. If
            // neither exists, nothing happens.
            if (!file.exists() && legacyFile.exists()) {
                // Migrate legacy file to new location
                logger?.i("Copying shared $fileNameLogDisplay from legacy file")
                writeToFile(file, readContents(legacyFile))
                legacyFile.delete()
            } else if (legacyFile.exists()) {
                legacyFile.delete()
            }
        }
    }

    private fun setupFileWithLegacy(fileName: String, fileNameLogDisplay: String): File {
        // From Android 11 (API 30) the shared Documents path needs all-files access, so without it
        // the file lives in private storage and the problem is only logged.
        val file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            logger?.e("AMA Shared $fileNameLogDisplay Missing permissions: " + "Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.")

            File(privateAppStorageDirectory, fileName)
        } else if(AmaApiUtils.missingPermissions(context).isNotEmpty()) {
            logger?.e("AMA Shared $fileNameLogDisplay Missing permissions: " + AmaApiUtils.missingPermissions(context).joinToString())

            File(privateAppStorageDirectory, fileName)
        } else {
            // The shared directory is used only when every permission check passes and the
            // directory chain could be created; each other branch returns the private path.
            val directory = getAmaDirectory()
            if (directory != null) {
                addDisclaimerFileIfNeeded(directory)
                val sharedFile = File(directory, fileName)
                // Only the shared location takes over a private legacy copy
                handleLegacyText(sharedFile, fileName, fileNameLogDisplay)
                sharedFile
            } else {
                logger?.e("AMA Shared $fileNameLogDisplay could not create storage.")

                File(privateAppStorageDirectory, fileName)
            }
        }

        return file
    }

    /**
     * Credentials are kept in private app storage only. A copy left in the shared directory is
     * taken over when no private one exists, and removed.
     */
    private fun setupCredentialsFile(): File {
        val file = File(privateAppStorageDirectory, "AMA_CREDENTIALS.txt")
        val sharedFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ValreFen/AMA/AMA_CREDENTIALS.txt")
        synchronized(lock) {
            // Direction is the reverse of handleLegacyText: the private file is the target, and a
            // readable shared copy is adopted only when no private copy exists yet.
            if (!file.exists() && sharedFile.canRead()) {
                writeToFile(file, readContents(sharedFile))
            }
            // The shared copy is deleted whether or not it was adopted.
            sharedFile.delete()
        }
        return file
    }

    /**
     * Makes the same three fallback decisions as setupFileWithLegacy for AMA_URL.txt, but writes
     * no README into the shared directory.
     */
    private fun setupUrlFile(): File {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            logger?.e("AMA Shared Credentials Missing permissions: " + "Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.")

            File(privateAppStorageDirectory, "AMA_URL.txt")
        } else if(AmaApiUtils.missingPermissions(context).isNotEmpty()) {
            logger?.e("AMA Shared Credentials Missing permissions: " + AmaApiUtils.missingPermissions(context).joinToString())

            File(privateAppStorageDirectory, "AMA_URL.txt")
        } else {
            val directory = getAmaDirectory()
            if (directory != null) {
                val sharedFile = File(directory, "AMA_URL.txt")
                handleLegacyText(sharedFile, "AMA_URL.txt", "URL")
                return sharedFile
            } else {
                logger?.e("AMA Shared Credentials could not create storage.")

                File(privateAppStorageDirectory, "AMA_URL.txt")
            }
        }
    }

    private fun setupAliasFile(): File {
        return setupFileWithLegacy("AMA_ALIAS.txt", "Alias")
    }

    private fun setupEventDataFile(): File {
        return setupFileWithLegacy("AMA_EVENT_DATA.txt", "Event_Data")
    }

    private fun loadEventData(): StoredEventData {
        return synchronized(lock) {
            if (eventDataFile.exists()) {
                // joinToString("") drops line breaks, so JSON split over several lines is parsed
                // as one string.
                val event_json = eventDataFile.bufferedReader().use { it.lineSequence().joinToString("") }
                StoredEventData.fromJson(event_json, logger)
            } else {
                StoredEventData.EMPTY
            }
        }
    }
    //endregion

    //region Public Functions
    fun externalFileReadWritePermissionsGranted() {
        // Re-running every setup lets a permission granted after construction move URL, alias and
        // event data to the shared directory and migrate their private copies; credentials stay
        // private either way.
        credentialsFile = setupCredentialsFile()
        urlFile = setupUrlFile()
        aliasFile = setupAliasFile()
        eventDataFile = setupEventDataFile()
    }

    fun getCredentials(): Credentials? = synchronized(lock) {
            if (credentialsFile.exists()) {
                val content = readContents(credentialsFile)
                try {
                    // storeCredentials writes JSON Base64-encoded once, so one decode normally
                    // yields JSON. If the result still looks like Base64, a second decode is
                    // applied before parsing.
                    val decodedBytes = Base64.decode(content, Base64.DEFAULT)
                    var decodedString = String(decodedBytes)
                    if (AmaApiUtils.possibleBase64(decodedString)) {
                        // The stored value may be Base64-encoded twice
                        val doubleDecodedBytes = Base64.decode(decodedString, Base64.DEFAULT)
                        decodedString = String(doubleDecodedBytes)
                    }
                    Credentials.parse(decodedString)
                } catch (e: Exception) {
                    logger?.e("Failed to parse credentials", e)
                    try {
                        // Falls back to treating the file content as plain, unencoded credentials.
                        Credentials.parse(content)
                    } catch (e: Exception) {
                        logger?.e("Failed to parse credentials", e)
                        // When neither form parses, the file is deleted and the credentials path
                        // is set up again, and the caller gets null.
                        val wasDeleted = credentialsFile.delete()
                        if (!wasDeleted) {
                            logger?.e("Failed to delete invalid credentials", e)
                        }
                        credentialsFile = setupCredentialsFile()
                        null
                    }
                }
            } else null
        }

    fun storeCredentials(credentials: Credentials) {
        synchronized(lock) {
            // Base64.DEFAULT wraps long output with line breaks; decoding with the same flag in
            // getCredentials accepts them.
            val encodedCredentials = Base64.encodeToString(credentials.toJsonString().toByteArray(), Base64.DEFAULT)
            writeToFile(overwrite(credentialsFile), encodedCredentials)
        }
    }

    fun getURL(): URL? {
        return synchronized(lock) {
            if (urlFile.exists())
                try {
                    // A malformed stored URL, or a failed read, yields null instead of an
                    // exception.
                    URL(readContents(urlFile))
                } catch (e: Exception) {
                    null
                } else null
        }
    }

    fun setURL(url: URL) {
        synchronized(lock) { writeToFile(overwrite(urlFile), url.toString()) }
    }

    fun getAlias(): String? {
        return synchronized(lock) {
            var alias: String? = null
            try {
                    // Any read failure, such as a missing file, leaves alias null, so callers
                    // never see an exception.
                    alias = readContents(aliasFile)
                } catch (e: Exception) {
                }

            alias
        }
    }

    fun setAlias(alias: String) {
        synchronized(lock) { writeToFile(overwrite(aliasFile), alias) }
    }

    fun clearCredentials(): Boolean { //region clearCredentials
        return synchronized(lock) {
            logger?.i("Clearing AMA credentials.")

            // URL, alias and event-data delete failures are only logged as warnings and do not
            // affect the returned value.
            if(urlFile.exists()) {
                val urlWasDeleted = urlFile.delete()
                if (!urlWasDeleted) {
                    logger?.w("Could not delete stored AMA URL.")
                }
            }
            if(aliasFile.exists()) {
                val aliasWasDeleted = aliasFile.delete()
                if (!aliasWasDeleted) {
                    logger?.w("Could not delete stored AMA ALIAS.")
                }
            }

            if(eventDataFile.exists()) {
                val event_data_deleted = eventDataFile.delete()
                if (!event_data_deleted) {
                    logger?.w("Could not delete stored Event Data (AMA App Versions & Registrations).")
                }
            }

            // The result reflects only the credentials file: true if it was already gone or was
            // deleted.
            return if (!credentialsFile.exists()) {
                true
            } else credentialsFile.delete()
        }
    } //endregion
    //endregion

    //region External Functions
    fun isAppVersionSame(suppliedVersion: String): Boolean { //region isAppVersionSame
        val storedVal = getStoredAppVersion()
        // A missing stored version makes storedVal null, and "1.0".equals(null) is false, so an
        // unknown version never counts as the same.
        return suppliedVersion.equals(storedVal)
    } //endregion

    fun setAppVersion(version: String, packageId: String = AmaApiUtils.getPackageName(context))
    {
        // The lock is held across load, update and write so concurrent updates cannot drop each
        // other's changes. loadEventData takes the same monitor again, which JVM monitors allow
        // because they are reentrant.
        synchronized(lock) {
            val data = loadEventData()
            val newData = data.updateVersion(packageId, AmaApiUtils.sanitizeVersion(version, logger))
            overwrite(eventDataFile)
                .writeText(Json.encodeToString(newData))
        }
    }
    fun setType8Sent(sent: Boolean, packageId: String = AmaApiUtils.getPackageName(context))
    {
        synchronized(lock) {
            val data = loadEventData()
            val newData = data.updateType8Sent(packageId, sent)
            overwrite(eventDataFile)
                .writeText(Json.encodeToString(newData))
        }
    }

    fun getStoredAppVersion(packageId: String = AmaApiUtils.getPackageName(context)): String? {
        val ama_event_data = loadEventData()
        return ama_event_data.getVersion(packageId)
    }

    /**
     * Only the current app's own package entry is consulted.
     */
    fun getEvent8Sent(): Boolean? {
        val ama_event_data = loadEventData()
        return ama_event_data.getType8Sent(AmaApiUtils.getPackageName(context))
    }
    //endregion
}
