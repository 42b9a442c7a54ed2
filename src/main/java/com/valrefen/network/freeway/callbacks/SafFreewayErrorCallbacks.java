package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

/**
 * With store-and-forward: a transaction that could not reach Freeway is approved offline when the
 * offline rules allow it; a failure decision from Freeway is given up.
 */
public class SafFreewayErrorCallbacks implements FreewayErrorCallbacks {
    @Override
    public FailureAction requiresAction(FreewayErrorType errorType, FailureActionHandler handler) {
        if (errorType != FreewayErrorType.FAILURE_DECISION && handler.canApproveOffline()) {
            return FailureAction.APPROVE_OFFLINE_ACTION;
        }
        return FailureAction.ABORT_ACTION;
    }
}
