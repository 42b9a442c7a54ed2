/*
 * Resolves string resources either in the device locale or in the locale from the current user
 * config, then substitutes arguments into the %@ placeholders of the result. An observer
 * registered on the user config state at construction rebuilds the account locale context on each
 * change, and falls back to the device context when the config is null. Lookups by key go through
 * the dynamicStrings map to a resource id; a missing key is logged and returned as the result
 * itself.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import android.content.res.Configuration
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

class TranslationsImpl(
    context: Context,
    userConfig: State<UserConfig>,
    defaultStrings: Map<String, Int>?,
    loop: EventsLoop
) : Translations {
    private val deviceLocaleContext = context.applicationContext
    private var accountLocaleContext = deviceLocaleContext

    private val userConfigObserver = object : StateObserver<UserConfig> {
        override fun onNext(elem: UserConfig?) {
            accountLocaleContext =
                if (elem == null) deviceLocaleContext
                else {
                    val local = Configuration(deviceLocaleContext.resources.configuration).apply {
                        setLocale(elem.userInfo.terminalLocale)
                    }
                    deviceLocaleContext.createConfigurationContext(local)
                }
        }
    }

    fun prepareForReader(text: String): String = text.replace("\u2026", "...")

    @JvmField
    internal var dynamicStrings: Map<String, Int> = defaultStrings ?: emptyMap()

    init {
        userConfig.addObserver(userConfigObserver, loop)
    }

    fun setDynamicString(dynamicStrings: Map<String, Int>) {
        this.dynamicStrings = dynamicStrings
    }

    override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any): String {
        val localeContext = when (source) {
            Translations.LocaleSource.Device -> deviceLocaleContext
            Translations.LocaleSource.Account -> accountLocaleContext
        }

        // Only account-locale strings have the ellipsis character replaced by three dots.
        val str = localeContext.getString(id).let {
            if (source == Translations.LocaleSource.Account) prepareForReader(it) else it
        }

        if (args.isEmpty()) return str
        val pattern = "%@"

        // The split is capped at args.size + 1 parts, so %@ markers beyond the argument count stay
        // literal in the last part, and surplus args are dropped. Example: "A %@ B %@" with the
        // single arg x splits into "A " and " B %@", giving "A x B %@".
        val parts = str.split(pattern, limit = args.size + 1)
        val truncated = parts.asSequence().take(parts.lastIndex)
        val leadingParts = truncated.iterator()
        val remainder = args.iterator()

        return buildString {
            while (leadingParts.hasNext()) {
                append(leadingParts.next())
                if (remainder.hasNext()) append(remainder.next().toString())
            }
            append(parts.last())
        }
    }

    override fun translate(source: Translations.LocaleSource, key: String, vararg args: Any): String {
        dynamicStrings[key]?.let { return translate(source, it, *args) }

        Log.get("Translations").e("Unknown translation key $key")

        return key
    }
}
