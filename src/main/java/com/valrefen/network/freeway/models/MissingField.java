package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A field that Freeway named in its reply as missing.
 */
@Root(name = "missingField", strict = false)
public class MissingField {
    @Text(required = false)
    private String name;

    public String getName() {
        return name;
    }
}
