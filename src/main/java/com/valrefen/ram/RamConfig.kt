/*
 * Turns CRLF-separated ini text into a map from section name to that section's ordered lines, and
 * writes it back out as text. parse fills the map. The typed getters read settings from it,
 * converting the raw text and falling back to a default. updateSetting changes the same map in
 * place, so later getters and toFileString see the change. Named sections are written in HashMap
 * iteration order, not file order, while lines within a section keep their order.
 */
package com.valrefen.ram

import com.valrefen.logger.Logger

data class RamConfig(private val dictionary: HashMap<String, MutableList<RamConfigLine>>) {

    // These objects get parsed from the contents of a .ini file, but the values
    // can also get changed in the running application. So to preserve the ability
    // to rewrite the rebuilt .ini file, this dictionary keeps whitespace, comments,
    // and the order of lines within a section. New settings will be added to the
    // end of their section; if the value ends up in a new section there is no way
    // to predict where it will fall in the overall order.

    val description: String          get() = getValueOrDefault("Meta",     "Description",                   "Unknown")
    /**
     * Non-numeric text such as "v2" fails toIntOrNull and falls back to 0.
     */
    val version: Int                 get() = getValueOrDefault("Meta",     "Version",                       0)
    /**
     * toBoolean is true only for "true" in any case, so a present value like "yes" gives false
     * rather than the default.
     */
    val confirmAmount: Boolean       get() = getValueOrDefault("Main",     "ConfirmAmount",                 false)
    val badReadsPromptForManualEntry get() = getValueOrDefault("Main",     "BadReadsPromptForManualEntry",  false)
    val cancelPromptsForManualEntry  get() = getValueOrDefault("Main",     "CancelPromptsForManualEntry",   false)
    val disableCVVforManualEntry     get() = getValueOrDefault("Main",     "DisableCVVforManualEntry",      false)
    val defaultLanguage: String      get() = getValueOrDefault("Main",     "DefaultLanguage",               "en")
    /**
     * "en, fr" becomes ["en", "fr"]; an empty value gives [""], not the default.
     */
    val supportedLanguages: List<String> get() = getValueOrDefault("Main",  "SupportedLanguages",            listOf("en"))
    val aidAutoSelect: Boolean       get() = getValueOrDefault("Main",     "AidAutoSelect",                 false)
    val aidPriorityList: List<String>    get() = getValueOrDefault("Main",  "AidPriorityList",               emptyList())
    val mode: Int                    get() = getValueOrDefault("Display",  "Mode",                          0)

    /**
     * A new RamLanguage is built on every access from the current settings.
     */
    val language: RamLanguage
        get() = RamLanguage(defaultLanguage, supportedLanguages)

    /**
     * Returns false only when the key already holds exactly this value. Otherwise the old line is
     * removed and the new one is appended, so a changed setting moves to the end of its section. A
     * missing section is created only when something is actually written.
     */
    fun updateSetting(category: String, key: String, value: String): Boolean {
        val meta = dictionary[category]
        val setting = meta?.findSetting(key)
        if (setting?.value == value) return false // no change

        val unwrap = meta ?: mutableListOf<RamConfigLine>()
        if (setting != null) unwrap.remove(setting)
        unwrap.add(RamConfigLine.Setting(key, value))
        if (meta == null) dictionary[category] = unwrap // list added to dictionary now that changes were made
        return true
    }

    /**
     * The unnamed section is written first, then each named section as a header followed by its
     * lines; the final trim drops leading and trailing blank lines and line breaks.
     */
    fun toFileString(): String {
        val sb = StringBuilder()

        // settings that appear before the first section header
        val base = dictionary[""]
        // The trailing CRLF makes the first header start on its own line.
        if (base != null && base.isNotEmpty()) sb.append(base.toFileString()).append("\r\n")

        dictionary.entries.forEach { e ->
            if (e.key.isNotEmpty()) {
                val section =
                    if (e.value.isEmpty()) "[${e.key}]\r\n"
                    else "[${e.key}]\r\n${e.value.toFileString()}\r\n"
                sb.append(section)
            }
        }

        return sb.toString().trim()
    }

    /**
     * Comments print their raw text and settings print key=value, so spacing around "=" in the
     * source is not kept.
     */
    private fun List<RamConfigLine>.toFileString() = joinToString("\r\n")

