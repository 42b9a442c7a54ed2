package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A field that Freeway named in its reply as invalid.
 */
@Root(name = "invalidField", strict = false)
public class InvalidField {
    @Text(required = false)
    private String name;

    public String getName() {
        return name;
    }
}
