package vmos.vitamojo.common.accessibility;

import android.content.Context;

import com.lanlavia.jawskiosk.JAWSKiosk;

// This class is used to manage accessibility features
public class Accessibility {
    private final Context context;
    /**
     * One callback instance is both handed to JAWSKiosk in init and given every listener, so
     * listeners added before or after init reach the same chain.
     */
    private final ConnectionCallback connectionCallback = new ConnectionCallback();

    // Constructor to initialize the accessibility manager
    public Accessibility(Context context) {
        this.context = context;
    }

    // Initialize the JAWSKiosk connection with the connection callback
    public void init() {
        JAWSKiosk.initialize(this.context, connectionCallback);
    }

    // Add an accessibility service listener to the manager
    public void addAccessibilityServiceConnectionListener(AccessibilityServiceConnectionListener accessibilityServiceConnectionListener) {
        // Only one connection listener is held down the chain; a second call replaces the first.
        connectionCallback.addAccessibilityServiceConnectionListener(accessibilityServiceConnectionListener);
    }

    // Add an accessibility interactions listener to the manager
    public void addAccessibilityInteractionsListener(AccessibilityUserInteractedListener accessibilityUserInteractedListener) {
        connectionCallback.addAccessibilityInteractionsListener(accessibilityUserInteractedListener);
    }
}
