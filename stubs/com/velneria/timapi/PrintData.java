// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import java.util.List;

public class PrintData {
    private final List<Receipt> receipts;

    PrintData(List<Receipt> receipts) {
        this.receipts = receipts;
    }

    public List<Receipt> getReceipts() { return receipts; }
}
