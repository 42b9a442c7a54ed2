package com.valrefen.network.freeway.builders;

import com.valrefen.network.freeway.models.PosData;
import com.valrefen.network.freeway.models.VoidRequestData;

/**
 * A void of an earlier transaction (set with requestId).
 */
public class VoidRequestBuilder extends SubmitServiceBuilder<VoidRequestBuilder> {
    public VoidRequestBuilder voidRequest(final VoidRequestData voidRequest) {
        requestBuilder.voidService(voidRequest);
        return this;
    }

    /** The chip data the card gave when it declined. */
    public VoidRequestBuilder chipData(final String chipData) {
        requestBuilder.pos(PosData.builder().chipData(chipData).build());
        return this;
    }
}
