/*
 * Keeps a registry of open CustomDTXAction objects keyed by action name, or by name with the id
 * appended, and offers static one-shot reporting helpers. enterAction opens an action and first
 * ends any already open under the same key. getAction looks one up and hands back an EmptyAction
 * when none is open, so callers can chain reports without null checks, and leaveAction ends and
 * removes it. All map access locks the map itself, and the shared instance comes from getInstance.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper;

import java.util.HashMap;
import java.util.Map;

public class DynatraceWrapper {

    private static volatile DynatraceWrapper instance;
    /**
     * Keys are action + id with no separator, so "Printing" and "7" give "Printing7", while the
     * single-argument methods use the bare name.
     */
    private final Map<String, CustomDTXAction> actions = new HashMap<>();

    public CustomDTXActionInterface enterAction(String action, String id) {
        synchronized (actions) {
            // Re-entering a key first ends the existing action, so its log is handed to the logger
            // before the entry is replaced.
            if (actions.containsKey(action + id)) {
                leaveAction(action, id);
            }
            CustomDTXAction customDTXAction = new CustomDTXAction(this, action, id);
            actions.put(action + id, customDTXAction);
            return customDTXAction;
        }
    }

    public CustomDTXActionInterface enterAction(String action) {
        synchronized (actions) {
            if (actions.containsKey(action)) {
                leaveAction(action);
            }
            CustomDTXAction customDTXAction = new CustomDTXAction(this, action);
            actions.put(action, customDTXAction);
            return customDTXAction;
        }
    }

    public CustomDTXActionInterface getAction(String action, String id) {
        synchronized (actions) {
            CustomDTXAction customDTXAction = actions.get(action + id);
            if (customDTXAction != null) {
                return customDTXAction;
            } else {
                // A new EmptyAction is returned on each miss, and anything reported to it is
                // discarded.
                return new EmptyAction();
            }
        }
    }

    public CustomDTXActionInterface getAction(String action) {
        synchronized (actions) {
            CustomDTXAction customDTXAction = actions.get(action);
            if (customDTXAction != null) {
                return customDTXAction;
            } else {
                return new EmptyAction();
            }
        }
    }

    public void leaveAction(String action, String id) {
        synchronized (actions) {
            CustomDTXAction customDTXAction = actions.get(action + id);
            if (customDTXAction != null) {
                actions.remove(action + id);
                // CustomDTXAction.leaveAction calls removeAction on this wrapper, which locks the
                // same map again. Java monitors are reentrant, so the nested lock on this thread
                // does not block.
                customDTXAction.leaveAction();
            }
        }
    }

    public void leaveAction(String action) {
        synchronized (actions) {
            CustomDTXAction customDTXAction = actions.get(action);
            if (customDTXAction != null) {
                customDTXAction.leaveAction();
                actions.remove(action);
            }
        }
    }

    public void removeAction(String action, String id) {
        synchronized (actions) {
            actions.remove(action + id);
        }
    }

    public void removeAction(String action) {
        synchronized (actions) {
            actions.remove(action);
        }
    }

    /**
     * One-shot helpers build an action that is never put in the map, report at most one item and
     * end it at once. Ending it still calls removeAction, so it also drops any open action tracked
     * under the same key.
     */
    public static void quickReportAction(String actionName, String id) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName, id);
        action.leaveAction();
    }

    public static void quickReportAction(String actionName) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName);
        action.leaveAction();
    }

    public static void quickReportEvent(String actionName, String event) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName);
        action.reportEvent(event);
        action.leaveAction();
    }

    public static void quickReportEvent(String actionName, String id, String event) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName, id);
        action.reportEvent(event);
        action.leaveAction();
    }

    public static void quickReportValue(String actionName, String key, String value) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName);
        action.reportValue(key, value);
        action.leaveAction();
    }

    public static void quickReportValue(String actionName, String id, String key, String value) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName, id);
        // String.valueOf on a String argument only changes a null value into the text "null".
        action.reportValue(key, String.valueOf(value));
        action.leaveAction();
    }

    public static void quickReportError(String actionName, String key, Throwable throwable) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName);
        action.reportError(key, throwable);
        action.leaveAction();
    }

    public static void quickReportError(String actionName, String id, String key, Throwable throwable) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName, id);
        action.reportError(key, throwable);
        action.leaveAction();
    }

    public static void quickReportError(String actionName, String key, int errorCode) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName);
        action.reportError(key, errorCode);
        action.leaveAction();
    }

    public static void quickReportError(String actionName, String id, String key, int errorCode) {
        CustomDTXAction action = new CustomDTXAction(DynatraceWrapper.getInstance(), actionName, id);
        action.reportError(key, errorCode);
        action.leaveAction();
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully
     * constructed instance, and the second check inside the class lock stops two threads from both
     * creating one.
     */
    public static DynatraceWrapper getInstance() {
        if (instance == null) {  // First check to avoid locking each time
            synchronized (DynatraceWrapper.class) {
                if (instance == null) {  // Double-check inside the lock
                    instance = new DynatraceWrapper();
                    initDynatrace();
                }
            }
        }
        return instance;
    }

    private static void initDynatrace() {
    }
}