    fun getValueStringOrNull(category: String, key: String): String? =
        dictionary[category]?.findSetting(key)?.value

    /**
     * A null from convert, e.g. "abc" for an Int, is treated like a missing key.
     */
    private fun <T> getValueOrDefault(category: String, key: String, default: T, convert: (String) -> T?): T {
        val found = getValueStringOrNull(category, key)
        if (found != null) {
            val converted = convert(found)
            if (converted != null) return converted
        }
        return default
    }
    private fun getValueOrDefault(category: String, key: String, default: String) =
        getValueOrDefault(category, key, default) { it }
    private fun getValueOrDefault(category: String, key: String, default: List<String>) =
        getValueOrDefault(category, key, default) { it.split(",").map { s -> s.trim() } }
    private fun getValueOrDefault(category: String, key: String, default: Boolean) =
        getValueOrDefault(category, key, default) { it.toBoolean() }
    private fun getValueOrDefault(category: String, key: String, default: Int) =
        getValueOrDefault(category, key, default) { it.toIntOrNull() }

    fun logConfig(logger: Logger): Unit = with(logger) {
        i("Loaded config $description $version")
        i("   confirmAmount:                $confirmAmount")
        i("   badReadsPromptForManualEntry: $badReadsPromptForManualEntry")
        i("   cancelPromptsForManualEntry:  $cancelPromptsForManualEntry")
        i("   disableCVVForManualEntry:     $disableCVVforManualEntry")
        i("   defaultLanguage:              $defaultLanguage")
        i("   supportedLanguages:           $supportedLanguages")
        i("   aidAutoSelect:                $aidAutoSelect")
        i("   aidPriorityList:              $aidPriorityList")
        i("   mode:                         $mode")
    }

    /**
     * Comment also holds blank lines, so that spacing survives a rewrite.
     */
    sealed class RamConfigLine {
        data class Comment(val text: String): RamConfigLine() {
            override fun toString(): String = text
        }

        data class Setting(val key: String, val value: String): RamConfigLine() {
            override fun toString(): String = "$key=$value"
        }
    }

    companion object {
        fun parse(readerLines: String) = RamConfig(dictionary = parseIniSettings(readerLines))

        fun parseIniSettings(readerLines: String): HashMap<String, MutableList<RamConfigLine>> {
            val dictionary = HashMap<String, MutableList<RamConfigLine>>()
            // meta starts at the unnamed list, so lines before any header land in the "" section.
            var meta = dictionary.getOrPut("") { mutableListOf() }

            // Splits on CRLF only, so text with bare LF line endings is read as one line.
            readerLines.split("\r\n").forEach { line ->
                if (line.startsWith("[") && line.endsWith("]")) {
                    val section = line.substring(1, line.length - 1).trim() // Strip []
                    meta = dictionary.getOrPut(section) { mutableListOf() }
                } else if (line.isBlank() || line.startsWith(";;")) {
                    meta.add(RamConfigLine.Comment(line))
                } else {
                    // The key is the text before the first "=" and the value is everything after
                    // it, both trimmed: " a = b=c " gives key "a" and value "b=c".
                    val sep = line.indexOf("=")
                    val key = line.substring(0, sep).trim()
                    val value = line.substring(sep + 1).trim()
                    // For a repeated key in one section the later value wins and moves to the end.
                    meta.newOrUpdateSetting(key, value)
                }
            }

            // drop the base section when nothing came before the first section header
            val blanks = dictionary[""]
            if (blanks != null && blanks.isEmpty()) dictionary.remove("")

            return dictionary
        }

        private fun MutableList<RamConfigLine>.newOrUpdateSetting(key: String, value: String) {
            findSetting(key)?.let { remove(it) }
            add(RamConfigLine.Setting(key, value))
        }

        /**
         * Matches the key exactly, case included, and returns the first match.
         */
        private fun List<RamConfigLine>.findSetting(key: String): RamConfigLine.Setting? =
            filterIsInstance<RamConfigLine.Setting>().firstOrNull { it.key == key }

        /**
         * Holds only Meta/Description, so every other getter returns its default. Each access
         * builds a fresh map, so updates to one instance never reach another.
         */
        val DEFAULT: RamConfig
            get() = RamConfig(
                hashMapOf(
                    "Meta" to mutableListOf<RamConfigLine>(RamConfigLine.Setting("Description", "Default (not set)"))
                )
            )
    }
}
