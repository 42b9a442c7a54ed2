// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.model;

import java.util.List;

public class LoginResponse {
    private final GlobalStatus globalStatus;
    private final List<Integer> extendedResultList;
    private final List<Currency> currencyList;

    public LoginResponse(GlobalStatus globalStatus, List<Integer> extendedResultList, List<Currency> currencyList) {
        this.globalStatus = globalStatus;
        this.extendedResultList = extendedResultList;
        this.currencyList = currencyList;
    }

    public GlobalStatus getGlobalStatus() { return globalStatus; }
    public List<Integer> getExtendedResultList() { return extendedResultList; }
    public List<Currency> getCurrencyList() { return currencyList; }
}
