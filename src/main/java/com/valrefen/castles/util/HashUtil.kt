/*
 * Computes SHA-256 digests as hex text from strings, streams, byte arrays and files, all through
 * MessageDigest and Hex.encode. Any exception is swallowed and yields an empty string.
 */
package com.valrefen.castles.util

import com.valrefen.poilib.util.Hex
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

fun String.sha256(): String {
    // Kotlin's toByteArray encodes as UTF-8.
    return toByteArray().sha256()
}

fun InputStream.sha256(): String {
    // Reads the whole stream into memory before hashing.
    return readBytes().sha256()
}

fun ByteArray.sha256(): String {
    return try {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(this)
        digest.toHex()
    } catch (e: Exception) {
        ""
    }
}

fun File.sha256(): String {
    return try {
        // Files are hashed in 8 KiB chunks instead of being loaded whole.
        val buffer = ByteArray(8 * 1024)
        val digest = MessageDigest.getInstance("SHA-256")
        val input = FileInputStream(this)
        val bis = BufferedInputStream(input)
        bis.use {
            var bytesRead = bis.read(buffer)
            // read returns -1 at end of file, which ends the loop; closing bis also closes the
            // underlying stream.
            while (bytesRead > 0) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = bis.read(buffer)
            }
        }
        digest.toHex()
    } catch (e: Exception) {
        ""
    }
}

private fun MessageDigest.toHex(): String {
    return Hex.encode(digest())
}
