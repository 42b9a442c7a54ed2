package com.valrefen.upp;

/**
 * The languages a UPP device offers, by their 1-based index in the device's language list.
 * language is the ISO 639-1 code handed on with payment results.
 */
public enum UppSupportedLanguage {
    ENGLISH(1, "en"),
    FRENCH(2, "fr"),
    SPANISH(3, "es");

    public final int index;
    public final String language;

    UppSupportedLanguage(final int index, final String language) {
        this.index = index;
        this.language = language;
    }

    /**
     * The language at index, or ENGLISH when the index is beyond the device's language count or
     * not one of these.
     */
    public static UppSupportedLanguage getLanguageByIndex(final int index, final UppContext context) {
        if (index <= context.getLanguageCount()) {
            for (final UppSupportedLanguage language : values()) {
                if (language.index == index) {
                    return language;
                }
            }
        }
        return ENGLISH;
    }
}
