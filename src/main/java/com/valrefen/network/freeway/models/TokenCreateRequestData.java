/*
 * Marks a request to run token creation; the element carries only the run attribute.
 */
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
 * The token creation service of a request.
 */
@Root(name = "tokenCreateService", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class TokenCreateRequestData implements IServiceRequest {
    /**
     * Builder.Default makes a built instance run unless run(false) is called; shouldRun returns
     * this flag.
     */
    @Attribute(required = false)
    @Builder.Default
    private boolean run = true;

    @Override
    public boolean shouldRun() {
        return run;
    }
}
