/*
 * Names a currency group by its name attribute. Equality and hash use only the name, so groups
 * read separately with the same name act as one key in MonetaryValueGroups.
 */
package com.valrefen.network.freeway.saf;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A group whose stored offline amounts are added up together: the currency of the transactions.
 */
@Root(name = "monetaryValueGroup", strict = false)
public final class MonetaryValueGroup {
    @Attribute(name = "name")
    private final String name;

    /**
     * The annotated parameter lets Simple XML set the final field through the constructor.
     */
    public MonetaryValueGroup(@Attribute(name = "name") String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MonetaryValueGroup && name.equals(((MonetaryValueGroup) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
