/*
 * Holds a transaction reference as an optional id plus string key/value pairs, which can be passed
 * through a Parcel, written out as JSON fields and compared by value. prepareMagnesClientId
 * returns a new instance with one extra entry and leaves this instance unchanged.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.commons.network.KEY_REFERENCES_API_REFERENCE
import com.torlatro.sdk.commons.network.KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID
import org.json.JSONObject

internal class TransactionReferenceImpl(
    override val id: String?,
    private val data: Map<String, String>,
) : TransactionReference() {

    override fun get(key: String) = data[key]

    override fun prepareInternal(payload: TransactionApprovedPayload): TransactionReference = this

    /**
     * A null id contributes 0 through Kotlin's nullable hashCode, so two references with null ids
     * and equal data hash alike, in line with equals.
     */
    override fun hashCode() = id.hashCode() * 31 + data.hashCode()

    /**
     * The id is written before the map, and the Parcel constructor at the bottom reads them back
     * in that same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeMap(data)
    }

    override fun describeContents() = 0

    override fun packToObject(obj: JSONObject) {
        obj.putOpt(KEY_REFERENCES_API_REFERENCE, id)
        // Data entries are put after the id, so a data key equal to the id's JSON key overwrites
        // the id value.
        data.forEach { (key, value) ->
            obj.putOpt(key, value)
        }
    }

    override fun equals(other: Any?): Boolean = if (this === other) {
        true
    } else if (other !is TransactionReferenceImpl) {
        false
    } else {
        data.size == other.data.size && id == other.id && data.all { (key, value) ->
            other.data.containsKey(key) && value == other.data[key]
        }
    }

    override fun prepareMagnesClientId(magnesClientId: String): TransactionReference = TransactionReferenceImpl(
        id = id,
        data = data.toMutableMap().apply {
            this[KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID] = magnesClientId
        },
    )

    companion object CREATOR : Parcelable.Creator<TransactionReferenceImpl?> {
        override fun createFromParcel(source: Parcel?) = source?.let(::TransactionReferenceImpl)

        override fun newArray(size: Int) = arrayOfNulls<TransactionReferenceImpl?>(size)
    }

    constructor(source: Parcel) : this(
        source.readString(),
        source.readHashMap(ClassLoader.getSystemClassLoader()) as Map<String, String>,
    )
}
