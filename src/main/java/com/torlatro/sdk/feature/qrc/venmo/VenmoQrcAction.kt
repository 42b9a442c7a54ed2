/*
 * Defines the Venmo QRC actions as a sealed hierarchy of parcelable types that share the Venmo
 * feature id: a transaction identified by reference, a payment, a refund and an Activation object.
 * Each type writes its fields to a Parcel in a fixed order, and its CREATOR reads them back in
 * that same order, so the two must change together. Payment and refund get a fresh checkout id
 * when none is supplied, and a payment's amount comes from its checkout.
 */
package com.torlatro.sdk.feature.qrc.venmo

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

/**
 * Actions supported by the Venmo QRC feature.
 */
internal sealed class VenmoQrcAction : QrcAction {

    /**
     * Every subclass reports the Venmo feature id, so the base class fixes which feature owns an
     * action.
     */
    override val featureId: String = VenmoQrcFeature.Configuration.ID

    data class Transaction(
        val referenceId: String
    ) : VenmoQrcAction(), com.torlatro.sdk.features.Transaction {

        override val type: QrcPaymentType.Venmo = QrcPaymentType.Venmo

        companion object CREATOR : Parcelable.Creator<Transaction> {
            /**
             * Reads the one string written by writeToParcel; the non-null assertion throws if the
             * parcel holds null there.
             */
            override fun createFromParcel(parcel: Parcel): Transaction = Transaction(parcel.readString()!!)

            override fun newArray(size: Int): Array<Transaction?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(referenceId)
        }
    }

    /**
     * Performs a Venmo payment.
     */
    data class Payment(
        override val checkout: QrcCheckout,
        override val reference: String?,
        override val checkoutId: UUID = UUIDFactory.createUUID1(),
        override val type: QrcPaymentType = QrcPaymentType.Venmo
    ) : VenmoQrcAction(), QrcAction.QrcPayment, com.torlatro.sdk.features.Payment {

        /**
         * Builds the checkout from a bare amount; checkoutId gets a fresh UUID1 and type stays
         * Venmo.
         */
        constructor(amount: Long, reference: String) :
            this(checkout = amount.toQrcCheckout(), reference = reference)

        /**
         * Derived from the checkout on each read, so it always equals checkout.amount and is not
         * parceled separately.
         */
        override val amount: Long
            get() = checkout.amount

        companion object CREATOR : Parcelable.Creator<Payment> {
            /**
             * Read order mirrors writeToParcel: checkout, reference, checkoutId, type. Only
             * reference may be null; both parcelables are asserted non-null.
             */
            override fun createFromParcel(parcel: Parcel): Payment = Payment(
                parcel.readParcelable(Payment::class.java.classLoader)!!,
                parcel.readString(),
                parcel.readSerializable() as UUID,
                parcel.readParcelable(Payment::class.java.classLoader)!!
            )

            override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(checkout, flags)
            dest.writeString(reference)
            dest.writeSerializable(checkoutId)
            dest.writeParcelable(type, flags)
        }
    }

    /**
     * Refunds a single Venmo transaction by reference.
     * @param paymentReference payment identifier.
     * @param refundReference your API identifier to help you identify this operation.
     */
    data class Refund(
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReference: String,
        override val refundReference: String,
        override val checkoutId: UUID
    ) : VenmoQrcAction(), QrcAction.QrcRefund, com.torlatro.sdk.features.Refund {

        /**
         * Java callers also get a form without amount, which refunds ActionUtils.FULL_REFUND;
         * every call creates a new checkoutId.
         */
        @JvmOverloads
        constructor(
            amount: Long = ActionUtils.FULL_REFUND,
            paymentReference: String,
            refundReference: String
        ) : this(amount, paymentReference, refundReference, UUIDFactory.createUUID1())

        override val type: QrcPaymentType.Venmo = QrcPaymentType.Venmo

        companion object CREATOR : Parcelable.Creator<Refund> {
            /**
             * Reads the long, both strings and the UUID in the order writeToParcel writes them; a
             * null in either string throws.
             */
            override fun createFromParcel(parcel: Parcel): Refund = Refund(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readSerializable() as UUID
            )

            override fun newArray(size: Int): Array<Refund?> = arrayOfNulls(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(amount)
            dest.writeString(paymentReference)
            dest.writeString(refundReference)
            dest.writeSerializable(checkoutId)
        }
    }

    object Activation : VenmoQrcAction(), Information {
        override val type: QrcPaymentType.Venmo = QrcPaymentType.Venmo

        @JvmField
        val CREATOR: Parcelable.Creator<Activation> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes a placeholder int that createFromParcel consumes, so reads and writes stay
            // balanced.
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<Activation> {
            override fun createFromParcel(parcel: Parcel): Activation {
                parcel.readInt()
                // Returns the singleton, so unparceling never creates a second Activation.
                return Activation
            }

            override fun newArray(size: Int): Array<Activation?> = arrayOfNulls(size)
        }
    }
}
