package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import org.json.JSONObject

/**
 * The app's reference for a payment or refund: an id and extra key-value data sent with it to
 * the backend.
 */
abstract class TransactionReference : Parcelable {
    abstract val id: String?

    abstract operator fun get(key: String): String?

    internal abstract fun prepareInternal(payload: TransactionApprovedPayload): TransactionReference

    internal abstract fun prepareMagnesClientId(magnesClientId: String): TransactionReference

    /** Writes the id as apiReference and each data entry into [obj]. */
    internal abstract fun packToObject(obj: JSONObject)

    class Builder(private val id: String?) {
        private val data = mutableMapOf<String, String>()

        fun put(key: String, value: String): Builder = apply { data[key] = value }

        fun build(): TransactionReference = TransactionReferenceImpl(id, data.toMap())
    }
}
