package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.FreewayConfig;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.models.ClientMetaData;
import com.valrefen.network.freeway.models.NetworkData;

import java.net.URL;

/**
 * The parts every Freeway request builder shares: the merchant and client data from the config
 * or an earlier request, the URL it goes to, the request it follows on and its network data.
 */
@SuppressWarnings("unchecked")
public abstract class SubmitServiceBuilder<T extends SubmitServiceBuilder<T>> {
    final TransactionRequest.TransactionRequestBuilder requestBuilder = TransactionRequest.builder();
    URL url;

    // Replaces any earlier client metadata and sets the URL to the config's Freeway service URL.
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

        if (config.esKey() != null) requestBuilder.esKey(config.esKey());

        url = config.freewayServiceUrl();
        return (T) this;
    }

    /** Takes the merchant and client data of an earlier request and its URL. */
    public T copyConfigAndUrlData(final TransactionRequest request, final URL serviceUrl) {
        requestBuilder.esKey(request.esKey())
                .storeId(request.storeId())
                .terminalId(request.terminalId())
                .clientMetaData(request.clientMetaData);
        url = serviceUrl;
        return (T) this;
    }

    public T copyConfigFromExistingRequestBundle(final RequestBundle requestBundle) {
        return copyConfigAndUrlData(requestBundle.getRequest(), requestBundle.getUrl());
    }

    /** The Freeway request id of the transaction this request follows on. */
    public T requestId(final String requestId) {
        requestBuilder.orderRequestId(requestId);
        return (T) this;
    }

    public T networkData(final NetworkData networkData) {
        requestBuilder.networkData(networkData);
        return (T) this;
    }

    public TransactionRequest build() {
        return requestBuilder.build();
    }

    /** Null until config or a copy set it. */
    public URL url() {
        return url;
    }
}
