package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.graphics.Bitmap

/** Downloads images into the app's cache and reads them back, by name. */
internal interface ImageUtil {
    suspend fun downloadAndCacheImage(url: String, imageName: String)

    suspend fun getCachedBitmap(imageName: String): Bitmap?
}
