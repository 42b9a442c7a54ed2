/*
 * Turns keystrokes from a keyboard-style barcode scanner into whole barcode strings and hands them
 * to the scanner manager. Each key-down with a printable character is added to a buffer, and Enter
 * posts a main-thread task that reads the buffer, clears it and passes the text on. On creation it
 * reports app data to the Dynatrace wrapper and records whether a hardware QWERTY keyboard is
 * attached, then updates that on configuration changes. Releasing volume-down opens a domain
 * dialog when the env property is "fb", and payment or refund activity results are forwarded.
 */
package vmos.vitamojo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.Objects;

import vmos.vitamojo.common.INTENT_REQ_ID;
import vmos.vitamojo.common.utils.DynatraceWrapper.CustomDTXActionInterface;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.DynatraceWrapper.Logger.DynatraceLogger;
import vmos.vitamojo.common.utils.Storage;

public abstract class BaseBarcodeActivity extends BaseActivity {

    private String sessionId;

    /**
     * Collects characters between Enter presses; only touched on the main thread, by
     * dispatchKeyEvent and by the runnable posted to the main-looper handler.
     */
    private final StringBuilder barcodeBuilder = new StringBuilder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable processBarcodeRunnable = new Runnable() {
        @Override
        public void run() {
            String barcodeInput = barcodeBuilder.toString();
            Log.d("BarcodeProcessing", "Processing barcode: " + barcodeInput);
            // The buffer is cleared before the hand-off, so the next scan starts empty even if
            // processBarcodeInput throws.
            barcodeBuilder.setLength(0);
            getScannerManager().processBarcodeInput(barcodeInput);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomDTXActionInterface action = DynatraceWrapper.getInstance().enterAction("Application bootstrapping");

        // MyApplication sets this prefix before its own super.onCreate, so it is already available
        // when any activity is created.
        sessionId = ((MyApplication) getApplication()).getSessionIdPrefix();
        DynatraceLogger.getInstance().setGlobalColumn("breadcrumbs", sessionId);

        // A failure while reading app data is reported on the same action, so leaveAction below
        // still runs.
        try {
            action.reportValue("Application data", getAppData());
        } catch (Exception e) {
            action.reportError("Get application data", e);
        }

        action.leaveAction();

        checkExternalKeyboardConnection();
    }

    private void checkExternalKeyboardConnection() {
        Configuration config = getResources().getConfiguration();
        // Counts as connected only when the device reports a QWERTY keyboard that is not hidden;
        // for example, a keyboard type of KEYBOARD_NOKEYS gives false.
        boolean isConnected = config.keyboard == Configuration.KEYBOARD_QWERTY &&
                config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        getScannerManager().setIsExternalKeyboardConnected(isConnected);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeats the same test on the new configuration, so the scanner manager follows keyboards
        // that are attached or removed while the activity is alive.
        boolean isConnected = newConfig.keyboard == Configuration.KEYBOARD_QWERTY &&
                newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        getScannerManager().setIsExternalKeyboardConnected(isConnected);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down drops a pending processing run. For example, after "123" and Enter a
            // run is posted; if another key arrives before it runs, that run is cancelled and the
            // key joins the buffer, so the next Enter processes "123" plus that key.
            handler.removeCallbacks(processBarcodeRunnable);

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                handler.post(processBarcodeRunnable);
            } else if (!isNonPrintableKey(event.getUnicodeChar())) {
                char keyChar = (char) event.getUnicodeChar();
                barcodeBuilder.append(keyChar);
            }

            // Key-downs still go through normal dispatch, so a focused view also receives the
            // scanner's keys.
            return super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // Objects.equals keeps a missing env property from matching, so the dialog opens only
            // for exactly "fb".
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN &&
                    Objects.equals(prop.getProperty("env"), "fb")) {
                showInputDialog(this);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private boolean isNonPrintableKey(int unicodeChar) {
        return unicodeChar == 0;
    }

    private void showInputDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter the domain");

        final EditText inputField = new EditText(context);
        inputField.setText(prop.getProperty("domain")); // Set the previous value
        builder.setView(inputField);

        // OK applies the entered domain three ways: in the prop object, by reloading through
        // updateWebViewUrl, and saved under "temp/domain" through Storage.
        builder.setPositiveButton("OK", (dialog, which) -> {
            String domain = inputField.getText().toString();
            prop.setProperty("domain", domain);
            updateWebViewUrl(domain);
            Storage storage = new Storage(this);
            storage.save("temp/domain", domain);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        builder.show();
    }

    public void updateWebViewUrl(String domain) {
        loadUrl(domain);
        getConfiguration().setDomain(domain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only payment and refund request codes are routed on; any other code is just logged.
        if (requestCode == INTENT_REQ_ID.REQUEST_CODE_PAYMENT.getIntentReqId() || requestCode == INTENT_REQ_ID.REQUEST_CODE_REFUND.getIntentReqId()) {
            getZalsaVel().paymentResult(requestCode, resultCode, data);
        } else {
            Log.i("onActivityResult", "onActivityResult: NOT HANDLED REQUEST CODE");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
