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
 * The capture service of a request (ccCaptureService); with an auth service it makes a sale.
 */
@Root(name = "ccCaptureService", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class CaptureRequestData implements IServiceRequest {
    @Attribute(required = false)
    @Builder.Default
    private boolean run = true;

    @Override
    public boolean shouldRun() {
        return run;
    }
}
