/*
 * Each resource-based subclass translates its fixed string resource in the account's locale when
 * it is constructed, so description is plain text from then on. Declined takes text that has
 * already been prepared, and Timeout takes a fixed untranslated string. toString gives only the
 * class name, so printing a reason shows its kind and not its localized text.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource

/**
 * Why the engine ended a transaction; [description] is translated once, in the account's locale.
 */
sealed class TransactionFailureReason(val description: String) {

    /**
     * The resource-based subclasses use this constructor. It resolves the id through Translations
     * before the primary constructor stores the result.
     */
    constructor(translations: Translations, id: Int) : this(translations.translate(LocaleSource.Account, id))

    /**
     * For example, a NetworkError prints as NetworkError whatever language its description is in.
     */
    override fun toString(): String = javaClass.simpleName

    /** The backend declined the payment, with its text. */
    class Declined(description: String) : TransactionFailureReason(description)

    class NetworkError(translations: Translations) : TransactionFailureReason(translations, R.string.no_internet_connection_error)

    class TechnicalError(translations: Translations) : TransactionFailureReason(translations, R.string.technical_error_abort_title)

    class CanceledByUser(translations: Translations) : TransactionFailureReason(translations, R.string.payment_failure_canceled)

    class GratuityCanceledByReader(translations: Translations) : TransactionFailureReason(translations, R.string.gratuity_failure_canceled_by_reader)

    class GratuityTimeout(translations: Translations) : TransactionFailureReason(translations, R.string.gratuity_failure_timeout)

    class GratuityError(translations: Translations) : TransactionFailureReason(translations, R.string.gratuity_failure_error)

    class NoCaptureGratuityCommand(translations: Translations) : TransactionFailureReason(translations, R.string.gratuity_failure_not_configured)

    /** The reader stopped answering during the transaction. */
    class Timeout : TransactionFailureReason("Timeout")

    class SignatureNotAccepted(translations: Translations) : TransactionFailureReason(translations, R.string.payment_failure_signature)

    class NoDescriptorsCommand(translations: Translations) : TransactionFailureReason(translations, R.string.payment_failure_not_configured)

    class InvalidAmount(translations: Translations) : TransactionFailureReason(translations, R.string.payment_failure_invalid_amount)

    /**
     * Some reasons share a resource. NoCaptureGratuityCommand and NoInitGratuityV3Command show the
     * same gratuity not-configured text, and NoDescriptorsCommand and NoInitTransactionCommand
     * show the same payment not-configured text. Only the class tells them apart.
     */
    class NoInitTransactionCommand(translations: Translations) : TransactionFailureReason(translations, R.string.payment_failure_not_configured)

    class NoInitGratuityV3Command(translations: Translations) : TransactionFailureReason(translations, R.string.gratuity_failure_not_configured)
}
