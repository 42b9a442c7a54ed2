package com.cybetra.homesdk.systemManager;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.infoManager.Info;
import java.util.concurrent.TimeUnit;

/**
 * Wraps each system setting in a request to the com.elo.secure service, and reports results to the
 * caller's Handler through one shared receiver. Every action string is the prefix ACTION plus a
 * suffix. The suffixes must match the ones the service sends, byte for byte, so do not "tidy"
 * names such as the RES_ or STAR_PRINTER ones.
 */
public class System extends AccountManager {

    public static final String RESPONSE_SET_LOCATION = ACTION + "RESPONSE_SET_LOCATION";
    public static final String RESPONSE_STICKY_BOOT_MODE = ACTION + "RESPONSE_STICKY_BOOT_MODE";
    private static final String RESPONSE_ACTION_SILENT_SHUTDOWN = ACTION + "RESPONSE_SILENT_SHUTDOWN";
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
    private static final String ACTION_SET_WEBVIEW_INTERFACE_OPTION = ACTION + "SET_WEBVIEW_INTERFACE_OPTION";
    private static final String ACTION_ENABLE_STAR_HARDWARE_INTERFACE = ACTION + "ENABLE_STAR_PRINTER";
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

    /**
     * Holds only the Handler from the latest startService call. A reply to an earlier request is
     * delivered to whichever Handler was passed most recently.
     */
    private Handler systemHandler;

    /**
     * Set WebView hardware interface enable or disable
     *
     * @param context - apps context
     * @param token - access token
     * @param enable - value sent as the ENABLE extra
     */
    public void setWebViewHardwareInterface(final Context context, final String token, final String enable, final Handler handler) {
        // The intent is built and sent only from the verifyToken callback. A request with a
        // rejected token never reaches the service.
        verifyToken(context, token, handler, (result) -> {
            PrintLog.d("setWebViewHardwareInterface");
            Intent setWebViewIntent = getEloIntentWithFlag(context, token, ACTION_SET_WEBVIEW_INTERFACE_OPTION);
            // The value is sent unchanged as a String, so its format is whatever the service
            // accepts.
            setWebViewIntent.putExtra("ENABLE", enable);
            startService(context, setWebViewIntent, handler);
        });
    }

    /**
     * Enable Star Hardware Interface
     *
     * @param context - apps context
     * @param token - access token
     * @param enable - value sent as the ENABLE extra
     */
    public void enableStarHardwareInterface(final Context context, final String token, final String enable, final Handler handler) {
        verifyToken(context, token, handler, (result) -> {
            PrintLog.d("enableStarHardwareInterface");
            Intent starHardwareIntent = getEloIntentWithFlag(context, token, ACTION_ENABLE_STAR_HARDWARE_INTERFACE);
            starHardwareIntent.putExtra("ENABLE", enable);
            startService(context, starHardwareIntent, handler);
        });
    }

