/*
 * Helpers for assembling request bodies from pieces. Text written through a UTF-8 PrintWriter
 * lands in a ByteArrayOutputStream. Its bytes are then appended as one more stream to an
 * AppendableSequenceInputStream, which reads the pieces back in order and keeps their declared
 * total length.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.URLEncoder

/**
 * Form encoding in UTF-8: a space becomes '+', so "a b&c" gives "a+b%26c".
 */
fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

/**
 * Reads the appended streams one after the other; length is the sum of the lengths given with them.
 */
class AppendableSequenceInputStream : InputStream() {
    private val streams = ArrayDeque<InputStream>()

    var length: Long = 0
        private set

    fun append(inputStream: InputStream, length: Long) {
        streams.addLast(inputStream)
        this.length += length
    }

    // The head stream is read until it returns -1, then it is removed and closed. -1 is returned
    // only once every appended stream is drained: appending "ab" then "c" reads a, b, c, then -1.
    override fun read(): Int {
        while (streams.isNotEmpty()) {
            val byte = streams.first().read()
            if (byte != -1) return byte
            streams.removeFirst().close()
        }
        return -1
    }

    // Closes the streams not yet drained and empties the queue, so a later read returns -1.
    override fun close() {
        streams.forEach { it.close() }
        streams.clear()
    }
}

/** Gives the block a fresh byte buffer and a UTF-8 writer onto it. */
internal fun <R> useOutputStreamWithPrintWriter(block: (Pair<ByteArrayOutputStream, PrintWriter>) -> R): R {
    val outputStream = ByteArrayOutputStream()
    return PrintWriter(OutputStreamWriter(outputStream, Charsets.UTF_8)).use { writer -> block(outputStream to writer) }
}

/** Appends what was written to [outputStream] to the end of [inputStream]. */
internal fun readAndAppendOutputStream(inputStream: AppendableSequenceInputStream, outputStream: ByteArrayOutputStream) {
    // Takes only the bytes already flushed to the buffer; text still held in the PrintWriter is
    // left out, so flush the writer before calling this.
    outputStream.toByteArray().let { inputStream.append(ByteArrayInputStream(it), it.size.toLong()) }
}

class RelatedPart private constructor(val content: String, val contentType: ContentType) {
    @RequestDsl
    class Builder {
        var content: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8

        fun build() = RelatedPart(requireNotNull(content), contentType)
    }
}

internal fun formDataFieldPart(block: FormDataFieldPart.Builder.() -> Unit) = FormDataFieldPart.Builder().apply(block).build()

internal fun formDataFilePart(block: FormDataFilePart.Builder.() -> Unit) = FormDataFilePart.Builder().apply(block).build()

internal fun relatedPart(block: RelatedPart.Builder.() -> Unit) = RelatedPart.Builder().apply(block).build()

internal fun relatedFilePart(block: RelatedFilePart.Builder.() -> Unit) = RelatedFilePart.Builder().apply(block).build()
