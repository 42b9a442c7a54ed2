package com.lanlavia.jawskiosk

import android.os.Parcel
import android.os.Parcelable

/**
 * Reading from a Parcel replaces a null key or value with "", so a deserialized instance never
 * holds null.
 */
data class JAWSSpeechParams(val key: String?, val value:Any?) : Parcelable {
    // Constructor to initialize a JAWSSpeechParams object from a Parcel
     constructor(parcel: Parcel) : this(
        key = parcel.readString() ?: "",
        value = parcel.readValue(Any::class.java.classLoader) ?: "")

    // Method to write the JAWSSpeechParams object to a Parcel for serialization
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order must match the reads in the Parcel constructor: key first, then value.
        parcel.writeString(key)
        parcel.writeValue(value)
    }

    // Override toString to return a formatted string representation of the object
    override fun toString(): String {
        return "$key=$value"
    }

    // Required by the Parcelable interface but not used here
    override fun describeContents(): Int {
        return 0
    }

    // Companion object to handle creation of JAWSSpeechParams objects from Parcels
    companion object CREATOR : Parcelable.Creator<JAWSSpeechParams> {
        // Creates a new instance of JAWSSpeechParams from a Parcel
        override fun createFromParcel(parcel: Parcel): JAWSSpeechParams {
            return JAWSSpeechParams(parcel)
        }

        // Creates an array of JAWSSpeechParams objects
        override fun newArray(size: Int): Array<JAWSSpeechParams?> {
            return arrayOfNulls(size)
        }

        /**
         * Converts a List of JAWSSpeechParams objects to a single String.
         * Each JAWSSpeechParams object is converted to a string and joined with a comma.
         *
         * @param paramsList A List of JAWSSpeechParams.
         * @return A single string representation of the entire list.
         */
        fun listToString(paramsList: List<JAWSSpeechParams>): String {
            return paramsList.joinToString(",") { it.toString() }
        }

        /**
         * Converts a String back into a List of JAWSSpeechParams objects.
         * It splits the input string by commas and then processes each segment
         * into a key-value pair to create JAWSSpeechParams objects.
         *
         * @param paramsString A String representing a list of JAWSSpeechParams separated by commas.
         * Each parameter is expected in the format "key=value".
         * @return A List of JAWSSpeechParams parsed from the input string.
         */
        fun stringToList(paramsString: String): List<JAWSSpeechParams> {
            // Every comma-separated segment must contain "=". A segment without one, including the
            // single segment produced by an empty string, makes parts[1] throw
            // IndexOutOfBoundsException. Values come back as Strings, so "rate=50" yields "50",
            // not 50.
            return paramsString.split(",").map {
                // Only the first "=" separates key from value: "a=b=c" gives key "a"
                // and value "b=c".
                val parts = it.split("=", limit = 2)
                JAWSSpeechParams(parts[0], parts[1])
            }
        }      }
}
