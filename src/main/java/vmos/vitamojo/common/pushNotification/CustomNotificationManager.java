/*
 * Singleton that sets up push delivery and turns incoming order messages into system
 * notifications. The first getInstance call with arguments starts the push client, builds the
 * overlay banner and registers a high-importance vibrating channel; later calls return that same
 * instance. showNotification reads an order JSON from the message data, formats localized text
 * with the stored timezone, and posts a notification that reopens the activity.
 */
package vmos.vitamojo.common.pushNotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.LifecycleHandler;
import vmos.vitamojo.common.R;
import vmos.vitamojo.common.i18n.I18n;

public class CustomNotificationManager {

    private static CustomNotificationManager instance = null;
    private final Activity mainActivity;
    private String timezone;
    private final CustomNotification customNotification;
    private final Pusher pusher;

    /**
     * Runs once per process through getInstance; the channel ID "vmos_main" is repeated in
     * showNotification, so the two must change together.
     */
    private CustomNotificationManager(Activity activity, String instanceID, String timeZone) {
        String CHANNEL_ID = "vmos_main";
        CharSequence CHANNEL_NAME = "VMOS Main Channel";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        mainActivity = activity;
         pusher = new Pusher(mainActivity, instanceID);
         customNotification = new CustomNotification(mainActivity);
         this.timezone = timeZone;
         NotificationChannel notificationChannel =
                 new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
         notificationChannel.enableVibration(true);
         notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
         mainActivity.getSystemService(NotificationManager.class)
                 .createNotificationChannel(notificationChannel);
    }

    public void showNotification(Map<String, String> messageData) throws JSONException {
        // No system notification is posted while LifecycleHandler reports the activity as visible.
        if(LifecycleHandler.isActivityVisible()) {
            return;
        }
        String CHANNEL_ID = "vmos_main";
        // The "order" entry must be a JSON object string with serialNumber and pickupTime; a
        // missing or mistyped field throws JSONException to the caller.
        JSONObject order = new JSONObject(messageData.get("order"));
        Map<String, String> optional = new HashMap<>();
        optional.put("serialNumber", order.getString("serialNumber"));
        String newOrderTitle = I18n.t("pushNotifications:newOrder", optional);
        String newOrderText;

        // pickupTime is epoch milliseconds, converted to wall-clock time in the configured zone;
        // an unknown zone ID makes ZoneId.of throw.
        LocalDateTime pickupTime = Instant.ofEpochMilli(order.getLong("pickupTime")).atZone(ZoneId.of(this.timezone)).toLocalDateTime();
        // Same-day pickups show only hour and minute, e.g. "14:30"; other days put the date after
        // the time in year-month-day order.
        if(pickupTime.toLocalDate().equals(LocalDate.now(ZoneId.of(this.timezone)))) {
            optional.put("time", pickupTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
            newOrderText = I18n.t("pushNotifications:newOrderTodayFor", optional);
        } else {
            optional.put("time", pickupTime.format(DateTimeFormatter.ofPattern("HH:mm yyyy-MM-dd")));
            newOrderText = I18n.t("pushNotifications:newOrderFor", optional);
        }

        // The random value is both the PendingIntent request code and the notification ID, so each
        // order normally gets its own notification instead of replacing the last one.
        Random random = new Random();
        int rand = random.nextInt();
        Intent notificationIntent = new Intent(mainActivity, mainActivity.getClass());

        Notification notification = new NotificationCompat.Builder(mainActivity, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Vitamojo")
                .setContentText(newOrderText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(PendingIntent.getActivity(mainActivity, rand, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setOngoing(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .build();

        // The ongoing and no-clear flags keep the notification from being swiped or cleared away;
        // auto-cancel still removes it when tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager =
                (NotificationManager) mainActivity.getSystemService( mainActivity.NOTIFICATION_SERVICE);
        notificationManager.notify(rand, notification);
    }

    public void subscribe(String interest) {
        pusher.subscribe(interest);
    }

    public void clearSubscriptions() {
        pusher.clearSubscriptions();
    }

    public CustomNotification getCustomNotificationWindow() {
        return this.customNotification;
    }

    public void setTimezone(String timeZone) {
        this.timezone = timeZone;
    }

    /**
     * Arguments are used only on the first call; a later call with another timezone keeps the old
     * one, so setTimezone is the way to change it.
     */
    public static CustomNotificationManager getInstance(final Activity activity, String instanceID, String timeZone) {
        if (instance == null) {
            instance = new CustomNotificationManager(activity, instanceID, timeZone);
        }
        return instance;
    }

    /**
     * Returns null until the three-argument overload has run.
     */
    public static CustomNotificationManager getInstance() {
        return instance;
    }
}
