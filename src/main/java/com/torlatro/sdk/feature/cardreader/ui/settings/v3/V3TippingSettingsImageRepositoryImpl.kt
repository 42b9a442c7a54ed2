/*
 * Downloads and reads back tipping-settings images whose names combine an image type with the
 * terminal locale from the user config. cacheImages starts a coroutine on the IO dispatcher that
 * downloads the Extra-or-Total image and then the Percentage image. getCachedImage looks up a
 * bitmap by the same naming rule. While the config has no terminal locale, both skip their work,
 * and getCachedImage returns null.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.graphics.Bitmap
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

internal class V3TippingSettingsImageRepositoryImpl(
    ioDispatcher: CoroutineDispatcher,
    private val imageUtil: ImageUtil,
    private val userConfigRepository: UserConfigRepository,
) : V3TippingSettingsImageRepository, CoroutineScope {

    private val logger = Log.get("V3TippingSettingsImageRepository")
    override val coroutineContext: CoroutineContext = ioDispatcher
    private val cacheFileMutex = Mutex()

    /**
     * A hexCode of 1 maps to Extra; any other value maps to Total.
     */
    private fun GratuityRequestType.extraOrTotalType(): V3TippingSettingsImageType = if (this.hexCode == 1) {
        V3TippingSettingsImageType.Extra
    } else {
        V3TippingSettingsImageType.Total
    }

    private fun getImageName(type: V3TippingSettingsImageType): String? {
        val terminalLocale = userConfigRepository.getConfig().value?.userInfo?.terminalLocale ?: return null
        return "v3_tipping_settings_${type.urlTypeParamValue}_$terminalLocale@2x.png"
    }

    /**
     * The name is appended to a fixed prefix without any encoding.
     */
    private fun getImageUrl(imageName: String): String {
        return "https://cdn.images.example/payments-sdk/$imageName"
    }

    override fun cacheImages(gratuityRequestType: GratuityRequestType) {
        // Returns at once; the two downloads run one after the other inside a single coroutine,
        // and a type with no name is skipped.
        launch {
            getImageName(gratuityRequestType.extraOrTotalType())?.let { imageName ->
                val imageUrl = getImageUrl(imageName)
                imageUtil.downloadAndCacheImage(imageUrl, imageName)
            }

            getImageName(V3TippingSettingsImageType.Percentage)?.let { imageName ->
                val imageUrl = getImageUrl(imageName)
                imageUtil.downloadAndCacheImage(imageUrl, imageName)
            }
        }
    }

    override suspend fun getCachedImage(type: V3TippingSettingsImageType): Bitmap? {
        // Returns null when no locale is configured; otherwise it returns whatever getCachedBitmap
        // gives for the derived name.
        return getImageName(type)?.let { imageUtil.getCachedBitmap(it) }
    }
}
