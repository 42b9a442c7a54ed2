/*
 * Maps a requested view model class to a new instance of that class; any class other than the two
 * listed throws IllegalArgumentException.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

/** Makes the card reader screens' view models, on [cardReaderFeature] and [eventsLoop]. */
internal class ViewModelsFactoryImpl(
    private val cardReaderFeature: CardReaderFeature,
    private val eventsLoop: EventsLoop,
) : ViewModelsFactory {

    /**
     * The unchecked cast holds because each branch builds exactly the class it matched on.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel<*, *>> create(modelClass: Class<T>): T = when (modelClass) {
        PaymentViewModel::class.java -> PaymentViewModel()
        PaymentRefundsViewModel::class.java -> PaymentRefundsViewModel()
        else -> throw IllegalArgumentException("No view model ${modelClass.name}")
    } as T
}
