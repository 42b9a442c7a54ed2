/*
 * Provides the helpers AmaApiImpl uses for requests and Android checks: Basic auth and
 * application-name headers, header logging, reading streams as UTF-8, and looking up and
 * sanitizing the app version. AMA_REQUIRED_PERMISSIONS is fixed once, when the object initializes,
 * from the running SDK level. missingPermissions checks exactly that set.
 */
package com.valrefen.network.ama

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64

import androidx.core.content.ContextCompat

import com.valrefen.logger.Logger
import com.valrefen.network.ama.models.Credentials

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8

object AmaApiUtils {
    private const val DEFAULT_VERSION = "0.0.0"
    private const val APPLICATION_HEADER = "X-Application-Name"

    /**
     * Below API 30 both read and write storage permissions are required, from API 30 to 32 only
     * read is required, and from API 33 none are.
     */
    val AMA_REQUIRED_PERMISSIONS = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    } else {
        emptyArray<String>()
    }

    internal fun setBasicAuthHeader(connection: HttpURLConnection, credentials: Credentials) {
        // The value is the UTF-8 Base64 of registrationId, a colon, passwordKey and a trailing
        // colon, encoded without line wrapping.
        connection.setRequestProperty(
            "Authorization",
            "Basic ${"${credentials.registrationId}:${credentials.passwordKey}:".toBase64()}"
        )
    }

    internal fun setApplicationName(connection: HttpURLConnection, name: String) {
        connection.setRequestProperty(
            APPLICATION_HEADER, name
        )
    }

    internal fun logHeaders(connection: HttpURLConnection, logger: Logger, debugLogging: Boolean) {
        for (entry in connection.requestProperties) {
            // Authorization is skipped unless debugLogging is set. requestProperties throws once
            // the connection is open, so callers log the headers before sending.
            if (!debugLogging && entry.key != null && entry.key == "Authorization") continue
            logger.d("${entry.key}:${entry.value}")
        }
    }

    /**
     * Also true for an empty string, because the pattern allows zero characters.
     */
    internal fun possibleBase64(value: String) = value.matches("[A-Za-z0-9+/=\r\n]*".toRegex())

    internal fun InputStream.readToString(charset: Charset): String {
        // Reads the whole stream into memory and does not close it.
        return String(BufferedInputStream(this).readBytes(), charset)
    }

    internal fun readToUTF8String(inputStream: InputStream): String {
        return inputStream.readToString(UTF_8)
    }

    fun missingPermissions(context: Context): Set<String> {
        // Maps each permission to its check result and keeps the names that were not granted; from
        // API 33 the set is always empty.
        return AMA_REQUIRED_PERMISSIONS.associateWith {
            ContextCompat.checkSelfPermission(
                context,
                it
            )
        }.filter { (_, result) -> result != PackageManager.PERMISSION_GRANTED }.keys
    }

    /**
     * Null below API 30, where this settings action is not available.
     */
    fun getManageAllFilesPermissionIntent(context: Context): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
        } else null

    private fun String.toBase64(): String =
        Base64.encodeToString(this.toByteArray(UTF_8), Base64.NO_WRAP)

    internal fun getPackageName(context: Context): String =
        context.packageName

    @Throws(PackageManager.NameNotFoundException::class)
    internal fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    private val STRICT_REGEX = "(\\d+\\.)?(\\d+\\.)?(\\d+\\.)?(\\d+)".toRegex()
    internal fun sanitizeVersion(version: String, logger: Logger?): String {
        val sanitizedVersion = STRICT_REGEX.find(version)?.value?.takeIf { it.isNotEmpty() } ?: DEFAULT_VERSION
        logger?.d("Sanitizing version: $version to be numeric of format 1.0.0.0. Sanitized version: $sanitizedVersion")
        return sanitizedVersion
    }
}
