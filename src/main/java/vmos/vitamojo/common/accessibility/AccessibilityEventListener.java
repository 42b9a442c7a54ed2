/*
 * Receives session events from JAWSKiosk once ConnectionCallback has registered it, and turns
 * session start and stop into true and false calls on one AccessibilityServiceConnectionListener.
 * When the session becomes ready, it subscribes its own AccessibilityInteractionsListener, so user
 * interactions reach whatever listener was handed down through the add methods.
 */
package vmos.vitamojo.common.accessibility;

import android.util.Log;

import com.lanlavia.jawskiosk.JAWSKiosk;
import com.lanlavia.jawskiosk.session.JAWSKioskEventListener;

public class AccessibilityEventListener implements JAWSKioskEventListener {

    /**
     * This is a single slot and stays null until set; while it is null, start and stop only log.
     */
    private AccessibilityServiceConnectionListener serviceConnectionListener;

    private final AccessibilityInteractionsListener accessibilityInteractionsListener = new AccessibilityInteractionsListener();

    @Override
    public void onJAWSKioskSessionStart() {
        Log.d("JAWSKiosk", "JAWSKiosk session started.");
        if (serviceConnectionListener != null) {
            serviceConnectionListener.onServiceStatusChanged(true);
        }
    }

    @Override
    public void onJAWSKioskSessionStop() {
        Log.d("JAWSKiosk", "JAWSKiosk session stopped.");
        if (serviceConnectionListener != null) {
            serviceConnectionListener.onServiceStatusChanged(false);
        }
    }

    @Override
    public void onJAWSKioskSessionReady() {
        Log.d("JAWSKiosk", "JAWSKiosk session is ready.");
        // The subscription waits for the ready event, but the interactions listener exists from
        // construction, so a listener added before or after this call is still reached.
        JAWSKiosk.INSTANCE.getSession().subscribeToUserAccessibilityInteractions(accessibilityInteractionsListener);
    }

    @Override
    public void onJAWSKioskSessionPause() {
        Log.d("JAWSKiosk", "JAWSKiosk session paused.");
    }

    @Override
    public void onJAWSKioskSessionResume() {
        Log.d("JAWSKiosk", "JAWSKiosk session resumed.");
    }

    @Override
    public void onJAWSKioskAccessibilityServiceEnabled() {
        Log.d("JAWSKiosk", "JAWSKiosk accessibility service enabled.");
    }

    @Override
    public void onJAWSKioskAccessibilityServiceDisabled() {
        Log.d("JAWSKiosk", "JAWSKiosk accessibility service disabled.");
    }

    /**
     * Replaces any earlier listener rather than adding a second one.
     */
    public void addAccessibilityServiceConnectionListener(AccessibilityServiceConnectionListener accessibilityServiceConnectionListener) {
        this.serviceConnectionListener = accessibilityServiceConnectionListener;
    }

    public void addAccessibilityInteractionsListener(AccessibilityUserInteractedListener accessibilityUserInteractedListener) {
        accessibilityInteractionsListener.addInteractionListener(accessibilityUserInteractedListener);
    }
}
