package com.valrefen.network.cardstor.builders;

import com.valrefen.network.cardstor.CardStorRequest;

import java.net.URL;

/**
 * Builds a CardStor request together with the URL it goes to.
 */
public interface CardStorRequestBuilder {
    CardStorRequest build();

    URL url();
}
