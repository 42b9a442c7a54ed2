/*
 * Drives V3TippingSettingsImageRepositoryImpl with a fake ImageUtil that records every URL it is
 * asked to download and every image name it is asked to look up, plus a user config flow that the
 * test sets. Dispatchers.Unconfined runs the repository's work in the calling coroutine, and the
 * fake never suspends, so the recorded lists are complete when each call returns.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.graphics.Bitmap
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Which tipping pictures are fetched and looked up, by gratuity type and the terminal's locale. */
class V3TippingSettingsImageRepositoryTest {

    private val downloaded = mutableListOf<String>()
    private val lookedUp = mutableListOf<String>()
    /**
     * getCachedBitmap always returns null, so getCachedImage can only give null here; the test
     * checks which name is asked for.
     */
    private val imageUtil = object : ImageUtil {
        override suspend fun downloadAndCacheImage(url: String, imageName: String) {
            downloaded += url
        }

        override suspend fun getCachedBitmap(imageName: String): Bitmap? {
            lookedUp += imageName
            return null
        }
    }
    /**
     * Starts with no user config, so the first calls run without any locale.
     */
    private val config = MutableStateFlow<UserConfig?>(null)
    private val repository = V3TippingSettingsImageRepositoryImpl(Dispatchers.Unconfined, imageUtil, object : UserConfigRepository {
        override fun getConfig() = config
    })

    @Test
    fun picturesFollowTheGratuityTypeInTheTerminalsLocaleAndNoneWithoutOne() = runBlocking {
        repository.cacheImages(GratuityRequestType.Extra("1.0"))
        assertEquals(null, repository.getCachedImage(V3TippingSettingsImageType.Total))
        // Without a config, neither downloads nor lookups take place.
        assertEquals(emptyList<String>(), downloaded + lookedUp)

        // Locale.GERMANY supplies the de_DE part of every image name that follows.
        config.value = UserConfig(UserInfo("u1", null, Locale.GERMANY, null, null), "h1")
        repository.cacheImages(GratuityRequestType.Extra("1.0"))
        repository.cacheImages(GratuityRequestType.Total("1.0"))
        repository.getCachedImage(V3TippingSettingsImageType.Total)

        // Each cacheImages downloads two images, first the one for its gratuity type and then the
        // percentage one, so the extra call and the total call give four URLs in that order.
        assertEquals(
            listOf("extra", "percentage", "total", "percentage").map {
                "https://cdn.images.example/payments-sdk/v3_tipping_settings_${it}_de_DE@2x.png"
            },
            downloaded,
        )
        // The lookup uses the bare file name, without the URL prefix.
        assertEquals(listOf("v3_tipping_settings_total_de_DE@2x.png"), lookedUp)
    }
}
