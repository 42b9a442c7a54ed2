package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

interface ViewModelsFactory {

    /**
     * Creates view models with before specified base view-model
     */
    fun <T : ViewModel<*, *>> create(modelClass: Class<T>): T

    /**
     * The returned factory is always given EventsLoop.main as its events loop, together with the
     * supplied CardReaderFeature.
     */
    companion object {

        /**
         * @param cardReaderFeature the top view model as base for all other view models to be just subsections of CardReaderFeature
         *
         * @return [ViewModelsFactory] for the view models module
         */
        fun create(cardReaderFeature: CardReaderFeature): ViewModelsFactory =
            ViewModelsFactoryImpl(cardReaderFeature, EventsLoop.main)
    }
}
