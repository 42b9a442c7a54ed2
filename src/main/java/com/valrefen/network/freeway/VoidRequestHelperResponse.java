package com.valrefen.network.freeway;

/**
 * The outcome of voidIncompleteTransaction: whether the transaction needed a void, how it was
 * handled and the void's answer when one came.
 */
public final class VoidRequestHelperResponse {
    private final boolean voidable;
    private final VoidResponseType type;
    private final TransactionResponse response;

    private VoidRequestHelperResponse(boolean voidable, VoidResponseType type, TransactionResponse response) {
        this.voidable = voidable;
        this.type = type;
        this.response = response;
    }

    static VoidRequestHelperResponse none(boolean voidable) {
        return new VoidRequestHelperResponse(voidable, VoidResponseType.NONE, null);
    }

    static VoidRequestHelperResponse reversal(VoidResponseType type) {
        return new VoidRequestHelperResponse(true, type, null);
    }

    static VoidRequestHelperResponse voided(TransactionResponse response) {
        return new VoidRequestHelperResponse(true, VoidResponseType.ONLINE, response);
    }

    /** An Interac void that failed and is sent again before the next transaction. */
    static VoidRequestHelperResponse pending() {
        return new VoidRequestHelperResponse(true, VoidResponseType.OFFLINE, null);
    }

    public boolean isVoidable() {
        return voidable;
    }

    public VoidResponseType getType() {
        return type;
    }

    public TransactionResponse getResponse() {
        return response;
    }
}
