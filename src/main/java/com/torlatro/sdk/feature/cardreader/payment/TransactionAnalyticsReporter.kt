/*
 * Dispatches the two background payment events. Finished carries reader, SDK, platform and
 * location details plus an optional failure text. Approved or Declined carries the amount,
 * reference and merchant. The merchant comes from the latest UserConfig, which an observer added
 * at construction copies into a field. It is null until that state first delivers a value.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

/** Reports how each transaction's authorization ended, for the signed-in merchant. */
internal class TransactionAnalyticsReporter(
    private val analytics: Analytics,
    userConfigState: State<UserConfig>,
    eventsLoop: EventsLoop,
) {
    /**
     * Volatile because the observer writes it on the events loop, while onAuthorized can read it
     * from another thread, such as the validator's executor.
     */
    @Volatile
    private var user: UserConfig? = null

    init {
        userConfigState.addObserver(StateObserver { value: UserConfig? -> user = value }, eventsLoop)
    }

    fun onFinished(info: TransactionInfo, reader: CardReaderInfo, failure: String?, appInfo: AppInfo, platform: PlatformInfo, location: LocationData?) =
        analytics.dispatch(
            Gdp.Event(
                "CardReader", "Payment", "Background", "Finished",
                JSONObject().put("paymentSessionId", info.id.toString()).put("serialNumber", reader.serial)
                    .put("readerVersion", reader.software.softwareVersionName).putOpt("failure", failure)
                    .apply { putSdkInfo(appInfo); putPlatformInfo(platform); putLastLocation(location) },
            )
        )

    /**
     * putOpt drops reference and merchant when they are null, so a signed-out user gives an event
     * with no merchant key.
     */
    fun onAuthorized(info: TransactionInfo, approved: Boolean) = analytics.dispatch(
        Gdp.Event(
            "CardReader", "Payment", "Background", if (approved) "Approved" else "Declined",
            JSONObject().put("paymentSessionId", info.id.toString()).put("amount", info.amount)
                .putOpt("reference", info.reference.id).putOpt("merchant", user?.userInfo?.userUUID),
        )
    )
}
