/*
 * Models the ways a refund can fail as a sealed family of eleven cases, each carrying a
 * human-readable description that can travel between Android components as a Parcelable. Every
 * case has the same shape: a primary constructor that takes finished text, a constructor that
 * resolves a string resource through Translations using the device locale, and a convenience
 * constructor that picks a case-specific default resource. Parceling writes only the description.
 * Each case's own CREATOR rebuilds that same case from the string, so the reading side must
 * already know which concrete type it expects.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason

/**
 * Being sealed, a when over a refund failure can cover all eleven cases without an else branch.
 * Each case overrides writeToParcel and describeContents, which it inherits through FailureReason.
 */
sealed class RefundFailureReason : FailureReason {

    /**
     * This is the only state a case holds and the only value written to a parcel. It is already
     * resolved text rather than a resource id, so a later locale change does not alter it.
     */
    abstract val description: String

    /**
     * Takes text as-is. createFromParcel uses this path, so a restored case keeps exactly the
     * string that was written and is not translated again.
     */
    class Failed(override val description: String) :
        RefundFailureReason() {
        /**
         * Resolves a string resource id through translations with the device as the locale source,
         * then passes the resulting text to the primary constructor. Callers may pass any resource
         * id, not only this case's default.
         */
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        /**
         * For callers that need only the case: Failed(translations) becomes
         * Failed(R.string.refunds_failure_generic, translations), which translates that resource
         * and stores the result as description.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_generic, translations)

        /**
         * Returns just the case name, so logs or string templates that rely on toString show
         * "Failed" and never the description text.
         */
        override fun toString(): String = "Failed"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes a single string with no type tag and ignores flags. The read in CREATOR must
            // consume exactly this one string.
            dest.writeString(description)
        }

        /**
         * Zero reports that the parcel holds no special objects such as file descriptors.
         */
        override fun describeContents(): Int = 0

