/*
 * Wraps a list of options so it can be parcelled as one value: the size goes first, then each
 * option in its own layout, and the creator reads back that count in the same order.
 */
package com.zalsavel.ui.components.select

import android.os.Parcel
import android.os.Parcelable

/**
 * A wrapper around a list of [OttoSelectOption]s which allows the list to be Parcelable.
 */
data class OttoSelectOptionList(var selectOptions: List<OttoSelectOption>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(selectOptions.size)
        selectOptions.forEach { option ->
            option.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<OttoSelectOptionList> {
        override fun createFromParcel(parcel: Parcel): OttoSelectOptionList {
            // The count drives the loop, so an empty list writes 0 and reads back as an empty
            // list.
            val size = parcel.readInt()
            val list = ArrayList<OttoSelectOption>(size)
            for (i in 0 until size) {
                list.add(OttoSelectOption.CREATOR.createFromParcel(parcel))
            }
            return OttoSelectOptionList(list)
        }

        override fun newArray(size: Int): Array<OttoSelectOptionList?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoSelectOptionList> = Creator()
    }
}
