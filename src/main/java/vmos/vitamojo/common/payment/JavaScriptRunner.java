package vmos.vitamojo.common.payment;

public interface JavaScriptRunner {
    /**
     * Evaluates a JavaScript call. ZalsaVel passes true for removeErrorListener only on success
     * results.
     */
    void evaluateJavascript(String script, boolean removeErrorListener, String printerId);
}
