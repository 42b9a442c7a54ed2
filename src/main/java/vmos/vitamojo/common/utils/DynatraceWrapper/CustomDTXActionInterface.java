/*
 * Chainable reporting contract for an action. CustomDTXAction records what is reported,
 * EmptyAction ignores it, and leaveAction ends the action.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper;

public interface CustomDTXActionInterface {
    CustomDTXActionInterface reportValue(String key, String value);

    CustomDTXActionInterface reportValue(String key, int value);

    CustomDTXActionInterface reportValue(String key, long value);

    CustomDTXActionInterface reportEvent(String event);

    CustomDTXActionInterface reportError(String key, Throwable throwable);

    CustomDTXActionInterface reportError(String key, int errorCode);

    void leaveAction();
}
