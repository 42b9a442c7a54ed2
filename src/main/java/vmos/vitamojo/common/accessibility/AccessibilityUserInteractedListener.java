package vmos.vitamojo.common.accessibility;

// Interface for listening to user interactions with an accessibility service
public interface  AccessibilityUserInteractedListener {
    // Notifies the listener when the user interacts with the accessibility service
    void onUserInteracted();
}
