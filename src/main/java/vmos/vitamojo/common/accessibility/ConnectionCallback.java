/*
 * Callback handed to JAWSKiosk.initialize. When the service connects, it registers its own
 * AccessibilityEventListener on the session. The add methods pass listeners straight through to
 * that event listener, so they can be set before the connection exists. Disconnects and connection
 * failures are only logged, not passed to any listener.
 */
package vmos.vitamojo.common.accessibility;

import android.util.Log;

import com.lanlavia.jawskiosk.JAWSKiosk;
import com.lanlavia.jawskiosk.JAWSKioskCallback;

public class ConnectionCallback implements JAWSKioskCallback {

    private final AccessibilityEventListener accessibilityEventListener = new AccessibilityEventListener();

    @Override
    public void onServiceConnected() {
        Log.d("JAWSKiosk", "Service connected successfully.");
        // Registration happens here, so no session events arrive before the service connects.
        JAWSKiosk.INSTANCE.getSession().registerJAWSKioskEventListener(accessibilityEventListener);
    }

    @Override
    public void onServiceDisconnected() {
        Log.d("JAWSKiosk", "Service disconnected.");
    }

    @Override
    public void onUnableToConnect(int i) {
        Log.e("JAWSKiosk", "Unable to connect to JAWSKiosk service. Error code: " + i);
    }

    @Override
    public void onDestroy() {
    }

    public void addAccessibilityServiceConnectionListener(AccessibilityServiceConnectionListener accessibilityServiceConnectionListener) {
        accessibilityEventListener.addAccessibilityServiceConnectionListener(accessibilityServiceConnectionListener);
    }

    public void addAccessibilityInteractionsListener(AccessibilityUserInteractedListener accessibilityUserInteractedListener) {
        accessibilityEventListener.addAccessibilityInteractionsListener(accessibilityUserInteractedListener);
    }
}
