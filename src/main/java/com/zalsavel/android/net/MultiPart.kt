/*
 * Builds a multipart body as one input stream. Each part method writes a boundary line, headers
 * and text through a print writer and passes that output stream, with inputStream, to
 * readAndAppendOutputStream; file parts add File.inputStream together with its length. Parts
 * therefore land in the order they are called. build adds the closing delimiter and returns the
 * stream, its length and a media type that carries the same boundary.
 */
package com.zalsavel.android.net

import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Only Builder.build reaches this private constructor, and it passes the boundary it wrote between
 * the parts, so mediaType matches the body.
 */
class MultiPart private constructor(
    val inputStream: InputStream,
    val contentLength: Long,
    type: MultiPartType,
    boundary: String
) {
    /**
     * For FORM_DATA and boundary ===abc=== this gives multipart/form-data; boundary="===abc===".
     * The quotes are needed because = may not appear in an unquoted MIME parameter value.
     */
    val mediaType = "multipart/${type.value}; boundary=\"$boundary\""

    @RequestDsl
    sealed class Builder private constructor(private val type: MultiPartType) {
        /**
         * Hyphens are removed from a random UUID and the result is wrapped in ===, so
         * 123e4567-e89b-… becomes ===123e4567e89b…===. A fresh value per builder is unlikely to
         * appear inside part content.
         */
        protected val boundary = UUID.randomUUID().toString()
            .replace("-", "").let { "===$it===" }
        /**
         * Shared sink for every part; build hands this same instance to MultiPart.
         */
        internal val inputStream = AppendableSequenceInputStream()

        fun build() = with(inputStream) {
            // length counts what has been appended so far. With no parts it is 0, so no closing
            // delimiter is written.
            if (length > 0) {
                // Closing delimiter, only written when at least one part was added
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary--").flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }
            }
            // length is read after the closing delimiter is appended, so contentLength includes
            // it.
            MultiPart(inputStream, length, type, boundary)
        }

        class FormData : Builder(MultiPartType.FORM_DATA) {
            /**
             * Writes --boundary, Content-Disposition with the field name, Content-Type, a blank
             * line, the value and a CRLF; multipart framing requires CRLF line ends. The writer is
             * flushed first so its buffered text reaches outputStream before being appended.
             */
            fun field(name: String, value: String, contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8): FormData {
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("""Content-Disposition: form-data; name="$name"""")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("\r\n")
                        .append(value)
                        .append("\r\n")
                        .flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }

                return this
            }

            fun field(block: FormDataFieldPart.Builder.() -> Unit): FormData {
                // Builds the part from block via formDataFieldPart and forwards its name, value
                // and contentType to the overload above.
                return formDataFieldPart(block).let {
                    field(name = it.name, value = it.value, contentType = it.contentType)
                }
            }

            /**
             * When fileName is null it falls back to file.name. Binary transfer encoding is
             * declared because the file's bytes are appended as stored.
             */
            fun file(name: String, file: File, fileName: String? = null, contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM): FormData {
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("""Content-Disposition: form-data; name="$name"; filename="${fileName ?: file.name}"""")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("Content-Transfer-Encoding: binary")
                        .append("\r\n")
                        .append("\r\n")
                        .flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }

                // The file's bytes go between its headers and the trailing CRLF. file.length() is
                // added to length here, and build reports that total as contentLength.
                inputStream.append(file.inputStream(), file.length())

                // This CRLF ends the file content and separates it from the next delimiter or the
                // closing one.
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("\r\n")
                        .flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }

                return this
            }

            fun file(block: FormDataFilePart.Builder.() -> Unit): FormData {
                return formDataFilePart(block).let {
                    file(name = it.name, file = it.file, fileName = it.fileName, contentType = it.contentType)
                }
            }
        }

        class Related : Builder(MultiPartType.RELATED) {
            /**
             * Related parts carry only a Content-Type header, with no Content-Disposition or name.
             */
            fun part(content: String, contentType: ContentType): Related {
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("\r\n")
                        .append(content)
                        .append("\r\n")
                        .flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }

                return this
            }

            fun part(block: RelatedPart.Builder.() -> Unit): Related {
                return relatedPart(block).let {
                    part(content = it.content, contentType = it.contentType)
                }
            }

            /**
             * Same sequence as FormData.file but without Content-Disposition, so no file name is
             * sent.
             */
            fun file(file: File, contentType: ContentType): Related {
                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("--$boundary")
                        .append("\r\n")
                        .append("Content-Type: ${contentType.displayName}")
                        .append("\r\n")
                        .append("Content-Transfer-Encoding: binary")
                        .append("\r\n")
                        .append("\r\n")
                        .flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }

                inputStream.append(file.inputStream(), file.length())

                useOutputStreamWithPrintWriter { (outputStream, writer) ->
                    writer.append("\r\n")
                        .flush()
                    readAndAppendOutputStream(inputStream, outputStream)
                }

                return this
            }

            fun file(block: RelatedFilePart.Builder.() -> Unit): Related {
                // Builds the part via relatedFilePart(block) and forwards its file and
                // contentType.
                return relatedFilePart(block).let {
                    file(file = it.file, contentType = it.contentType)
                }
            }
        }
    }
}