    /**
     * Unregister receiver that keeps listening for result and post handler message.
     *
     * @param context - app's context
     */
    public void unregisterSystemAPIListener(Context context) {
        // unregisterReceiver throws if systemListener is not registered, for example before any
        // startService call or on a second unregister. That exception is logged and swallowed
        // here.
        try {
            context.unregisterReceiver(systemListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start Elo API service and listen for the result.
     *
     * @param context - app's context
     * @param intent - service intent with values bundled into it
     * @param systemHandler - handler to send back the result
     */
    private void startService(Context context, Intent intent, Handler systemHandler) {
        // The explicit class name pins the request to the EloAPIService component. The intent is
        // delivered only when that package is installed.
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        context.startService(intent);
        // Stored before the receiver is registered, so a fast reply still finds this Handler.
        this.systemHandler = systemHandler;

        // Every response action the shared receiver handles must be added here. A reply whose
        // action is missing from this filter is silently dropped, and its Handler never gets a
        // message.
        IntentFilter intentFilter = getIntentFilter("");
        intentFilter.addAction(System.RESPONSE_SET_NAVIGATION_BAR);
        intentFilter.addAction(System.RESPONSE_SCAN_BCR);
        intentFilter.addAction(System.RESPONSE_ENABLE_BCR);
        intentFilter.addAction(System.RESPONSE_SET_PLAYPROTECT);
        intentFilter.addAction(System.RESPONSE_SET_STATUS_BAR);
        intentFilter.addAction(System.RESPONSE_SET_LOCATION);
        intentFilter.addAction(System.RESPONSE_SET_BLUETOOTH_PAIRING_CONFIRMATION);
        intentFilter.addAction(System.RESPONSE_SET_GRANT_ALL_PERMISSION);
        intentFilter.addAction(System.RESPONSE_GET_NAVIGATION_BAR);
        intentFilter.addAction(System.RESPONSE_GET_PLAYPROTECT);
        intentFilter.addAction(System.RESPONSE_GET_STATUS_BAR);
        intentFilter.addAction(System.RESPONSE_GET_GRANT_ALL_PERMISSION);
        intentFilter.addAction(System.RESPONSE_SET_EDITOR_SHOW_OPTION);
        intentFilter.addAction(System.RESPONSE_SET_WEBVIEW_INTERFACE_OPTION);
        intentFilter.addAction(System.RESPONSE_ENABLE_STAR_HARDWARE_INTERFACE);
        intentFilter.addAction(System.RESPONSE_SET_ORIENTATION);
        intentFilter.addAction(System.RESPONSE_ACTION_SILENT_SHUTDOWN);
        intentFilter.addAction(System.RESPONSE_SET_SCREEN_LOCK_PASSWORD);
        intentFilter.addAction(System.RESPONSE_SET_SCREEN_LOCK_PIN);
        intentFilter.addAction(System.RESPONSE_DISABLE_STATUSBAR);
        intentFilter.addAction(System.RESPONSE_DISABLE_STATUSBAR_INVISIBLE);
        intentFilter.addAction(System.RESPONSE_ENABLE_ACCESSIBILITY_SERVICES);
        intentFilter.addAction(System.RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT);
        intentFilter.addAction(System.RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT);
        intentFilter.addAction(System.RESPONSE_GET_RESERVE_LOG_SPACE);
        intentFilter.addAction(System.RESPONSE_SET_RESERVE_LOG_SPACE);
        intentFilter.addAction(System.RESPONSE_SET_MULTI_CLIENT_IME);
        intentFilter.addAction(System.RESPONSE_GET_MULTI_CLIENT_IME);
        intentFilter.addAction(System.RESPONSE_CHANGE_WIFI_STATE);
        intentFilter.addAction(System.ACTION_RESPONSE_GET_HOME_BAR);
        intentFilter.addAction(System.ACTION_RESPONSE_GET_STATUSBAR);
        intentFilter.addAction(System.RESPONSE_SET_TIMEZONE);
        intentFilter.addAction(System.RESPONSE_GET_TIMEZONE);
        intentFilter.addAction(System.RESPONSE_SET_LOCALE);
        intentFilter.addAction(System.RESPONSE_GET_LOCALE);
        intentFilter.addAction(System.RESPONSE_SET_DPI);
        intentFilter.addAction(System.RESPONSE_GET_DPI);


        intentFilter.addAction(System.RESPONSE_ENABLE_IDLE_MODE_TILE);

        intentFilter.addAction(System.RESPONSE_SET_SCREEN_SIZE);
        intentFilter.addAction(System.RESPONSE_GET_SCREEN_SIZE);

        intentFilter.addAction(System.RESPONSE_SET_NTP_SERVER_TIME);
        intentFilter.addAction(System.RESPONSE_GET_NTP_SERVER_TIME);

        intentFilter.addAction(System.RESPONSE_SET_MICROPHONE_MUTE);
        intentFilter.addAction(System.RESPONSE_SET_PASSWORD_STAT);
        intentFilter.addAction(System.RESPONSE_SET_RANDOMIZED_WIFI_MAC);
        intentFilter.addAction(System.RESPONSE_AUTO_USB_PERMISSION);
        intentFilter.addAction(System.RESPONSE_SET_IDLE_MODE);
        intentFilter.addAction(System.RESPONSE_CLEAR_APP_CACHE_USERDATA);
        intentFilter.addAction(System.RESPONSE_SILENT_SET_DEFAULT_LAUNCHER);
        intentFilter.addAction(System.RESPONSE_GET_NTP_POLL_INTERVAL);
        intentFilter.addAction(System.RESPONSE_SET_NTP_POLL_INTERVAL);
        intentFilter.addAction(System.RESPONSE_SET_TOUCH_SOUND);
        intentFilter.addAction(System.RESPONSE_GET_WIFI_MAC);

        intentFilter.addAction(System.RESPONSE_VOLUME_CONTROL);

        intentFilter.addAction(System.RESPONSE_SET_COPY_PASTE_MODE);
        intentFilter.addAction(System.RESPONSE_SET_VIRTUAL_KEYBOARD);

        intentFilter.addAction(System.RESPONSE_SET_SMALLEST_PIXEL_WIDTH);
        intentFilter.addAction(System.RESPONSE_GET_SMALLEST_PIXEL_WIDTH);
        intentFilter.addAction(System.RESPONSE_SET_DISPLAY_SIZE);
        intentFilter.addAction(System.RESPONSE_SET_FONT_SIZE);
        intentFilter.addAction(System.RESPONSE_SET_INSTALL_ALL_APP_PERMISSION);
        intentFilter.addAction(System.RESPONSE_SET_INSTALL_SPECIFIC_APP_PERMISSION);
        intentFilter.addAction(System.RESPONSE_GET_INSTALL_SPECIFIC_APP_PERMISSION);
        intentFilter.addAction(System.RESPONSE_SET_ENABLE_OR_DISABLE_LOGS);

        intentFilter.addAction(System.RESPONSE_DISABLE_ADB);
        intentFilter.addAction(System.RESPONSE_ENABLE_ADB);
        intentFilter.addAction(System.RESPONSE_SET_CUSTOM_PORT_ADB);
        intentFilter.addAction(System.RESPONSE_SET_DATE_TIME);

        intentFilter.addAction(System.RESPONSE_SET_LOCK_TYPE);
        intentFilter.addAction(System.RESPONSE_GET_LOCK_TYPE);

        intentFilter.addAction(System.RESPONSE_SET_HOME_BAR);

        intentFilter.addAction(System.ACTION_SET_NOTIFICATIONS_STATUS);

        intentFilter.addAction(System.RESPONSE_SET_DARK_THEME);
        intentFilter.addAction(System.RESPONSE_KEY_EVENT_LISTENER);

        intentFilter.addAction(System.RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS);
        intentFilter.addAction(System.RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS);
        intentFilter.addAction(System.RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE);

        intentFilter.addAction(System.RESPONSE_GET_DEVICE_OWNER_INFO);

        intentFilter.addAction(System.RESPONSE_GET_HOSTNAME);
        intentFilter.addAction(System.RESPONSE_SET_HOSTNAME);

        intentFilter.addAction(System.RESPONSE_STICKY_BOOT_MODE);

        intentFilter.addAction(System.RESPONSE_ENABLE_RECENT_BUTTON);
        intentFilter.addAction(System.RESPONSE_DISABLE_RECENT_BUTTON);

        intentFilter.addAction(RESPONSE_BLUETOOTH_ENABLE_DISABLE);

        intentFilter.addAction(RESPONSE_SHOWTAPS_ENABLE_DISABLE);

        intentFilter.addAction(RESPONSE_SET_AUDIO_DEVICE);

        // Only senders holding elo.permission.ELO_SECURE can deliver to this receiver. Each call
        // registers systemListener again, so the caller should pair it with
        // unregisterSystemAPIListener.
        context.registerReceiver(systemListener, intentFilter, "elo.permission.ELO_SECURE", null);
    }

    private static String deviceOwner = "";

    public void setDeviceOwner(Context context, String token, String pkgName, String receiverName, Handler handler) throws NullPointerException {
        verifyToken(context, token, handler, (result) -> {
            // Reset on every call, before validation.
            deviceOwner = "";
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(receiverName)) {
                Log.e("SYSTEM API", "setDeviceOwner: Components name should not be empty");
                // Thrown inside the verifyToken callback, so it surfaces wherever that callback
                // runs, not necessarily at this method's call site.
                throw new NullPointerException("NULL parameters found");
            }

            // Both properties are only logged and do not affect the flow below.
            final String stdAndroid = readSystemProperty("persist.sys.stdandroid");
            Log.d("SYSTEM API", "stdAndroid: " + (stdAndroid == null ? "" : stdAndroid));
            final String deviceMode = readSystemProperty("persist.sys.devicemode");
            Log.d("SYSTEM API", "deviceMode: " + (deviceMode == null ? "" : deviceMode));

            boolean appIsInstalled = Info.isPackageInstalled(context, pkgName);

            if (!appIsInstalled) {
                // Results here use 332 for success and 333 for failure, with the reason in the
                // message text.
                sendMessage(handler, 333, "Package: " + pkgName + " is not installed");
                return;
            }

            try {
                // Make sure that the admin receiver exists in the given package.
                final ComponentName name = new ComponentName(pkgName, receiverName);
                ActivityInfo ai = null;
                // Passed to getReceiverInfo unchanged; keep the value as is.
                final int flags = 819328;
                try {
                    // If the component is missing, getReceiverInfo throws instead of returning
                    // null. The exception is caught, ai stays null, and the caller gets "Unknown
                    // Admin".
                    ai = context.getPackageManager().getReceiverInfo(name, flags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ai == null) {
                    sendMessage(handler, 333, "Unknown Admin: " + name);
                    // This return leaves the whole callback, so nothing is broadcast for an
                    // unknown admin.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Receives the result of the ordered broadcast
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("SYSTEM API", "onReceive: " + getResultData());
                    boolean isOreoOrHigher = onOREOPlatformAndHigher();
                    if (isOreoOrHigher) {
                        // The broadcast starts with result code RESULT_OK, so RESULT_OK alone does
                        // not prove that a receiver handled it. A null extras bundle, or null
                        // result data before Oreo, means no receiver answered. That is reported as
                        // needing whitelisting.
                        final int resultCode = getResultCode();
                        if (resultCode == Activity.RESULT_OK) {
                            Bundle bundle = getResultExtras(false);
                            if (bundle != null) {
                                String errorMsg = bundle.getString("errorMsg");
                                Log.d("SYSTEM API", "errorMsg: " + errorMsg);
                                // On Oreo and later, success is signalled by an empty errorMsg,
                                // not by an explicit flag.
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    sendMessage(handler, 333, errorMsg);
                                } else { // If message is empty, it is successful.
                                    sendMessage(handler, 332, "Successfully set Device Owner");
                                }
                            } else {
                                sendMessage(handler, 333, "API needs to whitelist first");
                            }
                        } else {
                            Log.e("SYSTEM API", "onReceive:set device owner error");
                            sendMessage(handler, 333, "Unable to set device owner");
                        }

                    } else {

                        final int resultCode = getResultCode();
                        if (resultCode == Activity.RESULT_OK) {
                            // Before Oreo, the result data string itself is passed to the Handler
                            // as the success message.
                            String res = getResultData();
                            if (res != null) {
                                sendMessage(handler, 332, res);
                            } else {
                                sendMessage(handler, 333, "API needs to whitelist first");
                            }
                        } else {
                            Log.e("SYSTEM API", "onReceive:set device owner error");
                            sendMessage(handler, 333, "Unable to set device owner");
                        }
                    }
                }
            };
            // On Oreo and later, a second path can also report the outcome through a separate
            // broadcast carrying REQUEST_CODE and RET_CODE. In that case the Handler may get more
            // than one result message for a single call.
            if (onOREOPlatformAndHigher()) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SET_DEVICE_OWNER);
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ACTION_SET_DEVICE_OWNER_STATUS.equals(intent.getAction()) && onOREOPlatformAndHigher()) {
                            if (intent.hasExtra("REQUEST_CODE") && intent.hasExtra("RET_CODE")) {
                                // Acts only on replies whose REQUEST_CODE is 1000, the code
                                // attached to the request below. Any other code is ignored.
                                if (intent.getIntExtra("REQUEST_CODE", -1) == 1000) {
                                    if (intent.getBooleanExtra("RET_CODE", false)) {
                                        sendMessage(handler, 332, "true");
                                    } else {
                                        sendMessage(handler, 333, "Unable to set device owner");
                                    }
                                } else {
                                    Log.d("SYSTEM API", "Ignore received action.");
                                }
                            } else {
                                Log.d("SYSTEM API", "Missing the expected data from intent.");
                            }
                        }
                    }
                }, filter, "elo.permission.ELO_SECURE", null);
            }

            final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DEVICE_OWNER);
            intent.putExtra("pkgname", pkgName);
            intent.putExtra("receivername", receiverName);
            if (onOREOPlatformAndHigher()) {
                // Must stay equal to the REQUEST_CODE checked in the status receiver above.
                intent.putExtra("REQUEST_CODE", 1000);
            }
            // Only receivers holding elo.permission.ELO_SECURE get this broadcast. The initial
            // RESULT_OK and null data and extras are what the final receiver sees if no receiver
            // changes them.
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", receiver, null, Activity.RESULT_OK, null, null);
        });
    }

    /**
     * The reply arrives through the shared receiver as RESPONSE_GET_DEVICE_OWNER_INFO, which is
     * why that action is in startService's filter.
     */
    public void getDeviceOwnerStatus(Context context, String token, final Handler handler) throws Exception {
        final Context finalCtx = context;
        final String finalToken = token;
        verifyToken(context, token, handler, (ok) -> {
            startService(finalCtx, getEloIntentWithFlag(finalCtx, finalToken, ACTION_GET_DEVICE_OWNER_INFO), handler);
        });
    }

    /**
     * Runs synchronously without verifyToken. It returns false for an empty token or when the
     * policy service is unavailable. True only means that clearDeviceOwnerApp returned; a
     * SecurityException from the platform propagates to the caller.
     */
    public boolean removeDeviceOwner(Context context, String token) throws SecurityException {
        if (TextUtils.isEmpty(token)) {
            Log.e("SYSTEM API", "clearDeviceOwnerApp: Components name should not be empty");
            return false;
        }


        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null) {
            // The token string is passed as this call's package-name argument.
            devicePolicyManager.clearDeviceOwnerApp(token);
            return true;
        }
        return false;
    }

    public void setScreenWakeUp(final Context context, final String token, long timeInMillis, final Handler handler) {
        verifyToken(context, token, handler, (token1) -> {
            // check value of timeInMillis if is positive.
            if (!(timeInMillis > 0)) {
                PrintLog.e("Invalid backlight timer value '" + timeInMillis + "' must be in [1, Long.MAX_VALUE]");
                // Rejection and scheduling both report code 328; only the message text tells them
                // apart.
                sendMessage(handler, 328, "Invalid timeout: " + timeInMillis);
                return;
            }
            Data.Builder builder = new Data.Builder();
            // The worker receives the token through its input Data, under the key "token".
            builder.putString("token", token);

            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ScreenWakeUpWorker.class)
                    .setInputData(builder.build())
                    .setInitialDelay(timeInMillis, TimeUnit.MILLISECONDS)
                    .build();
            // Each call enqueues a separate one-time request; earlier pending requests are not
            // replaced.
            WorkManager.getInstance(context).enqueue(workRequest);
            PrintLog.d("screen will wake up after " + timeInMillis + " milliseconds");
            // Reports that the wake-up was scheduled, not that the screen has woken.
            sendMessage(handler, 328, "Screen will wake-up in " + timeInMillis + " milliseconds");
            registerInvalidActionReceiver(context, handler);
        });
    }

}
