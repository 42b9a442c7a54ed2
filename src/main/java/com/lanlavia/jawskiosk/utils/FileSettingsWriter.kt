package com.lanlavia.jawskiosk.utils

import com.lanlavia.jawskiosk.SettingsWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * Writes an exported settings file to [file]. The file is opened at construction, so a path that
 * cannot be written throws FileNotFoundException to the caller of retrieveSettings.
 */
class FileSettingsWriter(file: File) : SettingsWriter {
    private val output: OutputStream = FileOutputStream(file)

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
