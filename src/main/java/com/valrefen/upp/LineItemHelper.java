package com.valrefen.upp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the line items shown on the device during a line item transaction.
 */
public class LineItemHelper {
    private final List<String> lineItems = new ArrayList<>();
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void addLineItem(final String lineItem) {
        lineItems.add(lineItem);
        active = true;
    }

    public List<String> getLineItems() {
        return lineItems;
    }

    /**
     * @param deactivate also ends the line item display, not only its items.
     */
    public void clearLineItems(final boolean deactivate) {
        lineItems.clear();
        if (deactivate) {
            active = false;
        }
    }
}
