/*
 * Models the four PayPal QR-code actions (activation, transaction lookup, payment and refund) as
 * one sealed hierarchy, each tagged with the PayPal feature ID and payment type so they can be
 * routed as QrcAction values. Every variant flattens itself to a Parcel by hand, and its CREATOR
 * reads the fields back in exactly the order writeToParcel wrote them, so any field added, removed
 * or reordered must change both sides together.
 */
package com.torlatro.sdk.feature.qrc.paypal

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.toQrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Information
import java.util.UUID

sealed class PayPalQrcAction : QrcAction {

    /**
     * Shared by every subclass, so all of these actions report the same feature ID.
     */
    override val featureId: String = PayPalQrcFeature.Configuration.ID

    object Activation : PayPalQrcAction(), Information {
        override val type = QrcPaymentType.PayPal

        // Singleton: the marker written to the parcel is read back and discarded.
        @JvmField
        val CREATOR: Parcelable.Creator<Activation> = object : Parcelable.Creator<Activation> {
            // The int is still read so that the parcel position moves past the 1 written by
            // writeToParcel, keeping any data written after it aligned.
            override fun createFromParcel(parcel: Parcel) = parcel.readInt().run { Activation }

            override fun newArray(size: Int) = arrayOfNulls<Activation>(size)
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }
    }

    data class Transaction(val referenceId: String) : PayPalQrcAction(), com.torlatro.sdk.features.Transaction {
        override val type = QrcPaymentType.PayPal

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(referenceId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Transaction> = object : Parcelable.Creator<Transaction> {
                // A null string here makes the !! throw, so a parcel without a reference ID cannot
                // be restored.
                override fun createFromParcel(parcel: Parcel) = Transaction(parcel.readString()!!)
                override fun newArray(size: Int) = arrayOfNulls<Transaction>(size)
            }
        }
    }

    /**
     * Each instance built without an explicit checkoutId gets a fresh UUID, so two payments with
     * the same checkout and reference still differ under data-class equality.
     */
    data class Payment(
        override val checkout: QrcCheckout,
        override val reference: String? = null,
        override val type: QrcPaymentType = QrcPaymentType.PayPal,
        override val checkoutId: UUID = UUIDFactory.createUUID1()
    ) : PayPalQrcAction(), QrcAction.QrcPayment, com.torlatro.sdk.features.Payment {

        /**
         * Derived rather than stored, so the amount always matches the checkout and is not
         * parcelled separately.
         */
        override val amount get() = checkout.amount

        /**
         * Lets callers pass a bare amount such as 1500, which toQrcCheckout turns into the
         * checkout; type and checkoutId take their defaults.
         */
        constructor(amount: Long, reference: String) :
            this(amount.toQrcCheckout(), reference)

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(checkout, flags)
            parcel.writeString(reference)
            parcel.writeParcelable(type, flags)
            parcel.writeSerializable(checkoutId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Payment> = object : Parcelable.Creator<Payment> {
                // reference is the only field read without !!, since it may be null.
                override fun createFromParcel(parcel: Parcel) = Payment(
                    parcel.readParcelable<QrcCheckout>(Payment::class.java.classLoader)!!,
                    parcel.readString(),
                    parcel.readParcelable<QrcPaymentType>(Payment::class.java.classLoader)!!,
                    parcel.readSerializable() as UUID
                )
                override fun newArray(size: Int) = arrayOfNulls<Payment>(size)
            }
        }
    }

    /**
     * amount defaults to ActionUtils.FULL_REFUND, so omitting it requests the full refund.
     */
    data class Refund(
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReference: String,
        override val refundReference: String,
        override val checkoutId: UUID
    ) : PayPalQrcAction(), QrcAction.QrcRefund, com.torlatro.sdk.features.Refund {

        override val type = QrcPaymentType.PayPal

        /**
         * Chains through the three-argument constructor, so a full refund also gets a generated
         * checkoutId.
         */
        constructor(paymentReference: String, refundReference: String):
            this(ActionUtils.FULL_REFUND, paymentReference, refundReference)

        constructor(amount: Long, paymentReference: String, refundReference: String):
            this(amount, paymentReference, refundReference, UUIDFactory.createUUID1())

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(amount)
            parcel.writeString(paymentReference)
            parcel.writeString(refundReference)
            parcel.writeSerializable(checkoutId)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Refund> = object : Parcelable.Creator<Refund> {
                // Read order long, string, string, UUID mirrors writeToParcel; a null reference
                // makes the !! throw.
                override fun createFromParcel(parcel: Parcel) = Refund(
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readSerializable() as UUID
                )
                override fun newArray(size: Int) = arrayOfNulls<Refund>(size)
            }
        }
    }
}
