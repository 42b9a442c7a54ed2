package com.lanlavia.jawskiosk.utils

import android.content.ContentResolver
import android.net.Uri
import com.lanlavia.jawskiosk.SettingsWriter
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

/**
 * Writes an exported settings file to a content [uri]. The stream is opened at construction, so a
 * Uri that cannot be written throws FileNotFoundException to the caller of retrieveSettings.
 */
class UriSettingsWriter(uri: Uri, contentResolver: ContentResolver) : SettingsWriter {
    private val output: OutputStream = contentResolver.openOutputStream(uri)
        ?: throw FileNotFoundException("Cannot open $uri")

    override fun start() {}

    override fun write(data: ByteArray): Boolean {
        return try {
            output.write(data)
            true
        } catch (e: IOException) {
            false
        }
    }

    override fun finish() {
        output.close()
    }
}
