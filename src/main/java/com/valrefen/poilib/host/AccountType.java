package com.valrefen.poilib.host;

public enum AccountType {
    UNSPECIFIED,
    CHECKING,
    SAVINGS
}
