/*
 * Both transfers declare IOException besides their own failure exception, so a Java caller must
 * handle both; the download returns the path of the file it wrote under the given directory.
 */
package com.valrefen.network.azure.interfaces

import com.valrefen.logger.Logger
import com.valrefen.network.azure.exceptions.DownloadFailureException
import com.valrefen.network.azure.exceptions.UploadFailureException
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Blob storage reached through SAS URLs.
 */
interface AzureApi {
    fun setLogger(logger: Logger)

    @Throws(UploadFailureException::class, IOException::class)
    fun uploadToBlobWithSASUrl(url: URL, file: File)

    /**
     * @return the path of the downloaded file
     */
    @Throws(DownloadFailureException::class, IOException::class)
    fun downloadFromBlobWithSASUrl(url: URL, downloadDirectoryPath: String, fileExtension: String?, useResponseFileName: Boolean = false): String
}
