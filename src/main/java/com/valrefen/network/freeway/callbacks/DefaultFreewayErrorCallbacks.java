package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

/**
 * Without store-and-forward: every failed transaction is given up (and reversed when needed).
 */
public class DefaultFreewayErrorCallbacks implements FreewayErrorCallbacks {
    @Override
    public FailureAction requiresAction(FreewayErrorType errorType, FailureActionHandler handler) {
        return FailureAction.ABORT_ACTION;
    }
}
