package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * The tipping a payment offers on the pinpad: [tippingStyle] is the stored tipping style code
 * (0 none), as in the tipping settings.
 */
data class TippingConfiguration(val tippingStyle: Int) {
    fun toInternalTippingConfiguration(): InternalTippingConfiguration =
        InternalTippingConfiguration(tippingStyle)
}

data class InternalTippingConfiguration(val tippingStyle: Int) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(tippingStyle)

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<InternalTippingConfiguration> {
        override fun createFromParcel(source: Parcel) = InternalTippingConfiguration(source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<InternalTippingConfiguration>(size)
    }
}
