package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadDynamicTranslations(context: Context) {
    //Load dynamic strings file and parse it in background for use with dynamic translations
    val loaded =
        context.resources.getXml(R.xml.dynamic_translations).use { Translations.load(it) }

    Translations.keys = loaded

    // Hands the loaded map to every pending TranslationsImpl, then empties the list so none is
    // updated twice.
    val translations = Translations.translationsList.filterIsInstance<TranslationsImpl>()
    translations.forEach { it.dynamicStrings = loaded }
    Translations.translationsList.clear()
}
