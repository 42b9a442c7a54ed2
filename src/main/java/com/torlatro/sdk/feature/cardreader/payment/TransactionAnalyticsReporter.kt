package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import org.json.JSONObject

/** Reports how each transaction's authorization ended, for the signed-in merchant. */
internal class TransactionAnalyticsReporter(
    private val analytics: Analytics,
    userConfigState: State<UserConfig>,
    eventsLoop: EventsLoop,
) {
    @Volatile
    private var user: UserConfig? = null

    init {
        userConfigState.addObserver(StateObserver { value: UserConfig? -> user = value }, eventsLoop)
    }

    fun onAuthorized(info: TransactionInfo, approved: Boolean) = analytics.dispatch(
        Gdp.Event(
            "CardReader", "Payment", "Background", if (approved) "Approved" else "Declined",
            JSONObject().put("paymentSessionId", info.id.toString()).put("amount", info.amount)
                .putOpt("reference", info.reference.id).putOpt("merchant", user?.userInfo?.userUUID),
        )
    )
}
