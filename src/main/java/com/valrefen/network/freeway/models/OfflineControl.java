/*
 * Holds offline handling settings: a dtk text, a retry count and a cao flag fixed at YES.
 */
package com.valrefen.network.freeway.models;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Getter
@Accessors(fluent = true)
public final class OfflineControl {
    /**
     * Static and final, so cao is one shared constant with the same value for every instance, not
     * per-object state.
     */
    @Element(required = false)
    static final YesNoParam cao = YesNoParam.YES;

    @Element(name = "dtk", required = false)
    final String dtk;

    @Element(name = "retryCount", required = false)
    final Integer retryCount;

    /**
     * Leaves dtk and retryCount null.
     */
    public OfflineControl() {
        this(null, null);
    }

    /**
     * Stores the flag as the text "true" or "false" and boxes the count. For example, (true, 3)
     * gives dtk "true" and retryCount 3.
     */
    public OfflineControl(boolean dtk, int retryCount) {
        this(dtk ? "true" : "false", retryCount);
    }

    private OfflineControl(@Element(name = "dtk") String dtk, @Element(name = "retryCount") Integer retryCount) {
        this.dtk = dtk;
        this.retryCount = retryCount;
    }
}
