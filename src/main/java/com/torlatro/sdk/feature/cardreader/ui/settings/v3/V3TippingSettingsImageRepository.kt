/*
 * Declares the tipping image cache API and a process-wide factory for it. create() is
 * synchronized, so concurrent first calls share one instance; only the first call's context
 * reaches the stored ImageUtilImpl, and every later call returns that same stored repository.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.Dispatchers

internal interface V3TippingSettingsImageRepository {
    fun cacheImages(gratuityRequestType: GratuityRequestType)
    suspend fun getCachedImage(type: V3TippingSettingsImageType): Bitmap?

    companion object {
        private var repository: V3TippingSettingsImageRepository? = null

        @Synchronized
        fun create(context: Context): V3TippingSettingsImageRepository {
            val imageUtil = ImageUtilImpl(Dispatchers.IO, context)
            return repository ?: V3TippingSettingsImageRepositoryImpl(
                Dispatchers.IO,
                imageUtil,
                InternalDependencyHolder.instance.userConfigRepository
            ).also {
                repository = it
            }
        }
    }
}
