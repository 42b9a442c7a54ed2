package vmos.vitamojo.common.accessibility;

// Interface for listening to changes in the connection status of an accessibility service
public interface AccessibilityServiceConnectionListener {
    // Notifies the listener about the current status of the accessibility service
    void onServiceStatusChanged(boolean isConnected);
}
