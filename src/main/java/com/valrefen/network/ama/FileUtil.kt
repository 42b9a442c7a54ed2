/*
 * Small file helpers that read a whole file as text, create a directory on demand, make sure a
 * file exists and replace a file's contents.
 */
package com.valrefen.network.ama

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

internal fun readContents(file: File) =
    FileInputStream(file).bufferedReader().use { it.readText() }

fun mkdirIfNotExists(file: File) =
    if (!file.exists()) {
        // A failed mkdir gives null; mkdir creates only the last path segment.
        if (file.mkdir()) {
            file
        } else {
            null
        }
    } else {
        file
    }

@Throws(IOException::class)
internal fun overwrite(file: File): File {
    file.createNewFile()
    return file
}

@Suppress("BlockingMethodInNonBlockingContext")
fun writeToFile(file: File, string: String) {
    try {
        // Passing false truncates the file, so earlier contents are replaced; an IOException is
        // printed, not rethrown.
        val writer = BufferedWriter(FileWriter(file, false))
        writer.use { it.write(string) }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
