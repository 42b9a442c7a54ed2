package com.valrefen.poilib.host;

/**
 * The account an Interac card holder pays from, with its code: 0 unspecified, 1 checking,
 * 2 savings.
 */
public enum AccountType {
    UNSPECIFIED(0),
    CHECKING(1),
    SAVINGS(2);

    private final int value;

    AccountType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
