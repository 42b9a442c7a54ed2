package com.cybetra.homesdk.systemManager;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cybetra.homesdk.R;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

/**
 * Extends AccountManager for the ACTION prefix, token checks and the intent and message helpers.
 * Inside this package the simple name System refers to this class, so java.lang.System must be
 * written out in full wherever it is needed.
 */
public class System extends AccountManager{

    private static final String ACTION_SET_TIMEZONE = ACTION + "SET_TIMEZONE";
    private static final String ACTION_GET_TIMEZONE = ACTION + "GET_TIMEZONE";
    private static final String ACTION_SET_DATE_TIME = ACTION + "SET_DATE_TIME";
    private static final String ACTION_SET_TIME_FORMAT = ACTION + "SET_TIME_FORMAT";
    private static final String ACTION_SET_LANGUAGE = ACTION + "SET_LOCALE";
    private static final String ACTION_GET_LANGUAGE = ACTION + "GET_LOCALE";
    private static final String ACTION_SET_NTP_POLL_INTERVAL = ACTION + "SET_NTP_POLL_INTERVAL";
    private static final String ACTION_GET_NTP_POLL_INTERVAL = ACTION + "GET_NTP_POLL_INTERVAL";
    /**
     * These action strings are matched exactly by the receiving side, including the dotted "SET."
     * segment, so they must not be reformatted.
     */
    private static final String ACTION_SCREEN_TURN_ON =  ACTION + "SET.SCREEN_TURN_ON";
    private static final String ACTION_SCREEN_TURN_OFF =  ACTION + "SET.SCREEN_TURN_OFF";
    private static final String ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE";
    private static final String ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE";
    private static final String ACTION_TEXT_EDIT_ASSIST_MENU = ACTION + "ACTION_TEXT_EDIT_ASSIST_MENU";


    private final String ACTION_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "SET_DEVICE_BACKLIGHTTIMEOUT";
    private final String ACTION_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "GET_DEVICE_BACKLIGHTTIMEOUT";

    private final String ACTION_SET_SCREEN_LOCK_PASSWORD = ACTION + "SET_SCREEN_LOCK_PASSWORD";
    private final String ACTION_SET_SCREEN_LOCK_PIN = ACTION + "SET_SCREEN_LOCK_PIN";
    private final String ACTION_ENABLE_HOME_BUTTON = ACTION + "ENABLE_HOME_BUTTON";
    private final String ACTION_DISABLE_HOME_BUTTON = ACTION + "DISABLE_HOME_BUTTON";
    private final String ACTION_ENABLE_POWER_BUTTON = ACTION + "ENABLE_POWER_BUTTON";
    private final String ACTION_DISABLE_POWER_BUTTON = ACTION + "DISABLE_POWER_BUTTON";


    /**
     * Method to wakeup the device from sleep
     *
     * @param context
     * @param token
     */
    public void wakeupScreen(Context context, String token){
        // This always goes as a broadcast, without a token check or a handler, so no result or
        // error is reported back.
        Intent intent = getEloIntent(context, token, ACTION_SCREEN_TURN_ON);
        context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
    }

