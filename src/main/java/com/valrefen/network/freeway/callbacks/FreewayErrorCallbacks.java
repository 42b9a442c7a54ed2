package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

/**
 * Chooses what happens to a transaction whose exchange with Freeway failed.
 */
public interface FreewayErrorCallbacks {
    FailureAction requiresAction(FreewayErrorType errorType, FailureActionHandler handler);
}
