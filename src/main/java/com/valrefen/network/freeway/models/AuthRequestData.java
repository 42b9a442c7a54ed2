/*
 * Builds the ccAuthService element of a request: a run attribute plus optional transaction type,
 * follow-up auth type, SCA upgrade flag and offline marker, each left out when null.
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
 * The authorisation service of a request (ccAuthService).
 */
@Root(name = "ccAuthService", strict = false)
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public final class AuthRequestData implements IServiceRequest {
    /**
     * Defaults to true through the builder, so an auth service that is added runs unless
     * run(false) is set.
     */
    @Attribute(required = false)
    @Builder.Default
    private boolean run = true;

    /**
     * AuthServiceTransType has a converter that writes names in lower case, for example INQUIRY as
     * inquiry.
     */
    @Element(required = false)
    private AuthServiceTransType transType;

    @Element(required = false)
    private AuthType authType;

    @Element(required = false)
    private YesNoParam scaUpgrade;

    @Element(required = false)
    private String offline;

    /**
     * Reports the run attribute.
     */
    @Override
    public boolean shouldRun() {
        return run;
    }
}
