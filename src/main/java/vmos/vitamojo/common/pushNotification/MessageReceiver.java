/*
 * Push messaging callback that forwards each message's data map to the notification manager once
 * that manager exists; until then messages are dropped, and any failure is only logged.
 */
package vmos.vitamojo.common.pushNotification;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.pusher.pushnotifications.fcm.MessagingService;

public class MessageReceiver extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            CustomNotificationManager manager = CustomNotificationManager.getInstance();
            if (manager != null) {
                manager.showNotification(message.getData());
            }
        } catch (Exception e) {
            Log.d("push notifications", e.getMessage());
        }
    }

}
