/*
 * Moves files to and from blob storage over HttpURLConnection, with the SAS URL carrying
 * authorisation. An upload checks the file size, sets headers, streams the file and requires 201.
 * A download sends a GET and requires 200. downloadHttpOk then takes a name from getFileName,
 * confines the target to the chosen directory and streams the body while logging progress. Every
 * call logs through the replaceable logger, and debugLogging decides whether URLs are logged raw
 * or passed through sanitize.
 */
package com.valrefen.network.azure

import com.valrefen.logger.Logger
import com.valrefen.network.azure.exceptions.DownloadFailureException
import com.valrefen.network.azure.exceptions.UploadFailureException
import com.valrefen.network.azure.interfaces.AzureApi
import com.valrefen.network.utils.runWithDisconnect
import com.valrefen.network.utils.sanitize
import com.valrefen.network.utils.urlConnection
import com.valrefen.network.utils.withBuffer

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * The current time in the RFC 1123 form of the x-ms-date header.
 */
private fun getUTCDate(): String =
    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())

/**
 * Provides an implementation of [AzureApi] for interactions with
 * Azure blob storage using SAS URLs for authentication
 *
 * @constructor Create blob client impl
 */
@Suppress("SpellCheckingInspection")
class AzureApiImpl(
    private var logger: Logger,
    private val debugLogging: Boolean
) : AzureApi {

    /**
     * Sets logger to be used by the blob client.
     *
     * @param logger Logger instance inheriting from [Logger].
     */
    override fun setLogger(logger: Logger) {
        this.logger = logger
    }

    @Throws(UploadFailureException::class, IOException::class)
    override fun uploadToBlobWithSASUrl(url: URL, file: File) {
        val contentLength: Long = file.length()

        // Files over 4294967296 bytes fail before any connection is opened.
        if (contentLength > 4294967296L) {
            val exceptionMessage =
                "File size $contentLength exceeds 4294967296"
            logger.e(exceptionMessage)
            throw UploadFailureException(exceptionMessage)
        }

        urlConnection(url).runWithDisconnect {
            if (debugLogging) {
                logger.d("PUT ${this.url}\nFile: ${file.name}; Size: $contentLength")
            } else {
                logger.d("PUT ${this.url.sanitize()}\nFile: ${file.name}; Size: $contentLength")
            }

            // All headers must be set before outputStream or responseCode is used, because
            // HttpURLConnection connects at that point and rejects later header changes.
            setRequestProperty("Content-Length", contentLength.toString())
            setRequestProperty("x-ms-version", "2019-12-12")
            setRequestProperty("x-ms-date", getUTCDate())
            setRequestProperty("x-ms-blob-type", "BlockBlob")
            setRequestProperty("x-ms-write", "update")
            // In fixed-length mode the body is streamed without being held in memory. A mismatch
            // between the bytes written and contentLength makes the request fail.
            setFixedLengthStreamingMode(contentLength)
            requestMethod = "PUT"

            doOutput = true
            BufferedOutputStream(outputStream).use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Each count from withBuffer is written as that many leading bytes of buffer. The
                // use block closes the stream before the response is read.
                for (bytesRead in file.withBuffer(buffer)) {
                    out.write(buffer, 0, bytesRead)
                }
            }

            logger.d(responseCode.toString())

            // Any code other than 201 Created becomes an UploadFailureException that carries the
            // error body decoded as UTF-8.
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                val errorIs = BufferedInputStream(errorStream)
                val error = String(errorIs.readBytes(), StandardCharsets.UTF_8)
                throw UploadFailureException("Failed to upload to blob! Error code: $responseCode.\n$error")
            }
        }
    }

    @Throws(DownloadFailureException::class, IOException::class)
    override fun downloadFromBlobWithSASUrl(
        url: URL,
        downloadDirectoryPath: String,
        fileExtension: String?,
        useResponseFileName : Boolean
    ): String {
        return urlConnection(url).runWithDisconnect {
            if (debugLogging) {
                logger.d("GET ${this.url}")
            } else {
                logger.d("GET ${this.url.sanitize()}")
            }

            setRequestProperty("x-ms-version", "2019-12-12")
            setRequestProperty("x-ms-date", getUTCDate())
            requestMethod = "GET"

            // Reading responseCode sends the GET. Only 200 leads to a file being written.
            logger.d(responseCode.toString())

            when (responseCode) {
                HttpURLConnection.HTTP_OK -> downloadHttpOk(this, useResponseFileName, downloadDirectoryPath, fileExtension)
                else -> throw DownloadFailureException("No file to download. Server replied HTTP code: $responseCode")
            }
        }
    }

    @Throws(DownloadFailureException::class, IOException::class)
    private fun downloadHttpOk(
        connection: HttpURLConnection,
        useResponseFileName: Boolean,
        downloadDirectoryPath: String,
        fileExtension: String?
    ): String {
        // fileSize is -1 when Content-Length is missing or not numeric, and it is used only for
        // progress.
        val fileSize = getLongContentLength(connection)
        val fileName: String = getFileName(connection, useResponseFileName)
        // prefix the extension with a dot unless it already contains one
        val extension = fileExtension?.let { ext -> if (!ext.contains('.')) ".$ext" else ext } ?: ""
        // For directory /d, name a and extension pdf, filePath is /d/a.pdf.
        val filePath = "$downloadDirectoryPath${File.separator}$fileName$extension"
        // Canonical paths resolve .. segments and symlinks. A name such as ../x lands outside the
        // directory and is rejected, as is a name that resolves to the directory itself.
        val baseDirectory = File("$downloadDirectoryPath${File.separator}").canonicalFile
        val targetFile = File(filePath).canonicalFile
        if (targetFile == baseDirectory || !targetFile.toPath().startsWith(baseDirectory.toPath())) {
            throw DownloadFailureException("Filename resolves outside the download directory: $fileName")
        }
        FileOutputStream(filePath).use { fileOutputStream ->
            var totalBytesRead: Long = 0
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val bytesRead = connection.inputStream.read(buffer)
                if (bytesRead == -1) break
                fileOutputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead
                // Example: 5000 of 100000 bytes gives 5, which is logged. A value is logged only
                // when a chunk ends on a multiple of 5.
                val percentCompleted = (totalBytesRead.toFloat() / fileSize * 100).toInt()
                if (percentCompleted % 5 == 0)
                    logger.i("Download Progress: $percentCompleted")
            }
        }

        return filePath
    }

    @Throws(DownloadFailureException::class, UnsupportedEncodingException::class)
    private fun getFileName(connection: HttpURLConnection, useResponseFileName: Boolean): String {
        // In this mode a missing header, or one with no filename= value, fails the download rather
        // than falling back to the URL.
        val fileName = if (useResponseFileName) {
            val responseFileName = connection.getHeaderField("Content-Disposition")
                ?: throw DownloadFailureException("Missing Content-Disposition response header")
            // For filename="report%20v1.pdf" the group captures report%20v1.pdf and stops at a
            // quote, whitespace or semicolon. URLDecoder then gives report v1.pdf.
            val fileNameRegex = "filename=[\"']?(?<file>[^\"'\\s;]+)[\"']?".toRegex()
            val match = fileNameRegex.find(responseFileName)
                ?: throw DownloadFailureException("Missing or malformed Content-Disposition filename header value")
            URLDecoder.decode(
                match.destructured.match.groupValues[1],
                StandardCharsets.ISO_8859_1.name()
            )
        } else {
            BLOB_FILENAME_REGEX.matcher(connection.url.toString().trim()).also { it.find() }
                .run { group(1) }
        }

        logger.d("Filename used: $fileName")
        return fileName
    }

    private fun getLongContentLength(connection: HttpURLConnection): Long {
        // "1024" gives 1024, while an absent header or "abc" gives -1.
        return connection.getHeaderField("Content-Length")?.let {
            try {
                it.toLong()
            } catch (e: NumberFormatException) {
                -1
            }
        } ?: -1
    }

    companion object {
        // parse filename from blob uri
        private val BLOB_FILENAME_REGEX = Pattern.compile("https?://.*/([^;?]+)")
    }
}
