package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The wallet a QR payment goes to.
 */
public sealed class QrcPaymentType : Parcelable {

    public object PayPal : QrcPaymentType() {
        @JvmField
        val CREATOR: Parcelable.Creator<PayPal> = creator(PayPal)
    }

    public object Venmo : QrcPaymentType() {
        @JvmField
        val CREATOR: Parcelable.Creator<Venmo> = creator(Venmo)
    }

    override fun describeContents(): Int = 0

    /** The class name that writeParcelable writes names the type; nothing else is needed. */
    override fun writeToParcel(parcel: Parcel, flags: Int) = Unit
}

private inline fun <reified T : QrcPaymentType> creator(type: T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(parcel: Parcel): T = type
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}
