/*
 * Asks the gateway to void a transaction, with the run attribute and an optional reason. It has no
 * getters, so the reason is read through its public field.
 */
package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The void service of a request and the reason for the void.
 */
@Root(name = "voidService", strict = false)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class VoidRequestData implements IServiceRequest {
    @Attribute(required = false)
    @Builder.Default
    private boolean run = true;

    @Element(required = false)
    public VoidServiceReason reason;

    /**
     * Returns the run attribute, which is true for a built instance unless it was set to false.
     */
    @Override
    public boolean shouldRun() {
        return run;
    }
}
