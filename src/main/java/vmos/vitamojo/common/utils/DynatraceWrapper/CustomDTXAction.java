/*
 * Collects values, events and errors for one named action into a DynatraceLoggerLog. On
 * leaveAction it hands that log to the DynatraceLogger singleton and drops the action from its
 * DynatraceWrapper's map. Every report method returns this, so calls can be chained before
 * leaveAction ends the action.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper;

import vmos.vitamojo.common.utils.DynatraceWrapper.Logger.DynatraceLogger;
import vmos.vitamojo.common.utils.DynatraceWrapper.Logger.DynatraceLoggerLog;

public class CustomDTXAction implements CustomDTXActionInterface {

    private final DynatraceLoggerLog log;
    private final DynatraceWrapper dynatraceWrapper;
    private final String actionName;
    private String id;

    public CustomDTXAction(DynatraceWrapper dynatraceWrapper, String action, String id) {
        // The log is labelled with the action name followed directly by the id, which matches the
        // map key DynatraceWrapper uses for this action.
        this.log = new DynatraceLoggerLog(action + id);
        this.dynatraceWrapper = dynatraceWrapper;
        this.actionName = action;
        this.id = id;
    }

    public CustomDTXAction(DynatraceWrapper dynatraceWrapper, String action) {
        this.log = new DynatraceLoggerLog(action);
        this.dynatraceWrapper = dynatraceWrapper;
        this.actionName = action;
    }

    @Override
    public CustomDTXAction reportValue(String key, String value) {
        log.reportValue(key, value);
        return this;
    }

    @Override
    public CustomDTXAction reportValue(String key, int value) {
        log.reportValue(key, value);
        return this;
    }

    @Override
    public CustomDTXAction reportValue(String key, long value) {
        log.reportValue(key, value);
        return this;
    }

    @Override
    public CustomDTXAction reportEvent(String event) {
        log.reportEvent(event);
        return this;
    }

    @Override
    public CustomDTXAction reportError(String key, Throwable throwable) {
        log.reportError(key, throwable);
        return this;
    }

    @Override
    public CustomDTXAction reportError(String key, int errorCode) {
        log.reportError(key, errorCode);
        return this;
    }

    /**
     * The key removed depends on which constructor ran. With an id it is the action name plus id,
     * otherwise the bare action name, so it matches the key the wrapper stored.
     */
    @Override
    public void leaveAction() {
        DynatraceLogger.getInstance().log(log);
        if (id != null) {
            dynatraceWrapper.removeAction(actionName, id);
        } else {
            dynatraceWrapper.removeAction(actionName);
        }
    }
}
