/*
 * Maps reader colors to integer codes and carries them through Parcels as those codes. deserialize
 * throws a RuntimeException on a code that no entry holds, so reading such a code from a Parcel
 * fails in createFromParcel.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable

enum class ReaderColor(private val color: Int) : Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    fun serialize(): Int = color

    companion object CREATOR : Parcelable.Creator<ReaderColor> {
        @JvmStatic
        fun deserialize(color: Int): ReaderColor = values().find { it.color == color }
                ?: throw RuntimeException("Unknown ordinal $color")

        override fun createFromParcel(parcel: Parcel) = deserialize(parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<ReaderColor>(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(color)

    override fun describeContents(): Int = 0
}
