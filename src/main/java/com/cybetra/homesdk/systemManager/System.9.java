package com.cybetra.homesdk.systemManager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import java.util.Locale;

import org.json.JSONObject;

/**
 * <p>Defines all System APIs supported in KIOSK MODE</p>
 * <li>{@link #setVolumeLevel(Context, String, Handler, String, int)} - Set the Volume levels </li>
 * <li>{@link #enableAdb(Context, String, Handler)} - Enable Adb</li>
 * <li>{@link #disableAdb(Context, String, Handler)} - Disable Adb</li>
 * <li>{@link #spFirmwareUpgrade(Context, String, Handler)} - Secure Processor Firmware Upgrade</li>
 * <li>{@link #customPortAdb(Context, String, Handler, String)} - Configure Adb Port</li>
 * <li>{@link #getStickyCybetraMode(Context, String, Handler)}</li>
 * <li>{@link #setStickyCybetraMode(Context, String, boolean, Handler)}</li>
 * <li>{@link #enableRecentBtn(Context, String, Handler)}</li>
 * <li>{@link #disableRecentBtn(Context, String, Handler)} </li>
 * <li>{@link #ShowUsbPortInfo(Context, String, Handler)} </li>
 */
public class System extends AccountManager {

    /**
     * These two action names are public, so changing a suffix also changes the action other code
     * sends or matches.
     */
    public static final String ACTION_STICKY_BOOT_MODE = System.ACTION + "STICKY_BOOT_MODE";
    public static final String ACTION_GET_STICKY_BOOT_MODE = System.ACTION + "GET_STICKY_BOOT_MODE";
    private static final String ACTION_VOLUME_CONTROL = System.ACTION + "SET_VOLUME_CONTROL";
    private static final String ACTION_ENABLE_ADB = System.ACTION + "ENABLE_ADB";
    private static final String ACTION_DISABLE_ADB = System.ACTION + "DISABLE_ADB";
    private static final String ACTION_CUSTOM_PORT_ADB = System.ACTION + "CUSTOM_PORT_ADB";
    private final String ACTION_ENABLE_ELOLOGGING = System.ACTION + "ENABLE_ELOLOGGING";
    private static final String ACTION_SECURE_PROCESSOR_FIRMWARE_UPGRADE = System.ACTION + "SECURE_PROCESSOR_FIRMWARE_UPGRADE";
    private static final String ACTION_GET_SECURE_PROCESSOR_FIRMWARE_STATUS = System.ACTION + "GET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String ACTION_SET_SECURE_PROCESSOR_FIRMWARE_STATUS = System.ACTION + "SET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String ACTION_SET_NOTIFICATIONS_STATUS = System.ACTION + "SET_NOTIFICATION_STATUS";
    private static final String ACTION_SET_COPY_PASTE_MODE = System.ACTION + "SET_COPY_PASTE_MODE";
    private static final String ACTION_SET_VIRTUAL_KEYBOARD = System.ACTION + "SET_VIRTUAL_KEYBOARD";
    private static final String ACTION_SET_DARK_THEME = System.ACTION + "SET_DARK_THEME";
    /**
     * Shared by all instances and overwritten by ShowUsbPortInfo.
     */
    private static JSONObject usbinfo = new JSONObject();
    private final String ACTION_ENABLE_RECENT_BUTTON = System.ACTION + "ENABLE_RECENT_BUTTON";
    private final String ACTION_DISABLE_RECENT_BUTTON = System.ACTION + "DISABLE_RECENT_BUTTON";
    private Handler systemHandler;

    public static final String ACTION_BLUETOOTH_ENABLE_DISABLE = System.ACTION + "BLUETOOTH_ENABLE_DISABLE";
    public static final String ACTION_SET_AUDIO_DEVICE = System.ACTION +"SET_AUDIO_DEVICE";
    public static final String ACTION_SHOWTAPS_ENABLE_DISABLE = System.ACTION + "SHOWTAPS_ENABLE_DISABLE";

    /*
     * Create Notification Channel
     */
    private void createNotificationChannel(Context serviceContext, String channelId) {
        // NotificationChannel exists only from API 26. IMPORTANCE_HIGH lets notifications on this
        // channel make sound and appear as heads-up.
        NotificationChannel serviceChannel = new NotificationChannel(
                channelId,
                "ForegroundServiceChannel",
                NotificationManager.IMPORTANCE_HIGH
        );
        NotificationManager manager = serviceContext.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(serviceChannel);
    }

