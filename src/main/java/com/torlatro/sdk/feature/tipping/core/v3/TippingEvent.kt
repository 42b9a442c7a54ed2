package com.torlatro.sdk.feature.tipping.core.v3

/** A value the reader reports with a tipping event. */
interface TippingEventTag

/**
 * What the customer did on the reader's tipping screens, with the tags the reader sent along.
 */
sealed class TippingEvent {
    object CustomTipClicked : TippingEvent()
    data class ExtraAmountStyleChanged(val style: TippingEventTagStyle) : TippingEvent()
    data class AmountError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent()
    data class TipCleared(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent()
    data class GoBackClicked(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent()
    data class PayWithError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent()
    data class AddTipClicked(val method: TippingEventTagMethod) : TippingEvent()
    object Unknown : TippingEvent()
}
