/*
 * Describes the sender of a request as optional text elements of clientMetadata. Unlike most
 * models here it has no builder, so callers fill its public fields directly and the fluent getters
 * read them back.
 */
package com.valrefen.network.freeway.models;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Who sends a request: the application, selling system, middleware, library and device.
 */
@Root(name = "clientMetadata", strict = false)
@Getter
@Accessors(fluent = true)
public class ClientMetaData {
    /**
     * None of the fields is required, so any field left null is simply not written.
     */
    @Element(required = false)
    public String applicationUser;
    @Element(required = false)
    public String applicationName;
    @Element(required = false)
    public String applicationVersion;
    @Element(required = false)
    public String sellingSystemName;
    @Element(required = false)
    public String sellingSystemVersion;
    @Element(required = false)
    public String sellingMiddlewareName;
    @Element(required = false)
    public String sellingMiddlewareVersion;
    @Element(required = false)
    public String library;
    @Element(required = false)
    public String libraryVersion;
    @Element(required = false)
    public String environment;
    @Element(required = false)
    public String poiDeviceIdentifier;
}
