package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource

/**
 * A gratuity outside the merchant's limits: the text shown to the customer and the amount it is
 * about, in minor units.
 */
sealed class GratuityValueError(val body: String, val amount: Long) {

    class TooLow(translations: Translations, amount: Long) :
        GratuityValueError(translations.translate(LocaleSource.Account, R.string.gratuity_under_limit_body), amount)

    class TooHigh(translations: Translations, body: Int, amount: Long) :
        GratuityValueError(translations.translate(LocaleSource.Account, body), amount)
}
