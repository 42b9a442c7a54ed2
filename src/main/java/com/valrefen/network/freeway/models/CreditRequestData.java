package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The credit service of a request (ccCreditService): a refund, or a gift card activation or reload.
 */
@Root(name = "ccCreditService", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class CreditRequestData implements IServiceRequest {
    @Attribute(required = false)
    @Builder.Default
    private boolean run = true;

    @Element(required = false)
    private CreditServiceTransType transType;

    @Override
    public boolean shouldRun() {
        return run;
    }
}
