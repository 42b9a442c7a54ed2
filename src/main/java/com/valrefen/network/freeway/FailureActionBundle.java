package com.valrefen.network.freeway;

/**
 * The action chosen for a failed exchange and the offline message the handler left.
 */
final class FailureActionBundle {
    private final FailureAction action;
    private final String message;

    FailureActionBundle(FailureAction action, String message) {
        this.action = action;
        this.message = message;
    }

    FailureAction getAction() {
        return action;
    }

    String getMessage() {
        return message;
    }
}
