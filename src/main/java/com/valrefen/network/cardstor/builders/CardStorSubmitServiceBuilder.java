/*
 * Collects the fields of a CardStor request in a wrapped request builder and keeps the service
 * endpoint beside it. The recursive type parameter T lets each setter return the concrete
 * subclass, so a chain can mix these shared setters with subclass ones. config copies terminal,
 * store, client metadata, an optional esKey and the URL from a FreewayConfig. build and url then
 * hand back the assembled request and where it goes.
 */
package com.valrefen.network.cardstor.builders;

import com.valrefen.network.cardstor.CardStorRequest;
import com.valrefen.network.cardstor.models.CardStorCardData;
import com.valrefen.network.cardstor.models.CardStorOperation;
import com.valrefen.network.freeway.FreewayConfig;
import com.valrefen.network.freeway.models.ClientMetaData;
import com.valrefen.network.freeway.models.YesNoParam;

import java.net.URL;

import lombok.NonNull;

/**
 * The unchecked warning comes from the cast in getThis.
 */
@SuppressWarnings({"unchecked", "unused"})
public abstract class CardStorSubmitServiceBuilder<T extends CardStorSubmitServiceBuilder<T>>
        implements CardStorRequestBuilder {

    // Every setter writes into this one builder, so build reflects all calls made before it.
    final CardStorRequest.CardStorRequestBuilder requestBuilder;
    URL url;

    // Starts from an empty request; url stays null until config is called.
    CardStorSubmitServiceBuilder() {
        requestBuilder = CardStorRequest.builder();
    }

    // Seeds the builder with every value of an existing request, so callers only change the fields
    // they need.
    CardStorSubmitServiceBuilder(CardStorRequest request, URL serviceUrl) {
        requestBuilder = request.toBuilder();
        this.url = serviceUrl;
    }

    public T config(final FreewayConfig config) {
        requestBuilder.terminalId(config.terminalID());
        requestBuilder.storeId(config.storeID());

        ClientMetaData clientMetaData = new ClientMetaData();
        clientMetaData.applicationUser = config.clientAppUser();
        clientMetaData.sellingSystemName = config.clientSellingSystem();
        clientMetaData.sellingSystemVersion = config.clientSellingSystemVersion();
        clientMetaData.sellingMiddlewareName = config.clientSellingMiddleware();
        clientMetaData.sellingMiddlewareVersion = config.clientSellingMiddlewareVersion();
        clientMetaData.applicationName = config.applicationName();
        clientMetaData.applicationVersion = config.applicationVersion();
        requestBuilder.clientMetaData(clientMetaData);

        // A null esKey is skipped so that one carried over from a copied request is not cleared.
        if (config.esKey() != null) requestBuilder.esKey(config.esKey());

        // This replaces any URL passed to the copying constructor, so a later config call wins.
        url = config.cardStorServiceUrl();
        return getThis();
    }

    public T cofComplianceData(final String cofComplianceData) {
        requestBuilder.cofComplianceData(cofComplianceData);
        return getThis();
    }

    public T clientId(final String clientId) {
        requestBuilder.clientId(clientId);
        return getThis();
    }

    public T partnerId(final String partnerId) {
        requestBuilder.partnerId(partnerId);
        return getThis();
    }

    public T dynExp(final YesNoParam dynExp) {
        requestBuilder.dynExp(dynExp);
        return getThis();
    }

    public T type(final String type) {
        requestBuilder.type(type);
        return getThis();
    }

    public T operation(final @NonNull CardStorOperation operation) {
        requestBuilder.operation(operation);
        return getThis();
    }

    public T token(final String token) {
        requestBuilder.token(token);
        return getThis();
    }

    public T card(final @NonNull CardStorCardData card) {
        requestBuilder.card(card);
        return getThis();
    }

    @Override
    public CardStorRequest build() {
        return requestBuilder.build();
    }

    @Override
    public URL url() {
        return url;
    }

    // The cast holds only when a subclass declares itself as T; otherwise the result fails with
    // ClassCastException where the caller uses it.
    private T getThis() {
        return (T) this;
    }
}