    /**
     * This method turns ON the backlight on the Elo device.
     *
     * @param context
     * @param token
     * @param systemHandler
     */
    public void backlightTurnOn(Context context, String token, Handler systemHandler) {
        // Work runs only inside the verifyToken callback. Nothing is sent if the token does not
        // verify.
        verifyToken(context, token, systemHandler, result -> {
            if (isQVal() || isQPerf()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SCREEN_TURN_ON);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                startService(context, intent, systemHandler);
            } else {
                Intent intent = getEloIntent(context, token, ACTION_SCREEN_TURN_ON);
                context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            }
        });
    }

    /**
     * This method turns OFF the backlight on the Elo device.
     *
     * @param context
     * @param token
     * @param systemHandler
     */
    public void backlightTurnOff(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            if (isQVal() || isQPerf()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SCREEN_TURN_OFF);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                startService(context, intent, systemHandler);
            } else {
                Intent intent = getEloIntent(context, token, ACTION_SCREEN_TURN_OFF);
                context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            }
        });
    }

    /**
     * This method sets backlight timeout for Elo device.
     * @param context
     * @param token
     * @param backlightTimeout
     * @param systemHandler
     */
    public void setBacklightTimeOut(Context context, String token, int backlightTimeout, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            int timeout =backlightTimeout;
            // 0 means the backlight never times out
            if (timeout == 0) {
                timeout = Integer.MAX_VALUE;
            }
            // The range check reads backlightTimeout, not timeout. This lets a 0 that was just
            // turned into Integer.MAX_VALUE still pass. Accepted inputs run from 0 to 1800000 ms,
            // which is 30 minutes.
            if (backlightTimeout >=0 && backlightTimeout <= 1800000) {
                // When isQVal() or isQPerf() holds, the request goes as an explicit intent to
                // EloAPIService in com.elo.secure. Otherwise it goes as an ordered broadcast that
                // only receivers holding elo.permission.ELO_SECURE get.
                if (isQVal() || isQPerf()) {
                    Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DEVICE_BACKLIGHTTIMEOUT);
                    intent.putExtra("backlighttimeout", timeout);
                    intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "backlight timeout set to " + timeout);
                    startService(context, intent, systemHandler);
                } else {
                    Intent intent = getEloIntent(context, token, ACTION_SET_DEVICE_BACKLIGHTTIMEOUT);
                    intent.putExtra("backlighttimeout", timeout);
                    context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
                    PrintLog.i("backlight timeout set to " + timeout);
                    // In the broadcast branch, code 310 is posted as soon as the broadcast is
                    // sent, before any receiver has acted. Rejections can only come in later
                    // through the invalid-action receiver.
                    sendMessage(systemHandler, 310, "timeout set: " + timeout);
                    registerInvalidActionReceiver(context, systemHandler);
                }
            } else {
                PrintLog.e("Invalid backlight timer value '" + timeout +"' must be in [0-3600000]");
                // Out-of-range values post the same code 310 as success. Callers have to tell them
                // apart by the message text.
                sendMessage(systemHandler, 310, "Invalid timeout: " + timeout);
            }
        });

    }

    /**
     * This method get backlight timeout for Elo device.
     *
     * @param context
     * @param token
     * @param systemHandler
     */
    public void getBacklightTimeOut(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            if (isQVal() || isQPerf()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_DEVICE_BACKLIGHTTIMEOUT);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Get backlight timeout");
                startService(context, intent, systemHandler);
            } else {
                Intent intent = getEloIntent(context, token, ACTION_GET_DEVICE_BACKLIGHTTIMEOUT);
                // In the broadcast branch, the timeout value comes back through
                // BacklightTimeoutReceiver, the final receiver of the ordered broadcast, which
                // reports to systemHandler.
                context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", new BacklightTimeoutReceiver(systemHandler), null, -1, null, null);
                registerInvalidActionReceiver(context, systemHandler);
            }
        });
    }

    /**
     * API to set time zone of the device
     *
     * @param context
     * @param token
     * @param timezone
     */
    public void setTimeZone(Context context, String token, String timezone, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_TIMEZONE);
            intent.putExtra("TIMEZONE", timezone);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Timezone set to " + timezone);
            startService(context, intent, systemHandler);
        });
    }

    /**
     * API to get time zone of the device
     *
     * @param context
     * @param token
     */
    public void getTimeZone(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_TIMEZONE);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Getting TimeZone");
            startService(context, intent, systemHandler);
        });
    }

    public void getLanguage(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_LANGUAGE);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Getting Language");
            startService(context, intent, systemHandler);
        });
    }

    public void setLanguage(Context context, String token, String  locale,  Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_LANGUAGE);
            // The locale string is passed through unchecked. Validation, if any, is left to the
            // receiving service.
            intent.putExtra("LOCALE_VAL", (locale));
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Language set to " + locale);
            startService(context, intent, systemHandler);
        });
    }

    /**
     * API to set date and time of the device
     *
     * @param context
     * @param token
     * @param datetimeInput
     */
    public void setDateTime(Context context, String token, Long datetimeInput, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent datetimeActionIntent = getEloIntent(context, token, ACTION_SET_DATE_TIME);
            datetimeActionIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            // DATETIME is a boxed Long. Java resolves this to the Serializable overload of
            // putExtra, as in setAutoDateTime, which shares this action and extra.
            datetimeActionIntent.putExtra("DATETIME", datetimeInput);
            startService(context, datetimeActionIntent, systemHandler);
        });
    }

    /**
     * API to set the NTP poll interval of the device
     *
     * @param context
     * @param token
     * @param ntpPollInterval
     */
    public void setNTPPollInterval(Context context, String token, String ntpPollInterval, Boolean reboot_req, Handler systemHandler) {

        // Empty or null input is answered with code 326 before any parsing is tried.
        if(TextUtils.isEmpty(ntpPollInterval)) {
            sendMessage(systemHandler, 326, "Empty Interval");
            return;
        }

        // 15*60*1000 = 900000 ms, so only intervals of at least 15 minutes are forwarded. The
        // extra keeps the caller's original string, not the parsed number.
        if (Long.parseLong(ntpPollInterval) >= 15*60*1000) {
            Intent ntpActionIntent = getEloIntent(context, token, ACTION_SET_NTP_POLL_INTERVAL);
            ntpActionIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            ntpActionIntent.putExtra("POLLINTERVAL", ntpPollInterval);
            // reboot_req is a boxed Boolean and is passed on as given, including null.
            ntpActionIntent.putExtra("reboot_req",reboot_req);
            startService(context, ntpActionIntent, systemHandler);
        } else {
            sendMessage(systemHandler, 326, "Invalid interval");
        }
    }

    /**
     * API to get the NTP poll interval of the device
     *
     * @param context
     * @param token
     */

    public void getNTPPollInterval(Context context, String token, Handler systemHandler) {

        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_NTP_POLL_INTERVAL);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Getting NTP Poll Intervall");
            startService(context, intent, systemHandler);
        });
    }

    /**
     * API to set auto date and time of the device
     *
     * @param context
     * @param token
     * @param autoDateTime
     */
    public void setAutoDateTime(Context context, String token, boolean autoDateTime, Handler systemHandler) {

        verifyToken(context, token, systemHandler, result -> {
            // DATETIME is -1 when automatic date and time is requested and 1 otherwise. The same
            // extra carries an explicit value in setDateTime, so both methods must keep the same
            // key.
            Long datetimeInput = 1L;
            Intent datetimeActionIntent;

            if (autoDateTime) {
                datetimeInput = -1L;
            }
            datetimeActionIntent = getEloIntent(context, token, ACTION_SET_DATE_TIME);
            datetimeActionIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            datetimeActionIntent.putExtra("DATETIME", datetimeInput);
            startService(context, datetimeActionIntent, systemHandler);
        });
    }

    /**
     * API to set time format
     *
     * @param context
     * @param token
     * @param timeFormat
     */
    public void setTimeFormat(Context context, String token, boolean timeFormat, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent timeFormatActionIntent = getEloIntent(context, token, ACTION_SET_TIME_FORMAT);
            timeFormatActionIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            timeFormatActionIntent.putExtra("SET_TIME_FORMAT", timeFormat);
            startService(context, timeFormatActionIntent, systemHandler);
        });
    }

    /**
     * API to set network configuration of the device
     *
     * @param context
     * @param token
     * @param csvUri
     */
    public void setEloNetworkConf(Context context, String token, Uri csvUri, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Log.d("SYSTEM API", "setEloNetworkConf");
            String fileType = context.getContentResolver().getType(csvUri);
            // Only the two CSV MIME types are accepted. A null type from the resolver is rejected
            // the same way, with a log entry only and no handler message.
            if (fileType != null && (fileType.equals("text/csv") || fileType.equals("text/comma-separated-values"))) {
                // parseCSVFile fills the static CsvToJson.json. It has to succeed before json is
                // read, and the three configuration steps below all use that same object.
                if (CsvToJson.parseCSVFile(context, csvUri)) {
                    EloNetworkConfiguration eloNetworkConfiguration = new EloNetworkConfiguration();
                    // The steps run in order: set the current config, persist it to shared
                    // preferences, then start the setup with the token.
                    eloNetworkConfiguration.setCurrentEloNetworkConfigObj(context, CsvToJson.json);
                    eloNetworkConfiguration.saveNetworkConfSharedPref(context, CsvToJson.json);
                    eloNetworkConfiguration.processEloNetworkConfigSetup(context, token);
                } else {
                    Log.d("SYSTEM API", "Failed to parse network file!");
                    Toast.makeText(context, "Failed to parse network file!", Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e("SYSTEM API", "setEloNetworkConf: requires csv file format");
            }
        });
    }


    /**
     * Method to enable the power button on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void enablePowerButton(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_ENABLE_POWER_BUTTON);
            // The result message is posted right after the broadcast is sent, not after the device
            // confirms it. Enable and disable share code 317 and differ only in text.
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            PrintLog.d("Enabling Power Button");
            sendMessage(systemHandler, 317, "Power button enabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to disable the power button on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void disablePowerButton(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_DISABLE_POWER_BUTTON);
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            PrintLog.d("Disabling Power Button");
            sendMessage(systemHandler, 317, "Power button disabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to enable the home button on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void enableHomeButton(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_ENABLE_HOME_BUTTON);
            // Same pattern as the power button, with enable and disable sharing code 316.
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            PrintLog.d("Enabling Home Button");
            sendMessage(systemHandler, 316, "Home button enabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to disable the home button on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void disableHomeButton(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_DISABLE_HOME_BUTTON);
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            PrintLog.d("Disabling Home Button");
            sendMessage(systemHandler, 316, "Home button disabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to enabling Show More button inside volume panel on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void enableVPShowMore(Context context, String token,Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            // Code 331 is posted as soon as the service start is requested, whether or not the
            // change took effect.
            startService(context, intent, systemHandler);
            PrintLog.d("Enabling show more inside volume panel");
            sendMessage(systemHandler, 331, "VPShowMore enabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to disabling Show More button inside volume panel on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void disableVPShowMore(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, systemHandler);
            PrintLog.d("Disabling show more inside volume panel");
            sendMessage(systemHandler, 331, "VPShowMore disabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to enabling Text Editor Assist Menu on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void enableTextEditorAssistMenu(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_TEXT_EDIT_ASSIST_MENU);
            // Enable and disable share one action and differ only in the boolean "enable" extra.
            // Both report code 337.
            intent.putExtra("enable", true);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, systemHandler);
            PrintLog.d("Enabling Assist Menu for Text Editors");
            sendMessage(systemHandler, 337, "Text Editor Assist Menu enabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to disabling Text Editor Assist Menu on the Elo device
     * @param context
     * @param token
     * @param systemHandler
     */
    public void disableTextEditorAssistMenu(Context context, String token, Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntent(context, token, ACTION_TEXT_EDIT_ASSIST_MENU);
            intent.putExtra("enable", false);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, systemHandler);
            PrintLog.d("Disabling Assist Menu for Text Editors");
            sendMessage(systemHandler, 337, "Text Editor Assist Menu disabled");
            registerInvalidActionReceiver(context, systemHandler);
        });
    }

    /**
     * Method to set lockscreen password
     * @param context
     * @param token
     * @param password
     * @param autoUnlock
     * @param systemHandler
     */
    public void setLockScreenPassword(Context context, String token, String password, boolean autoUnlock, Handler systemHandler) {
        PrintLog.d("setLockScreenPassword");
        // Setting a password is a change from an empty old password, so both paths share the same
        // checks and extras.
        String oldPassword = "";
        changeLockScreenPassword(context, token, oldPassword, password, autoUnlock, systemHandler);
    }

    /**
     * Method to set lockscreen pin
     * @param context
     * @param token
     * @param pin
     * @param autoUnlock
     * @param systemHandler
     */
    public void setLockScreenPin(Context context, String token, String pin, boolean autoUnlock, Handler systemHandler)
    {
        PrintLog.d("setLockScreenPin");
        // Setting a PIN is a change from an empty old PIN, which reuses changeLockScreenPin.
        String oldPin = "";
        changeLockScreenPin(context, token, oldPin, pin, autoUnlock, systemHandler);
    }

    /**
     * Method to change lockscreen password
     * @param context
     * @param token
     * @param oldPassword
     * @param newPassword
     * @param autoUnlock
     * @param systemHandler
     */
    public void changeLockScreenPassword(Context context, String token, String oldPassword, String newPassword, boolean autoUnlock, Handler systemHandler) {

        verifyToken(context, token, systemHandler, result -> {
            int result1 = Settings.Secure.getInt(context.getContentResolver(), "cybetra_multiapp_mode", -1);
            Log.d("SYSTEM API", "multiApp sdk - " + result1);

            String deviceMode = Settings.Secure.getString(context.getContentResolver(), "elo_device_mode");
            Log.e("SYSTEM API", "connect = " + deviceMode);

            // The request is refused only when cybetra_multiapp_mode reads exactly 0 and
            // elo_device_mode is present and not "connect". A missing multi-app setting reads as
            // -1, and a missing device mode is null; either one lets the request through.
            if (result1 == 0 && (deviceMode != null && !deviceMode.equals("connect"))) {
                sendMessage(systemHandler, 311, "Cannot set password in single app mode");
                return;
            }

            PrintLog.d("changeLockScreenPassword");

            Intent changeLockScreenPasswordIntent = getEloIntentWithFlag(context, token, ACTION_SET_SCREEN_LOCK_PASSWORD);

            changeLockScreenPasswordIntent.putExtra("old_password", oldPassword);
            changeLockScreenPasswordIntent.putExtra("new_password", newPassword);
            // ask_on_boot is always the inverse of auto_unlock, so both extras carry the same
            // choice.
            changeLockScreenPasswordIntent.putExtra("ask_on_boot", !autoUnlock);
            changeLockScreenPasswordIntent.putExtra("auto_unlock", autoUnlock);

            startService(context, changeLockScreenPasswordIntent, systemHandler);
        });
    }

    /**
     * Method to change lockscreen pin
     * @param context
     * @param token
     * @param oldPin
     * @param newPin
     * @param autoUnlock
     * @param systemHandler
     */
    public void changeLockScreenPin(Context context, String token, String oldPin, String newPin, boolean autoUnlock, Handler systemHandler)
    {

        verifyToken(context, token, systemHandler, result -> {
            int result1 = Settings.Secure.getInt(context.getContentResolver(), "cybetra_multiapp_mode", -1);
            Log.d("SYSTEM API", "multiApp sdk - " + result1);

            String deviceMode = Settings.Secure.getString(context.getContentResolver(), "elo_device_mode");
            Log.e("SYSTEM API", "connect = " + deviceMode);

            // Same single-app rule as for passwords, but the refusal is reported with code 400
            // instead of 311.
            if (result1 == 0 && (deviceMode != null && !deviceMode.equals("connect"))) {
                sendMessage(systemHandler, 400, "Cannot set pin in single app mode");
                return;
            }

            PrintLog.d("changeLockScreenPin");

            Intent changeLockScreenPinIntent = getEloIntentWithFlag(context, token, ACTION_SET_SCREEN_LOCK_PIN);

            // The PIN travels under the same old_password and new_password keys as a password.
            // Only the action tells them apart.
            changeLockScreenPinIntent.putExtra("old_password", oldPin);
            changeLockScreenPinIntent.putExtra("new_password", newPin);
            changeLockScreenPinIntent.putExtra("ask_on_boot", !autoUnlock);
            changeLockScreenPinIntent.putExtra("auto_unlock", autoUnlock);

            startService(context, changeLockScreenPinIntent, systemHandler);
        });

    }

    /**
     * Runs with a null handler, so token failures and errors here are not reported to the caller.
     */
    public void startActivityFromForegroundService(Context context, String token, Intent intent, Service service) {
        verifyToken(context, token, null, result -> {
            // The channel is created before the builder names it, because on Android 8.0 and later
            // a notification posted to a channel that does not exist is not shown.
            createNotificationChannel(context, "ForegroundServiceChannel");
            String notificationContextText = "Elo SDK Foreground Service Notification";
            String notificationContextTitle = "ELO SDK";
            Notification notification = new NotificationCompat.Builder(context, "ForegroundServiceChannel").setContentTitle(notificationContextTitle)
                    .setContentText(notificationContextText).setSmallIcon(R.drawable.ic_stat_name).build();
            try {
                // startForeground needs a non-zero notification id, and id 1 is used here. A
                // failure is only printed, and the activity start below is still tried.
                service.startForeground(1, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Intent finalIntent = intent;
            try {
                // The caller's intent is started unchanged. Any exception, for example a missing
                // activity or a background start restriction, is printed and swallowed.
                context.startActivity(finalIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
