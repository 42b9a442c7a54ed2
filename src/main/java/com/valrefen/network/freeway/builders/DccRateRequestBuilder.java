package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.models.DccRateRequestData;

/**
 * A lookup of the DCC rates for a card.
 */
public class DccRateRequestBuilder extends SubmitServiceBuilder<DccRateRequestBuilder> {
    public DccRateRequestBuilder dccRateRequestData(final DccRateRequestData dccRateRequestData) {
        requestBuilder.dccService(dccRateRequestData);
        return this;
    }
}
