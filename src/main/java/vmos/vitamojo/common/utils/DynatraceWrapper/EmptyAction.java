/*
 * No-op implementation of the action contract. Every report method returns the same object
 * unchanged and leaveAction does nothing, so code holding a result of getAction can report and
 * leave whether or not a matching action was open.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper;

public class EmptyAction implements CustomDTXActionInterface {
    @Override
    public EmptyAction reportValue(String key, String value) {
        return this;
    }

    @Override
    public EmptyAction reportValue(String key, int value) {
        return this;
    }

    @Override
    public EmptyAction reportValue(String key, long value) {
        return this;
    }

    @Override
    public EmptyAction reportEvent(String event) {
        return this;
    }

    @Override
    public EmptyAction reportError(String key, Throwable throwable) {
        return this;
    }

    @Override
    public EmptyAction reportError(String key, int errorCode) {
        return this;
    }

    @Override
    public void leaveAction() {
        // Do nothing
    }
}