    /*
     * Send Response
     */
    private void sendPasswordResponse(Bundle resultExtras, int what) {
        String response = "Unknown Error";
        // RESPONSE_CODE is checked before RESPONSE_VALUE, so RESPONSE_VALUE is ignored whenever
        // both are present. When neither key is present, nothing is sent at all.
        if (resultExtras.containsKey("RESPONSE_CODE")) {
            int code = resultExtras.getInt("RESPONSE_CODE", 0);

            switch (code) {
                case 0:
                    response = "Failed to set password";
                    break;
                case 1:
                    response = "Password set successfully";
                    break;
                // Codes other than 0 and 1 keep the "Unknown Error" text but are still sent.
                default:
                    break;
            }

            // The reply goes to systemHandler, not to a caller's handler, and is dropped when
            // systemHandler is null.
            if (systemHandler != null) {
                sendMessage(systemHandler, what, response);
            }
        } else if (resultExtras.containsKey("RESPONSE_VALUE")) {
            int code = resultExtras.getInt("RESPONSE_VALUE", 0);

            switch (code) {
                case 0:
                    response = "Failed to set password";
                    break;
                case 1:
                    response = "Password set successfully";
                    break;
                default:
                    break;
            }

            if (systemHandler != null) {
                sendMessage(systemHandler, what, response);
            }
        }
    }

    /**
     * Same key precedence and handler rules as sendPasswordResponse, with PIN wording. A code of 0
     * covers both a failed operation and a wrong PIN.
     */
    private void sendPinResponse(Bundle resultExtras, int what) {
        String response = "Unknown Error";
        if (resultExtras.containsKey("RESPONSE_CODE")) {
            int code = resultExtras.getInt("RESPONSE_CODE", 0);

            switch (code) {
                case 0:
                    response = "Either operation has failed or the Wrong pin has been entered";
                    break;
                case 1:
                    response = "Pin set successfully";
                    break;
                default:
                    break;
            }

            if (systemHandler != null) {
                sendMessage(systemHandler, what, response);
            }
        } else if (resultExtras.containsKey("RESPONSE_VALUE")) {
            int code = resultExtras.getInt("RESPONSE_VALUE", 0);

            switch (code) {
                case 0:
                    response = "Either operation has failed or the Wrong pin has been entered";
                    break;
                case 1:
                    response = "Pin set successfully";
                    break;
                default:
                    break;
            }

            if (systemHandler != null) {
                sendMessage(systemHandler, what, response);
            }
        }
    }

    /*
     * Volume Control
     * Application Requires Elo
     */
    public void setVolumeLevel(Context context, String token, Handler handler, String types, int level) {

        // The intent is built inside the callback handed to verifyToken, so nothing is sent to the
        // service from this method directly.
        verifyToken(context, token, handler, bundle -> {

                    Intent in = getEloIntentWithFlag(context, token, ACTION_VOLUME_CONTROL);
                    in.putExtra("volume_type", types);
                    // The level is forwarded as given. No range is enforced here for either the
                    // level or the volume type.
                    in.putExtra("value", level);
                    // Every request in this class is addressed explicitly to EloAPIService in
                    // com.elo.secure. The service is chosen by component name, while the action
                    // string selects the operation.
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Set volume type: " + types + " value " + level);
                    startService(context, in, handler);
                }
        );
    }

