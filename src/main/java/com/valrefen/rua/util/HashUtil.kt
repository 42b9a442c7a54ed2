/*
 * Computes SHA-256 hashes as hex text. Strings and streams are read fully into memory and passed
 * to the byte-array form, while files are read in 8192-byte chunks. Any exception yields an empty
 * string.
 */
package com.valrefen.rua.util

import com.valrefen.poilib.util.Hex
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Uses UTF-8, the default charset of Kotlin's toByteArray.
 */
fun String.sha256(): String =
    toByteArray().sha256()

fun InputStream.sha256(): String =
    this.readBytes().sha256()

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
        val buffer = ByteArray(8192)
        val digest = MessageDigest.getInstance("SHA-256")
        this.inputStream().buffered().use { inputStream ->
            var bytesRead = inputStream.read(buffer)
            while (bytesRead > 0) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = inputStream.read(buffer)
            }
        }

        digest.toHex()
    } catch (e: Exception) {
        ""
    }
}

/**
 * digest() also resets the MessageDigest.
 */
fun MessageDigest.toHex(): String {
    return Hex.encode(digest())
}
