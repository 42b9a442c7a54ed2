/*
 * Describes one action panel option and flattens it into an Android Parcel and back. The creator
 * must read the fields in the exact order writeToParcel writes them: label, icon presence flag,
 * icon id if present, content description, then the destructive flag as an int.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

/**
 * A type of [ActionPanel] or [ActionDrawer] option consisting of a [optionLabel] and optional [optionIconResId].
 *
 */
data class OttoActionPanelOption(
    val optionLabel: String,
    @DrawableRes val optionIconResId: Int? = null,
    val optionContentDescription: String,
    val optionIsDestructive: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(optionLabel)
        // A null icon is written as a lone 0 with no id after it, while an icon of 42 is written
        // as 1 then 42. This lets the reader tell a missing icon apart from any real id.
        if (optionIconResId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(optionIconResId)
        }
        parcel.writeString(optionContentDescription)
        // The Boolean travels as an int, and the reader treats any nonzero value as true.
        parcel.writeInt(if (optionIsDestructive) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OttoActionPanelOption> {
        override fun createFromParcel(parcel: Parcel): OttoActionPanelOption {
            // Kotlin evaluates the arguments left to right, so the reads follow the write order.
            return OttoActionPanelOption(
                parcel.readString()!!,
                // a presence flag precedes the icon resource id
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<OttoActionPanelOption?> {
            return arrayOfNulls(size)
        }
    }
}