    /*
     * Set Copy Paste Mode
     * Application Requires Elo
     */
    public void setCopyPasteMode(Context context, String token, Handler handler, String status) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntentWithFlag(context, token, ACTION_SET_COPY_PASTE_MODE);
                    in.putExtra("copyPasteMode", status);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Set Copy Paste Mode: " + status);
                    startService(context, in, handler);
                }
        );
    }

    /*
     * Set Virtual Keyboard
     * Application Requires Elo
     */
    public void setVirtualKeyBoard(Context context, String token, Handler handler, String status) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntentWithFlag(context, token, ACTION_SET_VIRTUAL_KEYBOARD);
                    in.putExtra("virtualKeyboard", status);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Set Virtual Keyboard: " + status);
                    startService(context, in, handler);
                }
        );
    }

    /*
     * Enable/Disable Elo Logging
     * Application Requires Elo
     */
    public void enableEloLogging(Context context, String token, Handler handler, Boolean status) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntent(context, token, ACTION_ENABLE_ELOLOGGING);
                    in.putExtra("eloLoggingStatus", status);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Set Log Enable/Disable value: " + status);
                    startService(context, in, handler);
                }
        );
    }

    /*
     * Custom Adb Port
     * Application Requires Elo
     */

    public void customPortAdb(Context context, String token, Handler handler, String port) {

        verifyToken(context, token, handler, bundle -> {

            Intent in = getEloIntentWithFlag(context, token, ACTION_CUSTOM_PORT_ADB);
            in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            in.putExtra("portNumber", port);
            Log.d("SYSTEM API", "Set Custom ADB TCP port ");
            startService(context, in, handler);
        });
    }

    /*
     * Enable Adb
     * Application Requires Kiosk
     */

    public void enableAdb(Context context, String token, Handler handler) {

        verifyToken(context, token, handler, bundle -> {

            // Models matching 7in, M60 or M100 are refused with code 349 and no intent is sent to
            // the service.
            if (is7PayDevice() || isM60Device() || isM100Device()) {
                sendMessage(systemHandler, 349, "Changing adb state is not allowed on payment devices");
            } else {
                Intent in = getEloIntentWithFlag(context, token, ACTION_ENABLE_ADB);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Enable ADB ");
                startService(context, in, handler);
            }
        });
    }

    /*
     * Disable Adb
     * Application Requires Kiosk
     */

    public void disableAdb(Context context, String token, Handler handler) {

        verifyToken(context, token, handler, bundle -> {

            // Same payment-model guard as enableAdb, reported with code 350.
            if (is7PayDevice() || isM60Device() || isM100Device()) {
                sendMessage(systemHandler, 350, "Changing adb state is not allowed on payment devices");
            } else {
                Intent in = getEloIntentWithFlag(context, token, ACTION_DISABLE_ADB);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Disable ADB ");
                startService(context, in, handler);
            }
        });
    }

    private boolean isDarkOn(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Only the night bits of uiMode are compared. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both count as light.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // SYSTEM: Toggle Dark Mode
    public void toggleDarkMode(Context context, String token, Handler handler) {
        verifyToken(context, token, handler, bundle -> {
            Intent in = getEloIntentWithFlag(context, token, ACTION_SET_DARK_THEME);
            in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            // The new value is the opposite of the caller context's current night mode. For
            // example, if uiMode has UI_MODE_NIGHT_YES set, "darkTheme" is sent as false.
            in.putExtra("darkTheme", !isDarkOn(context));
            Log.d("SYSTEM API", "toggle dark mode");
            startService(context, in, handler);
        });
    }

    // SYSTEM: Enable/Disable Notification
    public void setNotificationStatus(Context context, String token, Handler handler, boolean status) {
        verifyToken(context, token, handler, bundle -> {
            // Value models get code 404 and the notification setting is never forwarded.
            if (isValueDevice()) {
                Log.e("SYSTEM API", "setNotificationStatus: Not supported for Value devices");
                sendMessage(handler, 404, "Not supported for Value devices");
            } else {
                Intent in = getEloIntentWithFlag(context, token, ACTION_SET_NOTIFICATIONS_STATUS);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                in.putExtra("notification_status", status);
                startService(context, in, handler);
            }
        });
    }

    /*
     * Detect M60 Device
     */
    public boolean isM60Device() {
        // Substring match on Build.MODEL, so any model name containing "M60" counts.
        return android.os.Build.MODEL.contains("M60");
    }

    /*
     * Detect isM50 Device
     */
    public boolean isM50Device() {
        return android.os.Build.MODEL.contains("M50");
    }

    /*
     * Detect isM100 Device
     */
    public boolean isM100Device() {
        // "M100" does not contain "M60", so the M60 and M100 checks never match the same single
        // token.
        return android.os.Build.MODEL.contains("M100");
    }

    /*
     * Detect 7-Pay Device
     */

    public boolean is7PayDevice() {
        // Matches any model name containing "7in", not only one exact model.
        return android.os.Build.MODEL.contains("7in");
    }

    /*
     * Secure Processor FW upgrade
     */
    public boolean spFirmwareUpgrade(Context context, String token, Handler handler) {
        // The return value only reflects the M60 model check. True means the token check was
        // started, not that the upgrade ran; the outcome arrives on the handler.
        if (isM60Device()) {
            verifyToken(context, token, handler, bundle -> {
                Intent in = getEloIntentWithFlag(context, token, ACTION_SECURE_PROCESSOR_FIRMWARE_UPGRADE);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                startService(context, in, handler);
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Enable/Disable sticky CybeTra mode after reboot
     *
     * @param context             Application context
     * @param token               Application token
     * @param stickyCybetraStatus user preference to enable/disable sticky CybeTra mode
     */
    public void setStickyCybetraMode(Context context, String token, boolean stickyCybetraStatus, Handler handler) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntentWithFlag(context, token, ACTION_STICKY_BOOT_MODE);
                    in.putExtra("eloStickBootMode", stickyCybetraStatus);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "setStickyCybetraMode: stickyMode: " + stickyCybetraStatus);
                    startService(context, in, handler);
                }
        );
    }

    /**
     * Get sticky CybeTra mode boot status
     *
     * @param context Application context
     * @param token   Application token
     */
    public void getStickyCybetraMode(Context context, String token, Handler handler) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntentWithFlag(context, token, ACTION_GET_STICKY_BOOT_MODE);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "getStickyCybetraMode: ");
                    startService(context, in, handler);
                }
        );
    }

    /**
     * Enable Recent Button
     */
    public void enableRecentBtn(Context context, String token, Handler handler) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntent(context, token, ACTION_ENABLE_RECENT_BUTTON);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Enable Recent Button");
                    startService(context, in, handler);
                }
        );
    }

    /*
     * Disable Recent Button
     */
    public void disableRecentBtn(Context context, String token, Handler handler) {

        verifyToken(context, token, handler, bundle -> {
                    Intent in = getEloIntent(context, token, ACTION_DISABLE_RECENT_BUTTON);
                    in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Enable Recent Button");
                    startService(context, in, handler);
                }
        );
    }

    /**
     * M60 specific function
     * Sets the secure processor firmware status.
     *
     * @param token  Application Token
     * @param status fwStatus Set True/False
     * @return True on M60 devices, false otherwise.
     */
    public boolean changeFirmwareStatus(Context context, String token, final Handler handler, boolean status) {
        // As with spFirmwareUpgrade, true only means the device is an M60 and the request was
        // handed to verifyToken.
        if (isM60Device()) {
            verifyToken(context, token, handler, bundle -> {
                Intent in = getEloIntentWithFlag(context, token, ACTION_SET_SECURE_PROCESSOR_FIRMWARE_STATUS);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                in.putExtra("fwStatus", status);
                startService(context, in, handler);
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * M60 specific function
     * Requests the secure processor firmware status.
     *
     * @param token Application Token
     * @return True on M60 devices, false otherwise.
     */

    public boolean getSpFirmwareStatus(Context context, String token, Handler handler) {
        // True only means the request was started on an M60. The status itself is delivered
        // through the handler.
        if (isM60Device()) {

            verifyToken(context, token, handler, bundle -> {
                Intent in = getEloIntentWithFlag(context, token, ACTION_GET_SECURE_PROCESSOR_FIRMWARE_STATUS);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                startService(context, in, handler);
            });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reads the details of the attached USB peripherals and
     * notifies the {@link Handler} with code 409.
     */
    public void ShowUsbPortInfo(Context context, String token, Handler handler) {

        verifyToken(context, token, handler, bundle -> {

            UsbPortInfo getusbportinfo = new UsbPortInfo();
            // usbinfo is static, so each call replaces the snapshot shared by every System
            // instance.
            usbinfo = getusbportinfo.getAttachedPeripheralDetail(context);
            String usbinfomsg = usbinfo.toString();
            // The handler receives the peripheral details as a JSON string under code 409.
            sendMessage(handler, 409, usbinfomsg);

        });

    }

    /**
     * Switch between Single App Mode and Multi-App Mode
     * only allowed on core and control
     *
     * @param context app context
     * @param token   registered tokens
     * @param handler message pass
     * @param status  "Enable" and "Disable"
     *                UI Call back is sent thought {@link Handler handler}
     */
    public void changeAppMode(Context context, String token, Handler handler, String status) {
        verifyToken(context, token, handler, bundle -> {
            String mode = readSystemProperty("persist.sys.devicemode");
            String message;
            // The device mode property is compared without regard to case. Any mode other than
            // control or core only gets the explanatory 407 message, and nothing is broadcast.
            if (mode.equalsIgnoreCase("control") || mode.equalsIgnoreCase("core")) {
                Log.d("SYSTEM API", "changeAppMode: sendbroadcast");
                Intent in = new Intent();
                // This is an implicit broadcast carrying only an action, so every registered
                // receiver for that action gets the status string.
                in.setAction("com.elotouch.ic.athens.action.SET_APP_MODE");
                in.putExtra("status", status);
                context.sendBroadcast(in);
                // Any status other than "Enable" (in any case) is reported as Single App Mode. The
                // message reflects the requested mode, not a confirmed change.
                message = status.equalsIgnoreCase("Enable") ? "Multi-App Mode" : "Single App Mode";
            } else {
                message = "This API is supported in control and core mode";
            }
            // Code 407 is sent in both branches, right after the broadcast, without waiting for
            // any receiver.
            sendMessage(handler, 407, message);
        });
    }

    /**
     * Enable/Disable bluetooth
     *
     * @param token   Application Token
     * @param handler Use to return Values
     * @param status  True or false
     */
    public void setBluetooth(Context context, String token, Boolean status, Handler handler) {
        /*
         * Context: Context of application
         * Token: Application access token
         * Handler: to pass the messages
         * Status: true for enabling Bluetooth
         */
        verifyToken(context, token, handler, bundle -> {
            // Bluetooth changes are forwarded only when isQPerf or isQVal holds. Every other
            // device gets code 417.
            if ((isQPerf() || isQVal())) {
                Intent in = getEloIntentWithFlag(context, token, ACTION_BLUETOOTH_ENABLE_DISABLE);
                in.putExtra("BLE_STATE", status);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "enableBluetooth: " + status);
                startService(context, in, handler);
            } else {
                PrintLog.e("enableBluetooth - Operation is not supported in this Android version");
                sendMessage(handler, 417, "This API is available only on Android 10");
            }
        });
    }

    /**
     * Function to manage Audio device
     * Determines whether to use internal device or Usb-Audio as the output device
     *
     * @param context
     * @param token
     * @param status  True for external device and False for internal device
     * @param handler
     */
    public void setAudioDevice(Context context, String token, Boolean status, Handler handler) {
        verifyToken(context, token, handler, bundle -> {
            Intent in = getEloIntentWithFlag(context, token, ACTION_SET_AUDIO_DEVICE);
            in.putExtra("EXTERNAL_SPEAKER", status);
            in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, in, handler);
            // Code 420 is sent right after startService returns, so it reports that the request
            // was dispatched, not what the service did.
            sendMessage(handler, 420, "Successfully set Audio device.");
        });
    }

    /**
     * Enable/Disable Showtaps
     *
     * @param context
     * @param token
     * @param status  True to enable and False to disable
     * @param handler
     */
    public void setShowTaps(Context context, String token, Boolean status, Handler handler) {
        verifyToken(context, token, handler, bundle -> {
            Intent in = getEloIntentWithFlag(context, token, ACTION_SHOWTAPS_ENABLE_DISABLE);
            in.putExtra("ST_STATE", status);
            in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "enableShowTaps: " + status);
            startService(context, in, handler);
        });
    }

    private boolean isValueDevice() {

        String model = Build.MODEL;
        // Locale.ENGLISH keeps lowercasing independent of the device locale, so the "val" and
        // "usbc-v" matches do not change under locales such as Turkish. Any model containing
        // either substring counts.
        return model.toLowerCase(Locale.ENGLISH).contains("val")
                || model.toLowerCase(Locale.ENGLISH).contains("usbc-v");
    }

    /**
     * Turns a backlight timeout reply into a handler message: 310 with the timeout, 53 when the
     * key is absent, 35 when there is no bundle. Every message is skipped when the handler is
     * null.
     */
    private class BacklightTimeoutReceiver extends BroadcastReceiver {

        private final Handler handler;

        public BacklightTimeoutReceiver(Handler handler1) {
            this.handler = handler1;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.i("backlight TimeoutListener - onReceive()");
            // With true, getResultExtras returns an empty Bundle when no extras were set, so a
            // reply without the "backlighttimeout" key is reported as code 53.
            Bundle bundle = getResultExtras(true);
            if (null != bundle) {
                String msg = "backlighttimeout";

                int timeout = 0;
                if (bundle.containsKey(msg)) {
                    timeout = bundle.getInt(msg);
                    // Integer.MAX_VALUE is reported to the handler as 0 rather than as the raw
                    // value, so code 310 always carries a value from 0 up to Integer.MAX_VALUE -
                    // 1.
                    if (timeout == Integer.MAX_VALUE) {
                        PrintLog.d("timeout changed to: " + timeout);
                        timeout = 0;
                    }
                    if (handler != null) {
                        sendMessage(handler, 310, Integer.toString(timeout));
                    }
                } else {
                    PrintLog.e("backlightTimeoutListener - INVALID TOKEN");
                    if (handler != null) {
                        sendMessage(handler, 53, "Invalid Token. Request not allowed.");
                    }
                }
            } else {
                PrintLog.e("backlightTimeoutListener - timer null");
                if (handler != null) {
                    sendMessage(handler, 35, "BackLight timer null");
                }
            }

        }

    }
}
