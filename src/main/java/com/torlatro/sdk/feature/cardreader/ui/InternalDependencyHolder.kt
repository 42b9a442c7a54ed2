package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter

internal interface InternalDependencyHolder {

    val translations: Translations

    val userConfigRepository: UserConfigRepository

    val analyticsReporter: InternalAnalyticsReporter

    companion object {
        /**
         * Throws CardReaderFeatureNotInitializedException while delegate is null, so callers get a
         * typed error instead of a null holder.
         */
        val instance: InternalDependencyHolder
            get() = delegate ?: throw CardReaderFeatureNotInitializedException()
    }
}
