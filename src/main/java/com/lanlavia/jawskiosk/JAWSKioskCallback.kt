package com.lanlavia.jawskiosk

/**
 * This interface provides callback to communicate connection events between the SDK and the JAWS Kiosk service .
 */
public interface JAWSKioskCallback {

    /**
     * Event for when the JAWS Kiosk Accessibility service is connected.
     */
    public fun onServiceConnected()

    /**
     * Event for when the JAWS Kiosk Accessibility service is disconnected.
     */
    public fun onServiceDisconnected()

    /**
     * Event for when the JAWS Kiosk Accessibility service is unable to connect.
     * @param  error value to specify the reason why the service is unable to connect.
     */
    public fun onUnableToConnect(@JAWSConnectionErrors error: Int)

    /**
     * Event for when JAWS Kiosk SDK is destroyed.
     */
    public fun onDestroy() {}
}
