/*
 * Downloads an image over HTTP, stores it as a named file in an app cache subfolder, and later
 * decodes that file into a Bitmap. downloadAndCacheImage turns OkHttp's asynchronous callback into
 * a suspend call through fetchResponseBody, and writes only when a non-empty, successful body
 * comes back. Writing and reading both run on the injected dispatcher and hold the same mutex, so
 * within one instance a read never overlaps a write.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.extensions.safeResume

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.buffer
import okio.sink

internal class ImageUtilImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val context: Context
) : ImageUtil {
    private val logger: Log =
        Log["V3TippingSettingsImageRepository[ImageUtil]"]
    private val cacheFileMutex = Mutex()
    /**
     * callTimeout limits the whole call, from connecting to reading the body, to 10 seconds.
     */
    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    override suspend fun downloadAndCacheImage(url: String, imageName: String) {
        withContext(ioDispatcher) {
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)

            // A null body means the download failed or was rejected, so nothing is written and any
            // file already cached under imageName stays as it is.
            fetchResponseBody(call)?.let {
                cacheFileMutex.withLock {
                    try {
                        val file =
                            File(getCacheDir(), imageName)
                        // Copies exactly contentLength bytes from the body into the file, and any
                        // exception during the write is caught without being reported.
                        file.sink().buffer().use { sink ->
                            sink.write(it.source(), it.contentLength())
                        }
                    } catch (ignored: Exception) {
                    } finally {
                        // The body is closed on every path, including when the write fails.
                        it.close()
                    }
                }
            }
        }
    }

    private suspend fun fetchResponseBody(call: Call): ResponseBody? {
        return suspendCancellableCoroutine { continuation ->
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    logger.e("Image downloading is failed for url: ${call.request().url}")
                    continuation.safeResume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A body with unknown length (-1) or zero length is rejected, and so is any
                    // response outside the 2xx range.
                    val body =
                        response.body?.takeIf { it.contentLength() > 0L && response.isSuccessful }

                    if (body == null) {
                        logger.e("Could not download image for ${call.request().url}")
                    } else {
                        logger.d("Image downloaded from ${call.request().url}")
                    }
                    logger.d("Content length: ${response.body?.contentLength()} Content type: ${response.body?.contentType()}")
                    // Only a rejected response is closed here, because an accepted body is read
                    // and then closed by downloadAndCacheImage.
                    if (body == null) response.close()
                    continuation.safeResume(body)
                }
            })
        }
    }

    /**
     * This runs on every read and write, and mkdirs creates the folder when it is absent and
     * returns false without effect when it exists.
     */
    fun getCacheDir() =
        File(context.cacheDir, "V3TippingSettingsImages").apply { mkdirs() }

    override suspend fun getCachedBitmap(imageName: String): Bitmap? =
        withContext(ioDispatcher) {
            cacheFileMutex.withLock {
                try {
                    val file = File(getCacheDir(), imageName)

                    // A missing file yields null, and decodeFile also returns null when the file
                    // cannot be decoded.
                    if (file.exists()) {
                        logger.d("Returning cached image for $imageName")
                        BitmapFactory.decodeFile(file.path)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
            }
        }
}