        // Yields null when there is no parcel or no stored description
        companion object CREATOR : Parcelable.Creator<Failed> {
            /**
             * Reads back the one string written by writeToParcel and wraps it in a new Failed
             * through the primary constructor, producing an equal description but a different
             * instance.
             */
            override fun createFromParcel(source: Parcel?): Failed? =
                source?.readString()?.let { Failed(it) }

            /**
             * Returns an array of the requested size filled with nulls, as Parcelable.Creator
             * requires for bulk reads.
             */
            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /**
     * Same structure as Failed; only the default resource and the toString name differ.
     */
    class NotAuthorized(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        constructor(translations: Translations) : this(R.string.refunds_failure_not_authorized, translations)

        override fun toString(): String = "NotAuthorized"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        /**
         * The companion is named CREATOR so Android's Parcelable lookup finds it as the static
         * CREATOR field of NotAuthorized. Renaming it would leave parcel reads of this class
         * without a creator.
         */
        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(source: Parcel?): NotAuthorized? =
                source?.readString()?.let { NotAuthorized(it) }

            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)
        }
    }

    class NotFound(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        /**
         * NotFound(translations) resolves R.string.refunds_failure_not_found. Different wording
         * can still be supplied through the resource-id constructor or as ready text.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_not_found, translations)

        override fun toString(): String = "NotFound"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotFound> {
            override fun createFromParcel(source: Parcel?): NotFound? =
                source?.readString()?.let { NotFound(it) }

            override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)
        }
    }

    class NotRefundable(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        constructor(translations: Translations) : this(R.string.refunds_failure_generic, translations)

        /**
         * When Failed and NotRefundable are built with default text, both descriptions come from
         * R.string.refunds_failure_generic. In that case, only the type and this name tell them
         * apart.
         */
        override fun toString(): String = "NotRefundable"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NotRefundable> {
            override fun createFromParcel(source: Parcel?): NotRefundable? =
                source?.readString()?.let { NotRefundable(it) }

            override fun newArray(size: Int): Array<NotRefundable?> = arrayOfNulls(size)
        }
    }

    class PartialRefundNotSupported(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        constructor(translations: Translations) : this(R.string.refunds_failure_partial_not_supported, translations)

        override fun toString(): String = "PartialRefundNotSupported"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<PartialRefundNotSupported> {
            /**
             * Yields null instead of throwing when the parcel or its string is missing, so
             * anything reading this type from a parcel has to handle a null result.
             */
            override fun createFromParcel(source: Parcel?): PartialRefundNotSupported? =
                source?.readString()?.let { PartialRefundNotSupported(it) }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> = arrayOfNulls(size)
        }
    }

    class AlreadyRefunded(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        /**
         * AlreadyRefunded(translations) translates R.string.refunds_failure_already_refunded once,
         * at construction time.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_already_refunded, translations)

        override fun toString(): String = "AlreadyRefunded"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<AlreadyRefunded> {
            override fun createFromParcel(source: Parcel?): AlreadyRefunded? =
                source?.readString()?.let { AlreadyRefunded(it) }

            override fun newArray(size: Int): Array<AlreadyRefunded?> = arrayOfNulls(size)
        }
    }

    /**
     * AmountTooHigh keeps no numeric value. Any amount a user should see must already be part of
     * the description text passed in.
     */
    class AmountTooHigh(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        constructor(translations: Translations) : this(R.string.refunds_failure_amount_too_high, translations)

        override fun toString(): String = "AmountTooHigh"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<AmountTooHigh> {
            override fun createFromParcel(source: Parcel?): AmountTooHigh? =
                source?.readString()?.let { AmountTooHigh(it) }

            override fun newArray(size: Int): Array<AmountTooHigh?> = arrayOfNulls(size)
        }
    }

    class InsufficientFunds(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        constructor(translations: Translations) : this(R.string.refunds_failure_insufficient_funds, translations)

        override fun toString(): String = "InsufficientFunds"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        /**
         * Stays 0 here as in every case, since only a plain string is written.
         */
        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<InsufficientFunds> {
            override fun createFromParcel(source: Parcel?): InsufficientFunds? =
                source?.readString()?.let { InsufficientFunds(it) }

            override fun newArray(size: Int): Array<InsufficientFunds?> = arrayOfNulls(size)
        }
    }

    class RefundExpired(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        /**
         * RefundExpired(translations) uses R.string.refunds_failure_expired as its default text.
         */
        constructor(translations: Translations) : this(R.string.refunds_failure_expired, translations)

        override fun toString(): String = "RefundExpired"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<RefundExpired> {
            override fun createFromParcel(source: Parcel?): RefundExpired? =
                source?.readString()?.let { RefundExpired(it) }

            override fun newArray(size: Int): Array<RefundExpired?> = arrayOfNulls(size)
        }
    }

    class TechnicalError(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        /**
         * The default here is R.string.technical_error_abort_title rather than a refunds_failure_
         * resource. Editing that resource's text therefore changes this case's default as well.
         */
        constructor(translations: Translations) : this(R.string.technical_error_abort_title, translations)

        override fun toString(): String = "TechnicalError"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(source: Parcel?): TechnicalError? =
                source?.readString()?.let { TechnicalError(it) }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)
        }
    }

    class NetworkError(override val description: String) :
        RefundFailureReason() {
        constructor(description: Int, translations: Translations) : this(
            translations.translate(
                Translations.LocaleSource.Device, description
            )
        )

        /**
         * NetworkError's default reuses R.string.no_internet_connection_error, which also sits
         * outside the refunds_failure_ set.
         */
        constructor(translations: Translations) : this(R.string.no_internet_connection_error, translations)

        override fun toString(): String = "NetworkError"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<NetworkError> {
            /**
             * For example, a NetworkError written with description "No connection" comes back from
             * this creator as a new NetworkError whose description is "No connection".
             */
            override fun createFromParcel(source: Parcel?): NetworkError? =
                source?.readString()?.let { NetworkError(it) }

            /**
             * Same null-filled array contract as every other case's newArray.
             */
            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)
        }
    }
}
