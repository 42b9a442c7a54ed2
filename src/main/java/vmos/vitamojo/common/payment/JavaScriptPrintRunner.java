/*
 * Runs a post-printing script for a printer and may supply a store UUID.
 */
package vmos.vitamojo.common.payment;

import java.util.Optional;

public interface JavaScriptPrintRunner {
    void triggerPostPrintingJS(String script, boolean isAsync, String printerId);
    Optional<String> extractStoreUUID();
}
