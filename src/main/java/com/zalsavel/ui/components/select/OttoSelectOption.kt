/*
 * Holds one selectable option with its mutable state and writes it to and reads it from a Parcel
 * by hand. writeToParcel and Creator.createFromParcel must keep the same order: name, description,
 * a flag plus icon id, a flag plus state name, then the UUID.
 */
package com.zalsavel.ui.components.select

import android.os.Parcel
import android.os.Parcelable

import java.util.UUID

/**
 * A data class that represents a selectable option.
 */
data class OttoSelectOption(
    val name: String,
    val description: String?,
    val iconResId: Int?,
    var state: OttoSelectOptionState? = OttoSelectOptionState.DEFAULT,
    val uuid: UUID = UUID.randomUUID()
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        // Each nullable value gets a 0/1 presence flag first, so the reader knows whether a value
        // follows; a null icon writes only 0.
        if (iconResId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(iconResId)
        }
        if (state == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The state goes in by enum name and comes back through valueOf, so renaming a
            // constant breaks reading parcels written earlier.
            parcel.writeString(state!!.name)
        }
        parcel.writeSerializable(uuid)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<OttoSelectOption> {
        override fun createFromParcel(parcel: Parcel): OttoSelectOption {
            // Arguments follow the write order, and each flag is read before its value because
            // Kotlin evaluates arguments left to right.
            return OttoSelectOption(
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else OttoSelectOptionState.valueOf(parcel.readString()!!),
                parcel.readSerializable() as UUID
            )
        }

        override fun newArray(size: Int): Array<OttoSelectOption?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoSelectOption> = Creator()
    }
}
