/*
 * Forwards each JAWSKiosk user interaction to one AccessibilityUserInteractedListener and drops
 * the string the session passes.
 */
package vmos.vitamojo.common.accessibility;

import android.util.Log;

import com.lanlavia.jawskiosk.session.JAWSKioskUserAccessibilityInteractionsListener;

public class AccessibilityInteractionsListener implements JAWSKioskUserAccessibilityInteractionsListener {

    private AccessibilityUserInteractedListener listener;

    @Override
    public void onUnSubscribe() {
        Log.d("JAWSKiosk", "Unsubscribed from user interactions.");
    }

    @Override
    public void onUserInteracted(String s) {
        if (listener != null) {
            listener.onUserInteracted();
        }
    }

    public void addInteractionListener(AccessibilityUserInteractedListener accessibilityUserInteractedListener) {
        // A later call replaces the earlier listener; until one is set, interactions are ignored.
        listener = accessibilityUserInteractedListener;
    }
}
