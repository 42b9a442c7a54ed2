/*
 * Makes a refund id passable in intents and bundles by writing its one string field and reading it
 * back.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Parcel
import android.os.Parcelable

/**
 * A refund the QR backend made: its id there.
 */
data class QrcRefund(val uuid: String) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QrcRefund> = object : Parcelable.Creator<QrcRefund> {
            // readString gives null if no string was written, and !! then throws, so the parcel
            // must come from writeToParcel.
            override fun createFromParcel(parcel: Parcel) = QrcRefund(parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<QrcRefund>(size)
        }
    }
}
