/*
 * Fixed set of action names for DynatraceWrapper. Each constant carries the string used as the
 * action name, read through getAction, and that string can differ from the constant's own name.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper;

public enum DTXActionName {
    WEBVIEW("WebView"),
    ZALSAVEL("ZalsaVel"),
    ADYEN_LOCAL("AdyenLocal"),
    FREEDOM_PAY("ValreFen"),
    ELAVON("Elavon"),
    PRINTER_DISCOVERY("PrinterDiscovery"),
    PRINTING("Printing"),
    JAVASCRIPT_INTERFACE("JavaScriptInterface");

    private final String action;

    DTXActionName(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
