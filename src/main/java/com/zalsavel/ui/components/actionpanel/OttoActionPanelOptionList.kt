/*
 * Wraps a list of options so it can be put in a Bundle. The list is written as a count followed by
 * each option's own parcel layout, and the creator reads the count and then that many options in
 * the same order.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable

/**
 * A List of [OttoActionPanelOption]s, for passing in a Bundle
 *
 */
data class OttoActionPanelOptionList(
    val options: List<OttoActionPanelOption>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(
            options.size
        )
        options.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<OttoActionPanelOptionList> {
        override fun createFromParcel(parcel: Parcel) = OttoActionPanelOptionList(
            parcel.readInt().let { size ->
                ArrayList<OttoActionPanelOption>(size).apply {
                    // A count of zero adds nothing and yields an empty list.
                    repeat(size) {
                        add(OttoActionPanelOption.CREATOR.createFromParcel(parcel))
                    }
                }
            }
        )

        override fun newArray(size: Int): Array<OttoActionPanelOptionList?> = arrayOfNulls(size)
    }
}
