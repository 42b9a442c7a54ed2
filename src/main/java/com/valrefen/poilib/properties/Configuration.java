/*
 * An immutable name/value pair, as listed by PoiDeviceProperties.getAdditionalConfigurations;
 * neither part is checked for null.
 */
package com.valrefen.poilib.properties;

/**
 * One name/value pair of a device's extra configuration.
 */
public class Configuration {
    private final String name;
    private final String value;

    public Configuration(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
