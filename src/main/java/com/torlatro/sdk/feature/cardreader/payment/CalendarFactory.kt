package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import java.util.Calendar
import java.util.Locale

/**
 * The time a transaction is stamped with, in the signed-in merchant's terminal locale.
 */
internal class CalendarFactory(userConfigState: State<UserConfig>, eventsLoop: EventsLoop) {

    @Volatile
    private var locale: Locale = Locale.getDefault()

    init {
        userConfigState.addObserver(StateObserver { user: UserConfig? -> user?.let { locale = it.userInfo.terminalLocale } }, eventsLoop)
    }

    fun now(): Calendar = Calendar.getInstance(locale)

    /** The offset from GMT of [calendar] in minutes, as TRANSACTION_TIME_GMT_OFFSET carries it. */
    fun gmtOffsetMinutes(calendar: Calendar): Int =
        (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60_000
}
