/*
 * Makes a checkout amount parcelable by writing and reading its one long, and builds the JSON body
 * for an in-store session from it.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import java.util.Currency

/**
 * What the buyer pays: the amount in the currency's minor units.
 */
data class QrcCheckout(val amount: Long) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The only field; createFromParcel reads it back in the same order.
        parcel.writeLong(amount)
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, where the platform looks it up when unparceling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<QrcCheckout> = object : Parcelable.Creator<QrcCheckout> {
            override fun createFromParcel(parcel: Parcel) = QrcCheckout(parcel.readLong())
            override fun newArray(size: Int) = arrayOfNulls<QrcCheckout>(size)
        }
    }
}

/**
 * The body of an in-store session request.
 */
internal fun QrcCheckout.toJSONObject(coordinates: QrcCoordinates, currency: Currency): JSONObject = JSONObject()
    .put("amount", amount)
    .put("currency", currency.currencyCode)
    .putOpt("coordinates", coordinates.toJSONObject())
