/*
 * Lets a failed card-payment lookup cross a Parcel. Each case is written as its position in CASES
 * followed by its description. createFromParcel turns that position back into a case through a
 * fixed 0–2 order, with anything else read as TechnicalError.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

/**
 * Why looking up a card payment failed; [description] is the text shown.
 */
sealed class RetrieveCardPaymentFailureReason(val description: String) : FailureReason {

    class NotFound(description: String) : RetrieveCardPaymentFailureReason(description)

    class NotAuthorized(description: String) : RetrieveCardPaymentFailureReason(description)

    class NetworkError(description: String) : RetrieveCardPaymentFailureReason(description)

    class TechnicalError(description: String) : RetrieveCardPaymentFailureReason(description)

    override fun toString(): String = "${javaClass.simpleName}($description)"

    /** Written as the case's index and the description. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // This index must stay in step with the when in createFromParcel. If CASES were reordered
        // alone, a written NotAuthorized (1) would be read back as whichever case maps to 1.
        dest.writeInt(CASES.indexOf(javaClass))
        dest.writeString(description)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RetrieveCardPaymentFailureReason> {
        private val CASES = listOf(
            NotFound::class.java, NotAuthorized::class.java, NetworkError::class.java, TechnicalError::class.java,
        )

        override fun createFromParcel(source: Parcel): RetrieveCardPaymentFailureReason {
            val case = source.readInt()
            // A null string is read back as an empty description.
            val description = source.readString().orEmpty()
            // Index 3 and any index the when does not list both read back as TechnicalError.
            return when (case) {
                0 -> NotFound(description)
                1 -> NotAuthorized(description)
                2 -> NetworkError(description)
                else -> TechnicalError(description)
            }
        }

        override fun newArray(size: Int) = arrayOfNulls<RetrieveCardPaymentFailureReason>(size)
    }
}
