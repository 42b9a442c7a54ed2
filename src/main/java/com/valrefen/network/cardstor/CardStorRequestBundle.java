/*
 * Pairs a CardStorRequest with the URL it is meant for. The constructor rejects a null for either
 * value, so neither getter returns null.
 */
package com.valrefen.network.cardstor;

import java.net.URL;

import org.simpleframework.xml.Element;

public final class CardStorRequestBundle {

    @Element(name = "url")
    private final URL url;

    @Element(name = "request")
    private final CardStorRequest request;

    public CardStorRequestBundle(@Element(name = "url") URL url
            , @Element(name = "request") CardStorRequest request)
    {
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL!");
        }

        if (request == null) {
            throw new IllegalArgumentException("Invalid CardStorRequest!");
        }

        this.url = url;
        this.request = request;
    }

    public URL getUrl() {
        return this.url;
    }

    public CardStorRequest getRequest() {
        return this.request;
    }
}
