/*
 * Turns integer codes reported by a Datecs v3 reader into tipping tag values and `TippingEvent`s.
 * Each tag converter compares the code against the `hexCode` of every known constant and falls
 * back to a default when nothing matches. `toTippingEvent` then chooses the event kind by number
 * and passes in only the tags that kind carries.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3

import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * The branches compare by equality in order, so the first constant whose `hexCode` matches wins.
 */
fun Int.toTippingEventTagStyle() = when(this) {
    TippingEventTagStyle.Total.hexCode -> TippingEventTagStyle.Total
    TippingEventTagStyle.Extra.hexCode -> TippingEventTagStyle.Extra
    TippingEventTagStyle.Percent.hexCode -> TippingEventTagStyle.Percent
    else -> TippingEventTagStyle.Unknown
}

fun Int.toTippingEventTagMethod() = when(this) {
    TippingEventTagMethod.OnReaderButton.hexCode -> TippingEventTagMethod.OnReaderButton
    TippingEventTagMethod.PositiveButton.hexCode -> TippingEventTagMethod.PositiveButton
    TippingEventTagMethod.NegativeButton.hexCode -> TippingEventTagMethod.NegativeButton
    TippingEventTagMethod.Timeout.hexCode -> TippingEventTagMethod.Timeout
    else -> TippingEventTagMethod.Unknown
}

/**
 * An unmatched code maps to `NotSelect`, not to an Unknown value.
 */
fun Int.toTippingEventTagOptionNumber() = when(this) {
    TippingEventTagOptionNumber.Option1.hexCode -> TippingEventTagOptionNumber.Option1
    TippingEventTagOptionNumber.Option2.hexCode -> TippingEventTagOptionNumber.Option2
    TippingEventTagOptionNumber.Option3.hexCode -> TippingEventTagOptionNumber.Option3
    else -> TippingEventTagOptionNumber.NotSelect
}

fun Int.toTippingEventTagScreen() = when(this) {
    TippingEventTagScreen.PredefinedOptions.hexCode -> TippingEventTagScreen.PredefinedOptions
    TippingEventTagScreen.CustomAmount.hexCode -> TippingEventTagScreen.CustomAmount
    TippingEventTagScreen.TotalAmount.hexCode -> TippingEventTagScreen.TotalAmount
    TippingEventTagScreen.RequestTipping.hexCode -> TippingEventTagScreen.RequestTipping
    else -> TippingEventTagScreen.Unknown
}

fun Int.toTippingEventTagError() = when(this) {
    TippingEventTagError.TooHigh.hexCode -> TippingEventTagError.TooHigh
    TippingEventTagError.TooLow.hexCode -> TippingEventTagError.TooLow
    else -> TippingEventTagError.Unknown
}

/**
 * The caller decodes all four tags first, and each event uses only some of them. For example, code
 * 2 gives `AmountError(error, style)` and ignores screen and method, while 6 gives
 * `AddTipClicked(method)`. Any code outside 0..6, including a negative one, gives `Unknown`.
 */
fun Int.toTippingEvent(error: TippingEventTagError, style: TippingEventTagStyle, method: TippingEventTagMethod, screen: TippingEventTagScreen): TippingEvent {
    return when(this) {
        0 -> TippingEvent.CustomTipClicked
        1 -> TippingEvent.ExtraAmountStyleChanged(style)
        2 -> TippingEvent.AmountError(error, style)
        3 -> TippingEvent.TipCleared(screen, style)
        4 -> TippingEvent.GoBackClicked(screen, style)
        5 -> TippingEvent.PayWithError(error, style)
        6 -> TippingEvent.AddTipClicked(method)
        else -> TippingEvent.Unknown
    }
}
