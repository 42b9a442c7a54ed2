/*
 * Thin wrapper over the push SDK: constructing it starts the SDK for the given instance, and
 * subscribe clears existing interests first so the device keeps only the newest one.
 */
package vmos.vitamojo.common.pushNotification;

import android.content.Context;

import com.pusher.pushnotifications.PushNotifications;

public class Pusher {

    public Pusher(Context context, String instanceID) {
        PushNotifications.start(context, instanceID);
    }

    public void subscribe(String interest) {
        clearSubscriptions();
        PushNotifications.addDeviceInterest(interest);
    }

    public void clearSubscriptions() {
        if(PushNotifications.getDeviceInterests().size() > 0) {
            PushNotifications.clearDeviceInterests();
        }
    }

}
