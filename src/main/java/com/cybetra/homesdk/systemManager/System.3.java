package com.cybetra.homesdk.systemManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

/**
 * Entry point for system-setting responses. It decodes the broadcasts that come back for each
 * request and forwards them to systemHandler as a result code plus a text message.
 */
public class System extends AccountManager {

    /**
     * Each action string is ACTION plus a suffix. The suffix must match exactly what the
     * responding side broadcasts, so renaming a constant is harmless but changing its string
     * breaks matching.
     */
    public static final String RESPONSE_SET_LOCATION = ACTION + "RESPONSE_SET_LOCATION";
    public static final String RESPONSE_STICKY_BOOT_MODE = ACTION + "RESPONSE_STICKY_BOOT_MODE";

    /**
     * The suffix of each private action need not repeat its constant name. Matching in onReceive
     * uses only the string value.
     */
    private static final String RESPONSE_ACTION_SILENT_SHUTDOWN = ACTION + "RESPONSE_SILENT_SHUTDOWN";
    private static final String ACTION_SET_HOME_BAR = ACTION + "SET_HOME_BAR";
    private static final String RESPONSE_DISABLE_STATUSBAR = ACTION + "RESPONSE_DISABLE_STATUSBAR";
    private static final String RESPONSE_DISABLE_STATUSBAR_INVISIBLE = ACTION + "RESPONSE_DISABLE_STATUSBAR_INVISIBLE";
    private static final String RESPONSE_AUTO_USB_PERMISSION = ACTION + "RESPONSE_ACTION_AUTO_USB_PERMISSION";
    private static final String RESPONSE_SET_NAVIGATION_BAR = ACTION + "RESPONSE_SET_NAVIGATION_BAR";
    private static final String RESPONSE_SET_HOME_BAR = ACTION + "RESPONSE_SET_HOME_BAR";

    private static final String RESPONSE_SCAN_BCR = ACTION + "RESPONSE_SCAN_BCR";
    private static final String RESPONSE_ENABLE_BCR = ACTION + "RESPONSE_ENABLE_BCR";
    private static final String RESPONSE_SET_STATUS_BAR = ACTION + "RESPONSE_SET_STATUS_BAR";

    private static final String RESPONSE_SET_GRANT_ALL_PERMISSION = ACTION + "RESPONSE_SET_GRANT_ALL_PERMISSION";
    private static final String RESPONSE_SET_PLAYPROTECT = ACTION + "RESPONSE_SET_PLAYPROTECT";

    private static final String ACTION_RESPONSE_GET_HOME_BAR = ACTION + "RESPONSE_GET_HOME_BAR";
    private static final String ACTION_RESPONSE_GET_STATUSBAR = ACTION + "RESPONSE_GET_STATUSBAR";

    private static final String RESPONSE_GET_NAVIGATION_BAR = ACTION + "RESPONSE_GET_NAVIGATION_BAR";
    private static final String RESPONSE_GET_STATUS_BAR = ACTION + "RESPONSE_GET_STATUS_BAR";
    private static final String RESPONSE_GET_GRANT_ALL_PERMISSION = ACTION + "RESPONSE_GET_GRANT_ALL_PERMISSION";
    private static final String RESPONSE_GET_PLAYPROTECT = ACTION + "RESPONSE_GET_PLAYPROTECT";

    private static final String RESPONSE_ENABLE_STAR_HARDWARE_INTERFACE = ACTION + "RESPONSE_ENABLE_STAR_PRINTER";
    private static final String RESPONSE_SET_EDITOR_SHOW_OPTION = ACTION + "RES_SET_EDITOR_SHOW_OPTION";
    private static final String RESPONSE_SET_WEBVIEW_INTERFACE_OPTION = ACTION + "RES_SET_WEBVIEW_INTERFACE_OPTION";
    private static final String RESPONSE_SET_ORIENTATION = ACTION + "RESPONSE_SET_ORIENTATION";
    private static final String RESPONSE_SET_TIMEZONE = ACTION + "RESPONSE_SET_TIMEZONE";
    private static final String RESPONSE_GET_TIMEZONE = ACTION + "RESPONSE_GET_TIMEZONE";

    private static final String RESPONSE_SET_LOCALE = ACTION + "RESPONSE_SET_LOCALE";
    private static final String RESPONSE_GET_LOCALE = ACTION + "RESPONSE_GET_LOCALE";
    private static final String RESPONSE_ENABLE_IDLE_MODE_TILE = ACTION + "RESPONSE_ENABLE_IDLE_MODE_TILE";
    private static final String RESPONSE_SET_IDLE_MODE = ACTION + "RESPONSE_SET_IDLE_MODE";

