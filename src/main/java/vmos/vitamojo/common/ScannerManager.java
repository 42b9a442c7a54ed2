/*
 * Routes barcode scans from two sources to JavaScript handlers through a JavaScriptRunner. The
 * constructor builds an ELOScanner subclass whose scan callback evaluates a handler string, while
 * keyboard-style input arrives through processBarcodeInput and is turned into a call of the
 * handler stored by enableScanning. enableScanning chooses between the two paths: it prefers the
 * ELOScanner when that scanner has scannerInfo, and uses keyboard input only when
 * setIsExternalKeyboardConnected has reported a keyboard. processBarcodeInput drops all input
 * until enableScanning(true, ...) has chosen the keyboard path.
 */
package vmos.vitamojo.common;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

import vmos.vitamojo.common.payment.JavaScriptRunner;
import vmos.vitamojo.common.scanner.ELOScanner;

public class ScannerManager {

    private ELOScanner eloScanner;
    private final Activity activity;
    private JavaScriptRunner javaScriptRunner;
    private String hidScannerSuccessHandler;
    public boolean isExternalKeyboardConnected = false;
    public boolean isKeyBoardScanningEnabled = false;

    public ScannerManager(Activity activity, JavaScriptRunner javaScriptRunner) {
        this.activity = activity;
        this.javaScriptRunner = javaScriptRunner;
        initScanner();
    }

    // Creates and initializes the ELO scanner
    private void initScanner() {
        // A failure is printed and swallowed, so the manager still works for keyboard scanning; if
        // the constructor throws, eloScanner stays null and the null checks in enableScanning send
        // callers to the keyboard path.
        try {
            eloScanner = new ELOScanner(activity) {
                @Override
                protected void onScanSuccess(String handler, String barcode) {
                    // The handler string is evaluated as given; the barcode is not appended here,
                    // unlike in processBarcodeInput.
                    javaScriptRunner.evaluateJavascript(handler, true, "BARCODE SCAN SUCCESS");
                }

            };
            eloScanner.init();
        } catch (Exception e) {
            System.out.println("Unable to connect scanner: " + e.getMessage());
        }
    }

    public void setIsExternalKeyboardConnected(boolean connected) {
        this.isExternalKeyboardConnected = connected;
    }

    public void processBarcodeInput(String barcode) {
        if (isKeyBoardScanningEnabled) {
            Log.d("Common", "Barcode scanned via keyboard based scanner: " + barcode);

            // A null or empty handler drops the barcode with an error log; with handler "onScan"
            // and barcode 12"3 the evaluated code is onScan("12\"3").
            if (hidScannerSuccessHandler != null && !hidScannerSuccessHandler.isEmpty()) {
                // Quote the barcode as a JavaScript string literal so it cannot break out of the call
                String handler = hidScannerSuccessHandler + "(" + JSONObject.quote(barcode) + ")";
                if (javaScriptRunner != null) {
                    javaScriptRunner.evaluateJavascript(handler, true, "KEYBOARD BARCODE SCAN SUCCESS");
                }
            } else {
                Log.e("Common", "No success handler defined for keyboard barcode input.");
            }
        } else {
            Log.d("Common", "Received barcode input, but keyboard scanning is not enabled. Ignoring.");
        }
    }

    /**
     * Exceptions from the scanner propagate to the caller.
     */
    public void startEloScanner(JSONObject data) throws Exception {
        eloScanner.startScanner(data);
    }

    // Enables or disables the ELO scanner, falling back to a keyboard-based scanner
    public boolean enableScanning(boolean bool, String handler) {
        // The handler is stored on every call, including when disabling, so a disable call
        // replaces the handler used by later scans.
        hidScannerSuccessHandler = handler;
        if (eloScanner != null) {
            eloScanner.successHandler = handler;
            eloScanner.keepScannerEnabled = bool;
        }

        if (bool) {
            // Clearing the keyboard flag first keeps keyboard input from being dispatched while
            // the ELOScanner is active; if connecting or enabling throws, control falls through to
            // the keyboard check.
            if (eloScanner != null && eloScanner.scannerInfo != null) {
                isKeyBoardScanningEnabled = false;
                try {
                    eloScanner.connectToScanner();
                    return eloScanner.enableScanning(true);
                } catch (Exception e) {
                    Log.e("Common", "Error enabling ELOScanner: " + e.getMessage());
                }
            }

            // If ELOScanner is not available, check if a keyboard-based scanner is connected
            if (isExternalKeyboardConnected) {
                isKeyBoardScanningEnabled = true;
                return true; // Assume external keyboard scanning works
            }
            return false;
        } else {
            // If using keyboard scanning, just stop tracking it
            isKeyBoardScanningEnabled = false;
            try {
                if (eloScanner != null && eloScanner.scannerInfo != null) {
                    return eloScanner.enableScanning(false);
                }
            } catch (Exception e) {
                Log.e("Common", "Error disabling ELOScanner: " + e.getMessage());
                return false;
            }
            // Disabling reports success when no ELO scanner is in use.
            return true;
        }
    }
}
