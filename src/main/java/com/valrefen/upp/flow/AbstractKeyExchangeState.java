package com.valrefen.upp.flow;

import com.valrefen.upp.UppContext;

/**
 * A state that hands Interac MAC work to KeyExchangeState and takes it back. A failed key
 * exchange is recorded here, so the state reports it instead of the host's answer.
 */
abstract class AbstractKeyExchangeState extends AbstractUppDeviceState {
    boolean hasKeyError;
    String errorMessage;
    int errorCode;

    AbstractKeyExchangeState(final UppContext context) {
        super(context);
    }

    void setKeyError(final String errorMessage, final int errorCode) {
        this.hasKeyError = true;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    void clearKeyError() {
        this.hasKeyError = false;
        this.errorMessage = null;
        this.errorCode = 0;
    }
}