    private static final String RESPONSE_SET_DPI = ACTION + "RESPONSE_SET_DPI";
    private static final String RESPONSE_GET_DPI = ACTION + "RESPONSE_GET_DPI";
    private static final String RESPONSE_SET_SCREEN_SIZE = ACTION + "RESPONSE_SET_SCREEN_SIZE";
    private static final String RESPONSE_GET_SCREEN_SIZE = ACTION + "RESPONSE_GET_SCREEN_SIZE";
    private static final String RESPONSE_SET_NTP_SERVER_TIME = ACTION + "RESPONSE_SET_NTP_SERVER_TIME";
    private static final String RESPONSE_GET_NTP_SERVER_TIME = ACTION + "RESPONSE_GET_NTP_SERVER_TIME";

    /**
     * Receives every response broadcast. Nothing is forwarded unless isValidTokenAction accepts
     * the action and the intent carries extras. In either of those cases the broadcast is dropped
     * with no message to the handler.
     */
    private final BroadcastReceiver systemListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PrintLog.d("systemListener - onReceive " + action);
            Log.d("SYSTEM API", "onReceive: systemListener action"+action);
            if (isValidTokenAction(action, systemHandler)) {
                Bundle extras = intent.getExtras();
                // Holds only the text decoded from an int RESPONSE_VALUE. It is copied into
                // message1 before sending and is otherwise unused.
                String message = "";
                if (extras != null) {
                    // Map the response action to the result code passed to the handler
                    int resultCode;
                    // The first matching branch wins. Several actions share one result code, so
                    // the handler cannot tell them apart by code alone: 304 (navigation bar and
                    // home bar set), 305 (status bar set and disable), 307, 308, 310, 319, 320,
                    // 326, 336, 341 and 360.
                    if (RESPONSE_SCAN_BCR.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "RESPONSE_SCAN_BCR");
                        resultCode = 362;
                    } else if (RESPONSE_ENABLE_BCR.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "RESPONSE_ENABLE_BCR");
                        resultCode = 361;
                    } else if (RESPONSE_SET_NAVIGATION_BAR.equalsIgnoreCase(action)) {
                        resultCode = 304;
                    } else if (RESPONSE_ACTION_SILENT_SHUTDOWN.equalsIgnoreCase(action)) {
                        resultCode = 418;
                    } else if (RESPONSE_SET_ENABLE_OR_DISABLE_LOGS.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: Enable/Disble Logs");
                        resultCode = 346;
                    } else if (RESPONSE_SET_PLAYPROTECT.equalsIgnoreCase(action)) {
                        resultCode = 312;
                    } else if (RESPONSE_SET_STATUS_BAR.equalsIgnoreCase(action)) {
                        resultCode = 305;
                    } else if (RESPONSE_SET_LOCATION.equalsIgnoreCase(action)) {
                        resultCode = 359;
                    } else if (RESPONSE_SET_BLUETOOTH_PAIRING_CONFIRMATION.equalsIgnoreCase(action)) {
                        resultCode = 347;
                    } else if (RESPONSE_SET_GRANT_ALL_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = 306;
                    } else if (RESPONSE_GET_NAVIGATION_BAR.equalsIgnoreCase(action)) {
                        resultCode = 307;
                    } else if (RESPONSE_GET_PLAYPROTECT.equalsIgnoreCase(action)) {
                        resultCode = 313;
                    } else if (RESPONSE_GET_STATUS_BAR.equalsIgnoreCase(action)) {
                        resultCode = 308;
                    } else if (RESPONSE_GET_GRANT_ALL_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = 309;
                    } else if (RESPONSE_DISABLE_STATUSBAR.equalsIgnoreCase(action) || RESPONSE_DISABLE_STATUSBAR_INVISIBLE.equalsIgnoreCase(action)) {
                        resultCode = 305;
                    } else if (RESPONSE_ENABLE_ACCESSIBILITY_SERVICES.equalsIgnoreCase(action)) {
                        resultCode = 370;
                    } else if (RESPONSE_SET_SCREEN_LOCK_PASSWORD.equalsIgnoreCase(action)) {
                        // Password and PIN responses have their own senders. They return here and
                        // skip all RESPONSE_CODE and RESPONSE_VALUE decoding and the shared send
                        // below.
                        sendPasswordResponse(extras, 311);
                        return;
                    } else if (RESPONSE_SET_SCREEN_LOCK_PIN.equalsIgnoreCase(action)) {
                        sendPinResponse(extras, 400);
                        return;
                    } else if (RESPONSE_SET_RESERVE_LOG_SPACE.equalsIgnoreCase(action)) {
                        resultCode = 314;
                    } else if (RESPONSE_SET_MULTI_CLIENT_IME.equalsIgnoreCase(action)) {
                        resultCode = 364;
                    }
                    else if (RESPONSE_SET_PASSWORD_STAT.equalsIgnoreCase(action)){
                        resultCode = 367;
                    } else if (RESPONSE_GET_RESERVE_LOG_SPACE.equalsIgnoreCase(action)) {
                        resultCode = 315;
                    } else if (RESPONSE_GET_MULTI_CLIENT_IME.equalsIgnoreCase(action)) {
                        resultCode = 363;
                    } else if (RESPONSE_CHANGE_WIFI_STATE.equalsIgnoreCase(action)) {
                        resultCode = 342;
                    } else if (ACTION_RESPONSE_GET_HOME_BAR.equalsIgnoreCase(action)) {
                        resultCode = 307;
                    } else if (ACTION_RESPONSE_GET_STATUSBAR.equalsIgnoreCase(action)) {
                        resultCode = 308;
                    } else if (RESPONSE_SET_HOME_BAR.equalsIgnoreCase(action)) {
                        resultCode = 304;
                    } else if (ACTION_SET_HOME_BAR.equalsIgnoreCase(action)) {
                        resultCode = 304;
                    } else if (RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT.equalsIgnoreCase(action) || RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT.equalsIgnoreCase(action)) {
                        resultCode = 310;
                    } else if (RESPONSE_SET_EDITOR_SHOW_OPTION.equalsIgnoreCase(action)) {
                        resultCode = 318;
                    } else if (RESPONSE_SET_WEBVIEW_INTERFACE_OPTION.equalsIgnoreCase(action)) {
                        resultCode = 338;
                    } else if (RESPONSE_ENABLE_STAR_HARDWARE_INTERFACE.equalsIgnoreCase(action)) {
                        resultCode = 372;
                    } else if (RESPONSE_SET_ORIENTATION.equalsIgnoreCase(action)) {
                        resultCode = 302;
                    } else if (RESPONSE_SET_TIMEZONE.equalsIgnoreCase(action) || RESPONSE_GET_TIMEZONE.equalsIgnoreCase(action)) {
                        resultCode = 319;
                    } else if (RESPONSE_SET_LOCALE.equalsIgnoreCase(action) || RESPONSE_GET_LOCALE.equalsIgnoreCase(action)) {
                        resultCode = 336;
                    } else if (RESPONSE_GET_NTP_POLL_INTERVAL.equalsIgnoreCase(action)) {
                        resultCode = 326;
                    } else if (RESPONSE_SET_AUDIO_DEVICE.equalsIgnoreCase(action)) {
                        resultCode = 420;
                    } else if (RESPONSE_SET_NTP_POLL_INTERVAL.equalsIgnoreCase(action)) {
                        resultCode = 326;
                    } else if (RESPONSE_SET_DPI.equalsIgnoreCase(action) || RESPONSE_GET_DPI.equalsIgnoreCase(action)) {
                        resultCode = 320;
                    } else if (RESPONSE_SET_SCREEN_SIZE.equalsIgnoreCase(action) || RESPONSE_GET_SCREEN_SIZE.equalsIgnoreCase(action)) {
                        resultCode = 360;
                    } else if (RESPONSE_SET_NTP_SERVER_TIME.equalsIgnoreCase(action) || RESPONSE_GET_NTP_SERVER_TIME.equalsIgnoreCase(action)) {
                        resultCode = 341;
                    } else if (RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS.equalsIgnoreCase(action)) {
                        resultCode = 401;
                    } else if (RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE.equalsIgnoreCase(action)) {
                        resultCode = 403;
                    } else if (RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS.equalsIgnoreCase(action)) {
                        resultCode = 402;
                    } else if (ACTION_SET_NOTIFICATIONS_STATUS.equalsIgnoreCase(action)) {
                        resultCode = 404;
                    } else if (RESPONSE_SET_MICROPHONE_MUTE.equalsIgnoreCase(action)) {
                        resultCode = 356;
                    } else if (RESPONSE_SET_LOCK_TYPE.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "SET Lock type");
                        // This branch sends result code 0 rather than a code in the 3xx or 4xx
                        // range used elsewhere.
                        resultCode = 0;
                    } else if (RESPONSE_GET_LOCK_TYPE.equalsIgnoreCase(action)) {
                        resultCode = 352;
                    } else if (RESPONSE_SET_RANDOMIZED_WIFI_MAC.equalsIgnoreCase(action)) {
                        resultCode = 329;
                    } else if (RESPONSE_AUTO_USB_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = 321;
                    } else if (RESPONSE_SET_IDLE_MODE.equalsIgnoreCase(action)) {
                        resultCode = 322;
                    } else if (RESPONSE_CLEAR_APP_CACHE_USERDATA.equalsIgnoreCase(action)) {
                        resultCode = 323;
                    } else if (RESPONSE_SILENT_SET_DEFAULT_LAUNCHER.equalsIgnoreCase(action)) {
                        resultCode = 324;
                    } else if (RESPONSE_SET_TOUCH_SOUND.equalsIgnoreCase(action)) {
                        resultCode = 327;
                    } else if (RESPONSE_GET_WIFI_MAC.equalsIgnoreCase(action)) {
                        resultCode = 330;
                    } else if (RESPONSE_GET_HOSTNAME.equalsIgnoreCase(action)) {
                        resultCode = 405;
                    } else if (RESPONSE_SET_HOSTNAME.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_HOSTNAME");
                        resultCode = 406;
                    } else if (RESPONSE_VOLUME_CONTROL.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_VOLUME_CONTROL ");
                        resultCode = 334;
                    } else if (RESPONSE_SET_COPY_PASTE_MODE.equals(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_COPY_PASTE_MODE ");
                        resultCode = 410;
                    } else if (RESPONSE_SET_VIRTUAL_KEYBOARD.equals(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_VIRTUAL_KEYBOARD");
                        resultCode = 411;
                    } else if (RESPONSE_ENABLE_IDLE_MODE_TILE.equals(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_IDLE_MODE_TILE");
                        resultCode = 414;
                    } else if (RESPONSE_SET_INSTALL_ALL_APP_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = 343;
                    } else if (RESPONSE_SET_INSTALL_SPECIFIC_APP_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = 344;
                    } else if (RESPONSE_GET_INSTALL_SPECIFIC_APP_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = 345;
                    }else if (RESPONSE_SET_SMALLEST_PIXEL_WIDTH.equalsIgnoreCase(action) || RESPONSE_GET_SMALLEST_PIXEL_WIDTH.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: SET/GET SMALLEST PIXEL WIDTH");
                        resultCode = 335;
                    }else if (RESPONSE_SET_DISPLAY_SIZE.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_DISPLAY_SIZE ");
                        resultCode = 358;
                    }else if (RESPONSE_SET_FONT_SIZE.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_FONT_SIZE ");
                        resultCode = 351;
                    }else if (RESPONSE_SET_CUSTOM_PORT_ADB.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_CUSTOM_PORT_ADB");
                        resultCode = 348;
                    }else if (RESPONSE_ENABLE_ADB.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_ENABLE_ADB");
                        resultCode = 349;
                    }else if (RESPONSE_DISABLE_ADB.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_DISABLE_ADB");
                        resultCode = 350;
                    }else if (RESPONSE_SET_DATE_TIME.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_DATE_TIME");
                        resultCode = 357;
                    }else if (RESPONSE_SET_DARK_THEME.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_DARK_THEME");
                        resultCode = 371;
                    }else if (RESPONSE_KEY_EVENT_LISTENER.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_KEY_EVENT_LISTENER");
                        resultCode = 373;
                    }else if (RESPONSE_GET_DEVICE_OWNER_INFO.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: GET_DEVICE_OWNER_INFO_CODE");
                        resultCode = 332;
                    } else if (RESPONSE_STICKY_BOOT_MODE.equals(action)) {
                        resultCode = 412;
                    } else if (RESPONSE_ENABLE_RECENT_BUTTON.equals(action)) {
                        resultCode = 415;
                    } else if (RESPONSE_DISABLE_RECENT_BUTTON.equals(action)) {
                        resultCode = 416;
                    } else if (RESPONSE_BLUETOOTH_ENABLE_DISABLE.equalsIgnoreCase(action)) {
                        resultCode = 417;
                    } else if (RESPONSE_SHOWTAPS_ENABLE_DISABLE.equalsIgnoreCase(action)) {
                        resultCode = 419;
                    } else {
                        // Any action that passes the token check but matches no branch is still
                        // forwarded, with code 35.
                        resultCode = 35;
                    }

                    PrintLog.d("RESULT_CODE : " + resultCode);

                    // Final text sent to the handler. If neither key is present it stays empty and
                    // an empty message is sent.
                    String message1 = "";
                    // RESPONSE_CODE is decoded first, but any usable RESPONSE_VALUE below replaces
                    // its text. Its success text (1) mentions a reboot. The success text for
                    // RESPONSE_VALUE 1 does not.
                    if (extras.containsKey("RESPONSE_CODE")) {
                        int response_code = extras.getInt("RESPONSE_CODE", 0);
                        PrintLog.d("RESPONSE_CODE: " + response_code);
                        switch (response_code) {
                            case -2:
                                message1 = "Failure invalid value";
                                break;
                            case -1:
                                message1 = "Failure, Available in AndroidHomeMode only";
                                break;
                            case 0:
                                message1 = "Property already set";
                                break;
                            case 1:
                                message1 = "Success, Reboot device to reflect changes.";
                                break;
                            default:
                                message1 = "Unknown Error";
                        }
                    }

                    // A non-empty string RESPONSE_VALUE is sent as is. If the value is stored as
                    // an int, Bundle.getString yields the default "". The int decoding below then
                    // runs instead.
                    if (extras.containsKey("RESPONSE_VALUE")) {
                        try {
                            message1 = extras.getString("RESPONSE_VALUE", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // No string value: interpret RESPONSE_VALUE as an int status
                        if (message1.isEmpty()) {
                            try {
                                int response_value = extras.getInt("RESPONSE_VALUE", 0);
                                PrintLog.d("RESPONSE_VALUE: " + response_value);

                                // Backlight timeout (310) values above 1 are durations, not status
                                // codes. For example, 30000 is sent as "30000", and
                                // Integer.MAX_VALUE is sent as "Never". Values 0 and 1 still go
                                // through the generic status table, so 1 reads "Success", not "1".
                                if ((resultCode == 310) && (response_value > 1)) {
                                    if (response_value == Integer.MAX_VALUE) {
                                        message = "Never";
                                    } else {
                                        message = String.valueOf(response_value);
                                    }
                                } else {
                                    // Play Protect get/set (312, 313) uses its own meanings for 0,
                                    // 1 and -1. Every other code uses the shared -2..1 status
                                    // table.
                                    switch (resultCode) {
                                        case 312:
                                        case 313:
                                            if (response_value == 0) {
                                                message = "PlayProtect Disabled";
                                            } else if (response_value == 1) {
                                                message = "PlayProtect Enabled";
                                            } else if (response_value == -1) {
                                                message = "Error";
                                            } else {
                                                // message1 is known to be empty at this point. Any
                                                // other Play Protect value is therefore forwarded as
                                                // an empty message.
                                                message = message1;
                                            }
                                            break;
                                        default:

                                            // The same -2..1 meanings as RESPONSE_CODE, except
                                            // that 1 is a plain "Success" with no reboot note.
                                            switch (response_value) {
                                                case -2:
                                                    message = "Failure invalid value";
                                                    break;
                                                case -1:
                                                    message = "Failure, Available in AndroidHomeMode only";
                                                    break;
                                                case 0:
                                                    message = "Property already set";
                                                    break;
                                                case 1:
                                                    message = "Success";
                                                    break;
                                                default:
                                                    message = "Unknown Error";
                                            }
                                    }
                                }
                                // Only reached when no exception was thrown. If getInt or logging
                                // fails, message1 stays as it was before this block.
                                message1 = message;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // systemHandler is null-checked at send time, not only in isValidTokenAction.
                    // The handler may be cleared while a broadcast is in flight, in which case the
                    // response is dropped.
                    try {
                        if (systemHandler != null) {
                            sendMessage(systemHandler, resultCode, message1);
                        }
                    } catch (Exception e) {
                        PrintLog.e("systemListener - Exception:" + e);
                        // If the first send throws, the same result code is sent again with the
                        // exception text. An exception from this second send is not caught and
                        // propagates out of onReceive.
                        if (systemHandler != null) {
                            sendMessage(systemHandler, resultCode, "systemListener - Exception:\n" + e.getMessage());
                        }
                    }
                }
            }
        }
    };

}
