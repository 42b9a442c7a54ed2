/*
 * Lists the supported card reader models with integer codes used for serialization and Parcels,
 * and maps each model to the identifier strings it produces or accepts. For every model, each
 * string that identifier can return is also accepted by hasIdentifier.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable

enum class ReaderModel(private val model: Int) : Parcelable {
    DatecsV1(1),
    DatecsV2(2),
    //V3(3) and V4(4) were miura stuff
    DatecsV3(6),
    DatecsTouchV1(5);

    /**
     * Runs once per entry when the enum class initializes; codes 3 and 4 are barred, so giving any
     * entry either code makes class loading fail with an AssertionError.
     */
    init {
        if (model == 3 || model == 4) {
            throw AssertionError("these values were used for Miura, should NOT use anymore")
        }
    }

    fun hasIdentifier(identifier: String): Boolean = when (this) {
        DatecsV1 -> identifier == "com.zalsavel.reader.datecs.1" || identifier == "com.zalsavel.reader.datecs.1.no_ctls"
        DatecsV2 -> identifier == "com.zalsavel.reader.datecs.2"
        DatecsV3 -> identifier == "com.zalsavel.reader.datecs.3"
        DatecsTouchV1 -> identifier == "com.zalsavel.reader.datecs.touch.1"
    }

    fun identifier(capabilities: ReaderCapabilities): String = when (this) {
        // Example: DatecsV1 without contactless capability yields the no_ctls string, which
        // hasIdentifier still accepts for DatecsV1.
        DatecsV1 -> if (capabilities.hasContactless) "com.zalsavel.reader.datecs.1" else "com.zalsavel.reader.datecs.1.no_ctls"
        DatecsV2 -> "com.zalsavel.reader.datecs.2"
        DatecsV3 -> "com.zalsavel.reader.datecs.3"
        DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
    }

    /**
     * Unlike identifier, this ignores capabilities, so DatecsV1 always gets the contactless string
     * here.
     */
    fun identifierInDirectPair(): String = when (this) {
        DatecsV1 -> "com.zalsavel.reader.datecs.1"
        DatecsV2 -> "com.zalsavel.reader.datecs.2"
        DatecsV3 -> "com.zalsavel.reader.datecs.3"
        DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
    }

    fun serialize(): Int = model

    companion object CREATOR : Parcelable.Creator<ReaderModel> {
        @JvmStatic
        fun deserialize(model: Int): ReaderModel? = values().find { it.model == model }

        /**
         * deserialize returns null for an unknown code, and here that becomes an
         * IllegalStateException.
         */
        override fun createFromParcel(parcel: Parcel) =
                deserialize(parcel.readInt()) ?: error("Should never happen")

        override fun newArray(size: Int) = arrayOfNulls<ReaderModel>(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(model)

    override fun describeContents(): Int = 0

    override fun toString(): String = when (this) {
        DatecsV1 -> "DatecsV1"
        DatecsV2 -> "DatecsV2"
        DatecsV3 -> "DatecsV3"
        DatecsTouchV1 -> "DatecsTouchV1"
    }
}
