/*
 * Sends device-setting and system-control requests to an OS-level API service and turns its
 * replies into Handler messages. Most public methods wrap their work in a callback given to
 * verifyToken. That callback builds an action intent carrying the token, then either starts the
 * service through startService or sends an ordered broadcast under the secure permission.
 * startService stores the caller's Handler in systemHandler and registers systemListener for every
 * known response action, so each later reply becomes a result code plus text posted to the most
 * recently stored handler. Some getters answer at once from system properties, and a few flows use
 * their own one-shot receivers.
 */
package com.cybetra.homesdk.systemManager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cybetra.homesdk.R;
import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;
import com.cybetra.homesdk.infoManager.Info;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Class : System
 * Extends : AccountManager
 * Purpose : To set and get various system settings and control system options and start options
 */

public class System extends AccountManager {
    //Return codes
    private static final String TAG = "SYSTEM API";
    /**
     * Result codes become the what value of messages posted to callers' handlers. Both the request
     * methods and systemListener pick from them. The numbers are not in declaration order, and
     * several requests share one code. For example, set and get timezone replies both report
     * TIMEZONE_CODE, and set and get DPI both report DPI_CODE.
     */
    public static final int CAPTURE_RESULT_CODE = 301;
    public static final int GET_ORIENTATION_RESULT_CODE = 303;
    public static final int SET_ORIENTATION_RESULT_CODE = 302;
    public static final int SET_NAVIGATION_BAR_RESULT_CODE = 304;
    public static final int SET_STATUS_BAR_RESULT_CODE = 305;
    public static final int SET_GRANT_PERMISSION_RESULT_CODE = 306;
    public static final int GET_NAVIGATION_BAR_RESULT_CODE = 307;
    public static final int GET_STATUS_BAR_RESULT_CODE = 308;
    public static final int GET_GRANT_PERMISSION_RESULT_CODE = 309;
    /**
     * Shared by both backlight timeout directions. systemListener and BacklightTimeoutReceiver
     * report under it, and setBacklightTimeOut uses it for its immediate replies and range errors.
     */
    public static final int BACKLIGHT_TIMEOUT = 310;
    public static final int SET_PLAYPROTECT_RESULT_CODE = 312;
    public static final int GET_PLAYPROTECT_RESULT_CODE = 313;
    public static final int SET_RESERVED_LOG_SPACE_RESULT_CODE = 314;
    public static final int GET_RESERVED_LOG_SPACE_RESULT_CODE = 315;
    public final static int HOME_BUTTON_RESPONSE_CODE = 316;
    public final static int POWER_BUTTON_RESPONSE_CODE = 317;
    public static final int EDITOR_SHOW_OPTION_CODE = 318;
    public static final int TIMEZONE_CODE = 319;
    public static final int AUTO_USB_PERMISSION_CODE = 321;
    public static final int AUTO_IDLE_CODE = 322;
    public static final int CLEAR_APP_CACHE_USERDATA_CODE = 323;
    public static final int SILENT_SET_DEFAULT_LAUNCHER_CODE = 324;
    public static final int SILENT_SHUTDOWN_CODE = 325;
    public static final int NTP_POLL_INTERVAL_CODE = 326;
    public static final int SET_TOUCH_SOUND_CODE = 327;
    public static final int SCREEN_WAKE_UP = 328;
    public static final int SET_RANDOMIZED_WIFI_MAC = 329;
    public static final int GET_WIFI_MAC_ADDRESS = 330;
    public static final int VP_SHOW_MORE_RESPONSE_CODE = 331;
    /**
     * DEVICE_OWNER_STATUS carries success text from setDeviceOwner and getDeviceOwnerStatus.
     * ERROR_DEVICE_OWNER_STATUS carries the failure texts produced while validating the package,
     * receiver and broadcast result.
     */
    public static final int DEVICE_OWNER_STATUS = 332;
    public static final int ERROR_DEVICE_OWNER_STATUS = 333;
    public static final int SET_VOLUME_CONTROL_CODE = 334;
    public static final int SMALLEST_PIXEL_WIDTH_CODE = 335;
    public static final int LOCALE_CODE = 336;
    public static final int TEXT_EDIT_ASSIST_MENU = 337;
    public static final int SET_WEBVIEW_INTERFACE_CODE = 338;
    public static final int NTP_SERVER_TIME_CODE = 341;
    public static final int CHANGE_WIFI_STATE_RESULT_CODE = 342;
    public static final int SET_INSTALL_ALL_APP_PERMISSION_CODE = 343;
    public static final int SET_INSTALL_SPECIFIC_APP_PERMISSION_CODE = 344;
    public static final int GET_INSTALL_SPECIFIC_APP_PERMISSION_CODE = 345;
    public static final int SET_LOGS_ENABLE_OR_DISBLE_CODE = 346;
    public static final int SET_BLUETOOTH_PAIRING_CONFIRMATION_RESULT_CODE = 347;
    public static final int CUSTOM_PORT_ADB = 348;
    public static final int ENABLE_ADB = 349;
    public static final int DISABLE_ADB = 350;
    public static final int SET_FONT_SIZE_CODE = 351;
    public static final int GET_LOCK_TYPE_CODE = 352;
    public static final int SET_MICROPHONE_MUTE_CODE = 356;
    public static final int SET_DATE_TIME = 357;
    public static final int SET_DISPLAY_SIZE_CODE = 358;
    public static final int SET_LOCATION_RESULT_CODE = 359;
    public static final int SET_DISPLAY_RESOLUTION_CODE = 360;
    public static final int SET_BCR_STATUS = 361;
    public static final int SET_SCAN_STATUS = 362;
    public static final int GET_MULTI_CLIENT_IME_RESULT_CODE = 363;
    public static final int SET_MULTI_CLIENT_IME_RESULT_CODE = 364;
    public static final int SET_PASSWORD_STAT = 367;
    public static final int SET_DARK_THEME_RESULT_CODE = 371;
    public static final int SET_ACCESSIBILITY_SERVICE_RESULT_CODE = 370;
    public static final int REGISTER_KEY_EVENT_LISTENER_RESULT_CODE = 373;
    public static final int RECEIVE_KEY_EVENT = 374;
    /**
     * Codes from here on are grouped by feature rather than by value. For example,
     * AUDIO_STATE_CODE is 420 while DPI_CODE, declared after it, is 320.
     */
    public static final int AUDIO_STATE_CODE = 420;
    public static final int DPI_CODE = 320;
    public static final int ENABLE_IDLE_MODE_TILE_CODE = 414;
    public static final int DISABLE_RECENT_BUTTON = 416;
    public static final int ENABLE_RECENT_BUTTON = 415;
    public static final int SET_SILENT_SHUTDOWN_RESULT_CODE = 418;
    public static final int SHOWTAPS_STATE_CODE = 419;
    public static final int SET_COPY_PASTE_MODE_RESULT_CODE = 410;
    public static final int SET_VIRTUAL_KEYBOARD_RESULT_CODE = 411;
    public static final int STICKY_BOOT_CODE = 412;
    public static final int ENABLE_STAR_HARDWARE_INTERFACE_CODE = 372;
    public static final int BLUETOOTH_STATE_CODE = 417;
    public static final int SHOW_USB_INFO_CODE = 409;
    public static final int GET_FIRMWARE_STATUS = 401;
    public static final int PIN_LOCK_CODE = 400;
    public static final int FIRMWARE_STATUS_UPGRADE = 403;
    public static final int SET_FIRMWARE_STATUS = 402;
    public static final int NOTIFICATIONS_STATUS = 404;
    public static final int GET_HOSTNAME_ADDRESS = 405;
    public static final int SET_HOSTNAME = 406;
    public static final int SET_APPMODE = 407;
    /**
     * PASSWORD_LOCK_CODE and PIN_LOCK_CODE are used for the single-app refusals in the change
     * methods and as the what values that systemListener passes to sendPasswordResponse and
     * sendPinResponse.
     */
    public static final int PASSWORD_LOCK_CODE = 311;

    /**
     * Request code that setDeviceOwner attaches on newer platforms. Its status receiver compares
     * the incoming REQUEST_CODE against the literal 1000, which equals this value.
     */
    private final static int DEVICE_OWNER_REQUEST_CODE = 1000;

    //Intent extras
    private static final String KEY_REQUEST_CODE = "REQUEST_CODE";
    /**
     * Extra-key constants. Several requests write the same keys as literals instead. For example,
     * setDeviceOwner puts "pkgname" and "receivername" directly.
     */
    private static final String PKG_NAME = "pkgname";
    private static final String RECEIVER_NAME = "receivername";
    private static final String KEY_PKG_VERIFIER = "SET_VAL";
    public static final String USBINFO = "usbinfo";
    private static final String KEY_DISABLE_STATUSBAR = "disable_statusbar";
    private static final String KEY_DISABLE_STATUSBAR_INVISIBLE = "disable_statusbar_invisible";
    private static final String RETURN_CODE = "RET_CODE";

    /**
     * Package and class of the OS service. startService and most requests target these, and the
     * methods below repeat the same two strings as literals in their setClassName calls.
     */
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";
    private static final String ELO_NTWK_API_PKG_CLASS = "com.elo.secure.EloWiFiSetup";


    /**
     * Each action string is the inherited ACTION prefix plus a suffix. Requests and replies differ
     * only in that suffix, e.g. SET_TIMEZONE versus RESPONSE_SET_TIMEZONE, and systemListener
     * matches on the full string.
     */
    private static final String RESPONSE_SET_TIMEZONE = ACTION + "RESPONSE_SET_TIMEZONE";
    public static final String RESPONSE_SET_LOCATION = ACTION + "RESPONSE_SET_LOCATION";

    /**
     * Request and reply actions for the sticky boot mode setting. systemListener maps the reply to
     * STICKY_BOOT_CODE.
     */
    public static final String ACTION_STICKY_BOOT_MODE = ACTION + "STICKY_BOOT_MODE";
    public static final String ACTION_GET_STICKY_BOOT_MODE = ACTION + "GET_STICKY_BOOT_MODE";
    public static final String RESPONSE_STICKY_BOOT_MODE = ACTION + "RESPONSE_STICKY_BOOT_MODE";

    private static final String ACTION_ENABLE_ACCESSIBILITY_SERVICES = ACTION + "ENABLE_ACCESSIBILITY_SERVICES";


    //Silent system control
    private static final String ACTION_SILENT_REBOOT = ACTION + "SILENT_REBOOT";
    /**
     * The shutdown reply maps to SET_SILENT_SHUTDOWN_RESULT_CODE, not to SILENT_SHUTDOWN_CODE.
     */
    private static final String ACTION_SILENT_SHUTDOWN = ACTION + "SILENT_SHUTDOWN";
    private static final String RESPONSE_ACTION_SILENT_SHUTDOWN = ACTION + "RESPONSE_SILENT_SHUTDOWN";


    //screen capture
    private static final String ACTION_SCREEN_CAP = ACTION + "SCREEN_CAPTURE";
    /**
     * Used by both orientation paths. The broadcast path in the private setOrientation puts the
     * value under "ORIENTATION". The service path in setOrientationNonBackpack puts it under
     * "orientation".
     */
    private static final String ACTION_CHANGE_ORIENTATION = ACTION + "CHANGE_ORIENTATION";

    //factory reset
    private static final String ACTION_FACTORY_RESET = ACTION + "FACTORY_RESET_DEVICE";

    /**
     * Request actions sent to the service or broadcast. Their replies arrive under the RESPONSE_
     * counterparts declared below, which startService registers and systemListener maps to result
     * codes.
     */
    private static final String ACTION_SET_NAVIGATION_BAR = ACTION + "SET_NAVIGATION_BAR";
    private static final String ACTION_SET_HOME_BAR = ACTION + "SET_HOME_BAR";
    private static final String ACTION_ENABLE_BCR = ACTION + "ENABLE_BCR";
    private static final String ACTION_SCAN_BCR = ACTION + "SCAN_BCR";
    private static final String ACTION_SET_STATUS_BAR = ACTION + "SET_STATUS_BAR";
    private static final String ACTION_DISABLE_STATUSBAR = ACTION + "DISABLE_STATUSBAR";
    private static final String RESPONSE_DISABLE_STATUSBAR = ACTION + "RESPONSE_DISABLE_STATUSBAR";
    private static final String ACTION_DISABLE_STATUSBAR_INVISIBLE = ACTION + "DISABLE_STATUSBAR_INVISIBLE";
    private static final String RESPONSE_DISABLE_STATUSBAR_INVISIBLE = ACTION + "RESPONSE_DISABLE_STATUSBAR_INVISIBLE";
    private static final String ACTION_GRANT_ALL_PERMISSION = ACTION + "GRANT_ALL_PERMISSION";
    private static final String ACTION_AUTO_USB_PERMISSION = ACTION + "ACTION_AUTO_USB_PERMISSION";
    private static final String RESPONSE_AUTO_USB_PERMISSION = ACTION + "RESPONSE_ACTION_AUTO_USB_PERMISSION";
    private static final String ACTION_SET_PLAYPROTECT = ACTION + "SET_PLAYPROTECT";
    private static final String ACTION_CHANGE_WIFI_STATE = ACTION + "CHANGE_WIFI_STATE";

    /**
     * Reply actions. Each must be both added to the filter in startService and matched in
     * systemListener, or the caller's handler never hears about that reply.
     */
    private static final String RESPONSE_SET_NAVIGATION_BAR = ACTION + "RESPONSE_SET_NAVIGATION_BAR";
    private static final String RESPONSE_SET_HOME_BAR = ACTION + "RESPONSE_SET_HOME_BAR";
    private static final String RESPONSE_SCAN_BCR = ACTION + "RESPONSE_SCAN_BCR";
    private static final String RESPONSE_ENABLE_BCR = ACTION + "RESPONSE_ENABLE_BCR";
    private static final String RESPONSE_SET_STATUS_BAR = ACTION + "RESPONSE_SET_STATUS_BAR";
    private static final String RESPONSE_SET_GRANT_ALL_PERMISSION = ACTION + "RESPONSE_SET_GRANT_ALL_PERMISSION";
    private static final String RESPONSE_SET_PLAYPROTECT = ACTION + "RESPONSE_SET_PLAYPROTECT";
    private static final String ACTION_GET_PLAYPROTECT = ACTION + "GET_PLAYPROTECT";
    private static final String ACTION_GET_HOME_BAR = ACTION + "GET_HOME_BAR";
    private static final String ACTION_GET_STATUSBAR = ACTION + "GET_STATUSBAR";
    /**
     * Reply names used on the newer-platform navigation and status bar getters. systemListener
     * maps them to the same codes as RESPONSE_GET_NAVIGATION_BAR and RESPONSE_GET_STATUS_BAR.
     */
    private static final String ACTION_RESPONSE_GET_HOME_BAR = ACTION + "RESPONSE_GET_HOME_BAR";
    private static final String ACTION_RESPONSE_GET_STATUSBAR = ACTION + "RESPONSE_GET_STATUSBAR";
    private static final String ACTION_GET_NAVIGATION_BAR = ACTION + "GET_NAVIGATION_BAR";
    private static final String ACTION_GET_STATUS_BAR = ACTION + "GET_STATUS_BAR";
    private static final String ACTION_GET_GRANT_ALL_PERMISSION = ACTION + "GET_GRANT_ALL_PERMISSION";
    private static final String RESPONSE_GET_NAVIGATION_BAR = ACTION + "RESPONSE_GET_NAVIGATION_BAR";
    private static final String RESPONSE_GET_STATUS_BAR = ACTION + "RESPONSE_GET_STATUS_BAR";
    private static final String RESPONSE_GET_GRANT_ALL_PERMISSION = ACTION + "RESPONSE_GET_GRANT_ALL_PERMISSION";
    private static final String RESPONSE_GET_PLAYPROTECT = ACTION + "RESPONSE_GET_PLAYPROTECT";
    private static final String ACTION_SET_EDITOR_SHOW_OPTION = ACTION + "SET_EDITOR_SHOW_OPTION";
    private static final String ACTION_SET_WEBVIEW_INTERFACE_OPTION = ACTION + "SET_WEBVIEW_INTERFACE_OPTION";
    private static final String ACTION_ENABLE_STAR_HARDWARE_INTERFACE = ACTION + "ENABLE_STAR_PRINTER";
    private static final String RESPONSE_ENABLE_STAR_HARDWARE_INTERFACE = ACTION + "RESPONSE_ENABLE_STAR_PRINTER";
    private static final String RESPONSE_SET_EDITOR_SHOW_OPTION = ACTION + "RES_SET_EDITOR_SHOW_OPTION";
    private static final String RESPONSE_SET_WEBVIEW_INTERFACE_OPTION = ACTION + "RES_SET_WEBVIEW_INTERFACE_OPTION";

    //orientation change
    private static final String RESPONSE_SET_ORIENTATION = ACTION + "RESPONSE_SET_ORIENTATION";
    private static final String ACTION_SET_LOCATION = ACTION + "SET_LOCATION";

    /**
     * Folder path computed once at class load from the external storage directory. The
     * older-platform screenshot path reads its source image from this folder and writes the
     * compressed copy beside it.
     */
    private static final String ELO_SCREEN_CAP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/elo/screenshot";
    private static final String ELO_SCREEN_CAP_FILE = "ic-screenshot.png";
    private static final String ELO_SCREEN_CAP_COM_FILE = "ic-screenshot.jpg";

    /**
     * Time, locale and network configuration requests. The setters and getters for timezone and
     * locale share one result code per pair in systemListener.
     */
    private static final String ACTION_SET_TIMEZONE = ACTION + "SET_TIMEZONE";
    private static final String ACTION_GET_TIMEZONE = ACTION + "GET_TIMEZONE";
    private static final String ACTION_SET_DATE_TIME = ACTION + "SET_DATE_TIME";
    private static final String ACTION_SET_TIME_FORMAT = ACTION + "SET_TIME_FORMAT";
    private static final String ACTION_SET_LANGUAGE = ACTION + "SET_LOCALE";
    private static final String ACTION_GET_LANGUAGE = ACTION + "GET_LOCALE";
    private static final String ACTION_CONFIG_ELO_NETWORK_CFG = ACTION + "CONFIG_ELO_NETWORK_CFG";

    private static final String RESPONSE_GET_TIMEZONE = ACTION + "RESPONSE_GET_TIMEZONE";
    private static final String RESPONSE_SET_LOCALE = ACTION + "RESPONSE_SET_LOCALE";
    private static final String RESPONSE_GET_LOCALE = ACTION + "RESPONSE_GET_LOCALE";

    /**
     * Requests handled only on the isQPerf/isQVal platforms by their callers, apart from idle
     * mode, which has no platform check.
     */
    private static final String ACTION_SET_DPI = ACTION + "SET_DPI";
    private static final String ACTION_SET_RANDOMIZED_WIFI_MAC = ACTION + "SET_RANDOMIZED_WIFI_MAC";
    private static final String ACTION_SET_IDLE_MODE = ACTION + "SET_IDLE_MODE";
    private static final String ACTION_ENABLE_IDLE_MODE_TILE = ACTION + "ENABLE_IDLE_MODE_TILE";
    private static final String RESPONSE_ENABLE_IDLE_MODE_TILE = ACTION + "RESPONSE_ENABLE_IDLE_MODE_TILE";

    private static final String RESPONSE_SET_IDLE_MODE = ACTION + "RESPONSE_SET_IDLE_MODE";

    private static final String ACTION_SET_PASSWORD_STAT = ACTION + "SET_PASSWORD_STAT";

    /**
     * NTP server URL set/get requests. Both replies map to NTP_SERVER_TIME_CODE.
     */
    private static final String ACTION_SET_NTP_SERVER_TIME = ACTION + "SET_NTP_SERVER_TIME";
    private static final String ACTION_GET_NTP_SERVER_TIME = ACTION + "GET_NTP_SERVER_TIME";

    private static final String ACTION_SET_MICROPHONE_MUTE = ACTION + "SET_MICROPHONE_MUTE";

    private static final String ACTION_SET_TOUCH_SOUND = ACTION + "SET_TOUCH_SOUND";
    private static final String ACTION_GET_DPI = ACTION + "GET_DPI";
    private static final String RESPONSE_SET_DPI = ACTION + "RESPONSE_SET_DPI";
    private static final String RESPONSE_GET_DPI = ACTION + "RESPONSE_GET_DPI";

    //screen size
    private static final String ACTION_SET_SCREEN_SIZE = ACTION + "SET_SCREEN_SIZE";
    private static final String ACTION_GET_SCREEN_SIZE = ACTION + "GET_SCREEN_SIZE";
    private static final String RESPONSE_SET_SCREEN_SIZE = ACTION + "RESPONSE_SET_SCREEN_SIZE";
    private static final String RESPONSE_GET_SCREEN_SIZE = ACTION + "RESPONSE_GET_SCREEN_SIZE";

    private static final String RESPONSE_SET_NTP_SERVER_TIME = ACTION + "RESPONSE_SET_NTP_SERVER_TIME";
    private static final String RESPONSE_GET_NTP_SERVER_TIME = ACTION + "RESPONSE_GET_NTP_SERVER_TIME";
    private static final String RESPONSE_SET_PASSWORD_STAT = ACTION + "RESPONSE_SET_PASSWORD_STAT";

    private static final String RESPONSE_SET_MICROPHONE_MUTE = ACTION + "RESPONSE_SET_MICROPHONE_MUTE";

    private static final String RESPONSE_SET_LOCK_TYPE = ACTION + "RESPONSE_SET_LOCK_TYPE";
    private static final String RESPONSE_GET_LOCK_TYPE = ACTION + "RESPONSE_GET_LOCK_TYPE";
    private static final String RESPONSE_SET_RANDOMIZED_WIFI_MAC = ACTION + "RESPONSE_SET_RANDOMIZED_WIFI_MAC";

    private static final String ACTION_SILENT_SET_DEFAULT_LAUNCHER = ACTION + "SILENT_SET_DEFAULT_LAUNCHER";
    private static final String RESPONSE_SILENT_SET_DEFAULT_LAUNCHER = ACTION + "RESPONSE_SILENT_SET_DEFAULT_LAUNCHER";

    private static final String ACTION_SET_NTP_POLL_INTERVAL = ACTION + "SET_NTP_POLL_INTERVAL";
    private static final String ACTION_GET_NTP_POLL_INTERVAL = ACTION + "GET_NTP_POLL_INTERVAL";
    private static final String RESPONSE_GET_NTP_POLL_INTERVAL = ACTION + "RESPONSE_GET_NTP_POLL_INTERVAL";
    private static final String RESPONSE_SET_NTP_POLL_INTERVAL = ACTION + "RESPONSE_SET_NTP_POLL_INTERVAL";

    /**
     * Unlike most suffixes, these contain a dot after SET. They are matched exactly as written.
     */
    private static final String ACTION_SCREEN_TURN_ON = ACTION + "SET.SCREEN_TURN_ON";
    private static final String ACTION_SCREEN_TURN_OFF = ACTION + "SET.SCREEN_TURN_OFF";
    private static final String RESPONSE_SCREEN_TURN_ON = ACTION + "RESPONSE_SET.SCREEN_TURN_ON";

    private static final String RESPONSE_SET_TOUCH_SOUND = ACTION + "RESPONSE_SET_TOUCH_SOUND";
    private static final String ACTION_GET_WIFI_MAC = ACTION + "GET_WIFI_MAC";
    private static final String RESPONSE_GET_WIFI_MAC = ACTION + "RESPONSE_GET_WIFI_MAC";

    /**
     * The volume panel and text editor assist menu requests have no reply constants. Their methods
     * report success to the handler right after starting the service.
     */
    private static final String ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE";
    private static final String ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE";
    private static final String ACTION_TEXT_EDIT_ASSIST_MENU = ACTION + "ACTION_TEXT_EDIT_ASSIST_MENU";
    private static final String ACTION_SET_DEVICE_OWNER = ACTION + "SET_DEVICE_OWNER";

    /**
     * Status broadcast that the one-shot receiver in setDeviceOwner listens for on newer
     * platforms, separate from the ordered broadcast result.
     */
    private static final String ACTION_SET_DEVICE_OWNER_STATUS = ACTION + "SET_DEVICE_OWNER_STATUS";
    private static final String ACTION_GET_HOSTNAME = ACTION + "GET_HOSTNAME";
    private static final String RESPONSE_GET_HOSTNAME = ACTION + "RESPONSE_GET_HOSTNAME";
    private static final String ACTION_SET_HOSTNAME = ACTION + "SET_HOSTNAME";
    private static final String RESPONSE_SET_HOSTNAME = ACTION + "RESPONSE_SET_HOSTNAME";
    /**
     * Volume control and smallest-width actions. The smallest-width setter's reply constant
     * carries the same suffix as its request.
     */
    private static final String ACTION_VOLUME_CONTROL = ACTION + "SET_VOLUME_CONTROL";
    private static final String RESPONSE_VOLUME_CONTROL = ACTION + "RESPONSE_VOLUME_CONTROL";
    private static final String ACTION_SET_SMALLEST_PIXEL_WIDTH = ACTION + "SET_SMALLEST_PIXEL_WIDTH";
    private static final String RESPONSE_SET_SMALLEST_PIXEL_WIDTH = ACTION + "SET_SMALLEST_PIXEL_WIDTH";
    private static final String ACTION_GET_SMALLEST_PIXEL_WIDTH = ACTION + "GET_SMALLEST_PIXEL_WIDTH";
    private static final String RESPONSE_GET_SMALLEST_PIXEL_WIDTH = ACTION + "RESPONSE_GET_SMALLEST_PIXEL_WIDTH";
    private static final String ACTION_INSTALL_ALL_APP_PERMISSION = ACTION + "INSTALL_ALL_APP_PERMISSION";
    private static final String RESPONSE_SET_INSTALL_ALL_APP_PERMISSION = ACTION + "RESPONSE_SET_INSTALL_ALL_APP_PERMISSION";
    private static final String ACTION_SET_INSTALL_SPECIFIC_APP_PERMISSION = ACTION + "SET_INSTALL_SPECIFIC_APP_PERMISSION";
    private static final String ACTION_GET_INSTALL_SPECIFIC_APP_PERMISSION = ACTION + "GET_INSTALL_SPECIFIC_APP_PERMISSION";
    private static final String RESPONSE_SET_INSTALL_SPECIFIC_APP_PERMISSION = ACTION + "RESPONSE_SET_INSTALL_SPECIFIC_APP_PERMISSION";
    private static final String RESPONSE_GET_INSTALL_SPECIFIC_APP_PERMISSION = ACTION + "RESPONSE_GET_INSTALL_SPECIFIC_APP_PERMISSION";
    private static final String ACTION_SET_DISPLAY_SIZE = ACTION + "SET_DISPLAY_SIZE";
    private static final String RESPONSE_SET_DISPLAY_SIZE = ACTION + "RESPONSE_SET_DISPLAY_SIZE";
    private static final String ACTION_SET_LOCK_TYPE = ACTION + "SET_LOCK_TYPE";
    private static final String ACTION_GET_LOCK_TYPE = ACTION + "GET_LOCK_TYPE";
    private static final String ACTION_SET_FONT_SIZE = ACTION + "SET_FONT_SIZE";
    private static final String RESPONSE_SET_FONT_SIZE = ACTION + "RESPONSE_SET_FONT_SIZE";
    private static final String RESPONSE_SET_ENABLE_OR_DISABLE_LOGS = ACTION + "RESPONSE_SET_ENABLE_OR_DISABLE_LOGS";
    private static final String ACTION_SET_BLUETOOTH_PAIRING_CONFIRMATION = ACTION + "SET_BLUETOOTH_PAIRING_CONFIRMATION";
    private static final String RESPONSE_SET_BLUETOOTH_PAIRING_CONFIRMATION = ACTION + "RESPONSE_SET_BLUETOOTH_PAIRING_CONFIRMATION";
    private static final String ACTION_ENABLE_ADB = ACTION + "ENABLE_ADB";
    private static final String ACTION_DISABLE_ADB = ACTION + "DISABLE_ADB";
    private static final String RESPONSE_ENABLE_ADB = ACTION + "RESPONSE_ENABLE_ADB";
    private static final String RESPONSE_DISABLE_ADB = ACTION + "RESPONSE_DISABLE_ADB";
    private static final String ACTION_CUSTOM_PORT_ADB = ACTION + "CUSTOM_PORT_ADB";
    private static final String RESPONSE_SET_CUSTOM_PORT_ADB = ACTION + "RESPONSE_SET_CUSTOM_PORT_ADB";
    private static final String RESPONSE_SET_DATE_TIME = ACTION + "RESPONSE_SET_DATE_TIME";
    private static final String ACTION_TOGGLE_USB_PERMS_POPUP = ACTION + "TOGGLE_USB_PERMS_POPUP";
    private static final String ACTION_SECURE_PROCESSOR_FIRMWARE_UPGRADE = ACTION + "SECURE_PROCESSOR_FIRMWARE_UPGRADE";
    private static final String ACTION_GET_SECURE_PROCESSOR_FIRMWARE_STATUS = ACTION + "GET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String ACTION_SET_SECURE_PROCESSOR_FIRMWARE_STATUS = ACTION + "SET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String ACTION_SET_NOTIFICATIONS_STATUS = ACTION + "SET_NOTIFICATION_STATUS";
    private static final String ACTION_SET_COPY_PASTE_MODE = ACTION + "SET_COPY_PASTE_MODE";
    private static final String RESPONSE_SET_COPY_PASTE_MODE = ACTION + "RESPONSE_SET_COPY_PASTE_MODE";
    private static final String ACTION_SET_VIRTUAL_KEYBOARD = ACTION + "SET_VIRTUAL_KEYBOARD";
    private static final String RESPONSE_SET_VIRTUAL_KEYBOARD = ACTION + "RESPONSE_SET_VIRTUAL_KEYBOARD";
    private static final String ACTION_SET_DARK_THEME=ACTION+"SET_DARK_THEME";
    private static final String RESPONSE_SET_DARK_THEME=ACTION+"RESPONSE_SET_DARK_THEME";
    /**
     * Log directory and its Logs subfolder. setReservedLogSpace deletes older files from the
     * subfolder when the reserved space shrinks.
     */
    private static final String ELO_LOG_DIR=Environment.getExternalStorageDirectory()+"/elo-logs";
    private static final  String ELO_LOG_UPLOAD_DIR=ELO_LOG_DIR+"/Logs";
    private static final String ACTION_GET_DEVICE_OWNER_INFO = ACTION + "GET_DEVICE_OWNER_INFO";
    private static final String RESPONSE_GET_DEVICE_OWNER_INFO = ACTION + "RESPONSE_GET_DEVICE_OWNER_INFO";
    private static final String RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS = ACTION + "RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS = ACTION + "RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE = ACTION + "RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE";

    /**
     * Shared instance created at class load. systemHandler is an instance field, so every caller
     * using this object shares the most recently stored handler.
     */
    public static System instance = new System();

    /**
     * Handler that systemListener and the password and PIN responders post to. It is overwritten
     * by each startService call and by the older navigation bar path. Overlapping requests
     * therefore see replies delivered to whichever handler was stored last.
     */
    private Handler systemHandler;
    /**
     * Cleared at the start of each setDeviceOwner request.
     */
    private static String deviceOwner = "";
    /**
     * Holds the last JSON returned for ShowUsbPortInfo. It is static, so it is shared across
     * instances and replaced on every call.
     */
    private static JSONObject usbinfo = new JSONObject();

    /**
     * Public reply actions for the recent button, Bluetooth, audio device and show-taps requests.
     * All are registered in startService and mapped in systemListener.
     */
    public final static String RESPONSE_ENABLE_RECENT_BUTTON = ACTION + "RESPONSE_ENABLE_RECENT_BUTTON";
    public final static String RESPONSE_DISABLE_RECENT_BUTTON = ACTION + "RESPONSE_DISABLE_RECENT_BUTTON";
    public static final String ACTION_BLUETOOTH_ENABLE_DISABLE = ACTION+"BLUETOOTH_ENABLE_DISABLE";
    public static final String RESPONSE_BLUETOOTH_ENABLE_DISABLE = ACTION + "RESPONSE_BLUETOOTH_ENABLE_DISABLE";
    public static final String ACTION_SET_AUDIO_DEVICE= ACTION +"SET_AUDIO_DEVICE";
    private static final String RESPONSE_SET_AUDIO_DEVICE = ACTION + "RESPONSE_SET_AUDIO_DEVICE";
    public final static String RESPONSE_SHOWTAPS_ENABLE_DISABLE = ACTION + "RESPONSE_SHOWTAPS_ENABLE_DISABLE";
    public static final String ACTION_SHOWTAPS_ENABLE_DISABLE = ACTION + "SHOWTAPS_ENABLE_DISABLE";

    private static final String RESPONSE_ENABLE_ACCESSIBILITY_SERVICES = ACTION + "RESPONSE_ENABLE_ACCESSIBILITY_SERVICES";
    /**
     * These action strings are instance fields rather than static constants. They are built from
     * ACTION in the same way as the static ones.
     */
    private final String ACTION_SET_DEVICE_BACKLIGHT = ACTION + "SET_DEVICE_BACKLIGHT";
    private final String ACTION_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "SET_DEVICE_BACKLIGHTTIMEOUT";
    private final String ACTION_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "GET_DEVICE_BACKLIGHTTIMEOUT";
    private static final String RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT";
    private static final String RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT";
    private final String ACTION_SET_SCREEN_LOCK_PASSWORD = ACTION + "SET_SCREEN_LOCK_PASSWORD";
    private final String ACTION_SET_SCREEN_LOCK_PIN = ACTION + "SET_SCREEN_LOCK_PIN";
    private static final String RESPONSE_SET_SCREEN_LOCK_PASSWORD = ACTION + "RES_SCREEN_LOCK_PASSWORD";
    private static final String RESPONSE_SET_SCREEN_LOCK_PIN = ACTION + "RES_SCREEN_LOCK_PIN";
    private final String ACTION_SET_RESERVE_LOG_SPACE = ACTION + "SET_RESERVE_LOG_SPACE";
    private final String ACTION_GET_RESERVE_LOG_SPACE = ACTION + "GET_RESERVE_LOG_SPACE";
    private final String ACTION_SET_MULTI_CLIENT_IME = ACTION + "SET_MULTI_CLIENT_IME";
    private final String ACTION_GET_MULTI_CLIENT_IME = ACTION + "GET_MULTI_CLIENT_IME";
    private final String ACTION_REGISTER_KEY_EVENT_LISTENER = ACTION + "REGISTER_KEY_EVENT_LISTENER";
    private static final String RESPONSE_SET_RESERVE_LOG_SPACE = ACTION + "RESPONSE_SET_RESERVE_LOG_SPACE";
    private static final String RESPONSE_GET_RESERVE_LOG_SPACE = ACTION + "RESPONSE_GET_RESERVE_LOG_SPACE";
    private static final String RESPONSE_SET_MULTI_CLIENT_IME = ACTION + "RESPONSE_SET_MULTI_CLIENT_IME";
    private static final String RESPONSE_GET_MULTI_CLIENT_IME = ACTION + "RESPONSE_GET_MULTI_CLIENT_IME";
    private static final String RESPONSE_CHANGE_WIFI_STATE = ACTION + "RESPONSE_CHANGE_WIFI_STATE";
    private static final String RESPONSE_KEY_EVENT_LISTENER = ACTION + "RESPONSE_KEY_EVENT_LISTENER";
    private final String ACTION_ENABLE_HOME_BUTTON = ACTION + "ENABLE_HOME_BUTTON";
    private final String ACTION_DISABLE_HOME_BUTTON = ACTION + "DISABLE_HOME_BUTTON";
    private final String ACTION_ENABLE_POWER_BUTTON = ACTION + "ENABLE_POWER_BUTTON";
    private final String ACTION_DISABLE_POWER_BUTTON = ACTION + "DISABLE_POWER_BUTTON";
    private final String ACTION_CLEAR_APP_CACHE_USERDATA = ACTION + "CLEAR_APP_CACHE_USERDATA";
    private static final String RESPONSE_CLEAR_APP_CACHE_USERDATA = ACTION + "RESPONSE_CLEAR_APP_CACHE_USERDATA";
    private final String ACTION_ENABLE_ELOLOGGING = ACTION + "ENABLE_ELOLOGGING";
    private final String ACTION_ENABLE_RECENT_BUTTON = ACTION + "ENABLE_RECENT_BUTTON";
    private final String ACTION_DISABLE_RECENT_BUTTON = ACTION + "DISABLE_RECENT_BUTTON";

    /**
     * Single receiver for the service replies. startService registers it with the full reply
     * filter, the older navigation bar path registers it for one action, and
     * unregisterSystemAPIListener removes it.
     */
    private final BroadcastReceiver systemListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PrintLog.d("systemListener - onReceive " + action);
            Log.d("SYSTEM API", "onReceive: systemListener action"+action);
            // When isValidTokenAction returns false, this method does nothing further with the
            // reply.
            if (isValidTokenAction(action, systemHandler)) {
                // Reply status is read from the intent's own extras, not from ordered-broadcast
                // result extras.
                Bundle extras = intent.getExtras();
                // Holds only the text decoded from an int RESPONSE_VALUE. It is copied into
                // replyText before sending and is otherwise unused.
                String message = "";
                // A reply without extras produces no handler message at all.
                if (extras != null) {
                    // Map the response action to the result code passed to the handler
                    int resultCode;
                    // Branches are tested top to bottom and the first match wins. Most tests
                    // ignore case, but the copy-paste, virtual keyboard, idle tile, sticky boot
                    // and recent-button tests use exact equals.
                    if (RESPONSE_SCAN_BCR.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "RESPONSE_SCAN_BCR");
                        resultCode = SET_SCAN_STATUS;
                    } else if (RESPONSE_ENABLE_BCR.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "RESPONSE_ENABLE_BCR");
                        resultCode = SET_BCR_STATUS;
                    } else if (RESPONSE_SET_NAVIGATION_BAR.equalsIgnoreCase(action)) {
                        resultCode = SET_NAVIGATION_BAR_RESULT_CODE;
                    } else if (RESPONSE_ACTION_SILENT_SHUTDOWN.equalsIgnoreCase(action)) {
                        resultCode = SET_SILENT_SHUTDOWN_RESULT_CODE;
                    } else if (RESPONSE_SET_ENABLE_OR_DISABLE_LOGS.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: Enable/Disble Logs");
                        resultCode = SET_LOGS_ENABLE_OR_DISBLE_CODE;
                    } else if (RESPONSE_SET_PLAYPROTECT.equalsIgnoreCase(action)) {
                        resultCode = SET_PLAYPROTECT_RESULT_CODE;
                    } else if (RESPONSE_SET_STATUS_BAR.equalsIgnoreCase(action)) {
                        resultCode = SET_STATUS_BAR_RESULT_CODE;
                    } else if (RESPONSE_SET_LOCATION.equalsIgnoreCase(action)) {
                        resultCode = SET_LOCATION_RESULT_CODE;
                    } else if (RESPONSE_SET_BLUETOOTH_PAIRING_CONFIRMATION.equalsIgnoreCase(action)) {
                        resultCode = SET_BLUETOOTH_PAIRING_CONFIRMATION_RESULT_CODE;
                    } else if (RESPONSE_SET_GRANT_ALL_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = SET_GRANT_PERMISSION_RESULT_CODE;
                    } else if (RESPONSE_GET_NAVIGATION_BAR.equalsIgnoreCase(action)) {
                        resultCode = GET_NAVIGATION_BAR_RESULT_CODE;
                    } else if (RESPONSE_GET_PLAYPROTECT.equalsIgnoreCase(action)) {
                        resultCode = GET_PLAYPROTECT_RESULT_CODE;
                    } else if (RESPONSE_GET_STATUS_BAR.equalsIgnoreCase(action)) {
                        resultCode = GET_STATUS_BAR_RESULT_CODE;
                    } else if (RESPONSE_GET_GRANT_ALL_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = GET_GRANT_PERMISSION_RESULT_CODE;
                    } else if (RESPONSE_DISABLE_STATUSBAR.equalsIgnoreCase(action) || RESPONSE_DISABLE_STATUSBAR_INVISIBLE.equalsIgnoreCase(action)) {
                        resultCode = SET_STATUS_BAR_RESULT_CODE;
                    } else if (RESPONSE_ENABLE_ACCESSIBILITY_SERVICES.equalsIgnoreCase(action)) {
                        resultCode = SET_ACCESSIBILITY_SERVICE_RESULT_CODE;
                    } else if (RESPONSE_SET_SCREEN_LOCK_PASSWORD.equalsIgnoreCase(action)) {
                        // Password and PIN replies use their own responders, which read
                        // RESPONSE_CODE or RESPONSE_VALUE as 0 or 1. They return before the
                        // generic text handling below.
                        sendPasswordResponse(extras, PASSWORD_LOCK_CODE);
                        return;
                    } else if (RESPONSE_SET_SCREEN_LOCK_PIN.equalsIgnoreCase(action)) {
                        sendPinResponse(extras, PIN_LOCK_CODE);
                        return;
                    } else if (RESPONSE_SET_RESERVE_LOG_SPACE.equalsIgnoreCase(action)) {
                        resultCode = SET_RESERVED_LOG_SPACE_RESULT_CODE;
                    } else if (RESPONSE_SET_MULTI_CLIENT_IME.equalsIgnoreCase(action)) {
                        resultCode = SET_MULTI_CLIENT_IME_RESULT_CODE;
                    }
                    else if (RESPONSE_SET_PASSWORD_STAT.equalsIgnoreCase(action)){
                        resultCode = SET_PASSWORD_STAT;
                    } else if (RESPONSE_GET_RESERVE_LOG_SPACE.equalsIgnoreCase(action)) {
                        resultCode = GET_RESERVED_LOG_SPACE_RESULT_CODE;
                    } else if (RESPONSE_GET_MULTI_CLIENT_IME.equalsIgnoreCase(action)) {
                        resultCode = GET_MULTI_CLIENT_IME_RESULT_CODE;
                    } else if (RESPONSE_CHANGE_WIFI_STATE.equalsIgnoreCase(action)) {
                        resultCode = CHANGE_WIFI_STATE_RESULT_CODE;
                    } else if (ACTION_RESPONSE_GET_HOME_BAR.equalsIgnoreCase(action)) {
                        resultCode = GET_NAVIGATION_BAR_RESULT_CODE;
                    } else if (ACTION_RESPONSE_GET_STATUSBAR.equalsIgnoreCase(action)) {
                        resultCode = GET_STATUS_BAR_RESULT_CODE;
                    } else if (RESPONSE_SET_HOME_BAR.equalsIgnoreCase(action)) {
                        resultCode = SET_NAVIGATION_BAR_RESULT_CODE;
                    } else if (ACTION_SET_HOME_BAR.equalsIgnoreCase(action)) {
                        resultCode = SET_NAVIGATION_BAR_RESULT_CODE;
                    } else if (RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT.equalsIgnoreCase(action) || RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT.equalsIgnoreCase(action)) {
                        resultCode = BACKLIGHT_TIMEOUT;
                    } else if (RESPONSE_SET_EDITOR_SHOW_OPTION.equalsIgnoreCase(action)) {
                        resultCode = EDITOR_SHOW_OPTION_CODE;
                    } else if (RESPONSE_SET_WEBVIEW_INTERFACE_OPTION.equalsIgnoreCase(action)) {
                        resultCode = SET_WEBVIEW_INTERFACE_CODE;
                    } else if (RESPONSE_ENABLE_STAR_HARDWARE_INTERFACE.equalsIgnoreCase(action)) {
                        resultCode = ENABLE_STAR_HARDWARE_INTERFACE_CODE;
                    } else if (RESPONSE_SET_ORIENTATION.equalsIgnoreCase(action)) {
                        resultCode = SET_ORIENTATION_RESULT_CODE;
                    } else if (RESPONSE_SET_TIMEZONE.equalsIgnoreCase(action) || RESPONSE_GET_TIMEZONE.equalsIgnoreCase(action)) {
                        resultCode = TIMEZONE_CODE;
                    } else if (RESPONSE_SET_LOCALE.equalsIgnoreCase(action) || RESPONSE_GET_LOCALE.equalsIgnoreCase(action)) {
                        resultCode = LOCALE_CODE;
                    } else if (RESPONSE_GET_NTP_POLL_INTERVAL.equalsIgnoreCase(action)) {
                        resultCode = NTP_POLL_INTERVAL_CODE;
                    } else if (RESPONSE_SET_AUDIO_DEVICE.equalsIgnoreCase(action)) {
                        resultCode = AUDIO_STATE_CODE;
                    } else if (RESPONSE_SET_NTP_POLL_INTERVAL.equalsIgnoreCase(action)) {
                        resultCode = NTP_POLL_INTERVAL_CODE;
                    } else if (RESPONSE_SET_DPI.equalsIgnoreCase(action) || RESPONSE_GET_DPI.equalsIgnoreCase(action)) {
                        resultCode = DPI_CODE;
                    } else if (RESPONSE_SET_SCREEN_SIZE.equalsIgnoreCase(action) || RESPONSE_GET_SCREEN_SIZE.equalsIgnoreCase(action)) {
                        resultCode = SET_DISPLAY_RESOLUTION_CODE;
                    } else if (RESPONSE_SET_NTP_SERVER_TIME.equalsIgnoreCase(action) || RESPONSE_GET_NTP_SERVER_TIME.equalsIgnoreCase(action)) {
                        resultCode = NTP_SERVER_TIME_CODE;
                    } else if (RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS.equalsIgnoreCase(action)) {
                        resultCode = GET_FIRMWARE_STATUS;
                    } else if (RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE.equalsIgnoreCase(action)) {
                        resultCode = FIRMWARE_STATUS_UPGRADE;
                    } else if (RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS.equalsIgnoreCase(action)) {
                        resultCode = SET_FIRMWARE_STATUS;
                    } else if (ACTION_SET_NOTIFICATIONS_STATUS.equalsIgnoreCase(action)) {
                        resultCode = NOTIFICATIONS_STATUS;
                    } else if (RESPONSE_SET_MICROPHONE_MUTE.equalsIgnoreCase(action)) {
                        resultCode = SET_MICROPHONE_MUTE_CODE;
                    } else if (RESPONSE_SET_LOCK_TYPE.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "SET Lock type");
                        // Lock type set replies are posted with what equal to 0, not with a named
                        // constant.
                        resultCode = 0;
                    } else if (RESPONSE_GET_LOCK_TYPE.equalsIgnoreCase(action)) {
                        resultCode = GET_LOCK_TYPE_CODE;
                    } else if (RESPONSE_SET_RANDOMIZED_WIFI_MAC.equalsIgnoreCase(action)) {
                        resultCode = SET_RANDOMIZED_WIFI_MAC;
                    } else if (RESPONSE_AUTO_USB_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = AUTO_USB_PERMISSION_CODE;
                    } else if (RESPONSE_SET_IDLE_MODE.equalsIgnoreCase(action)) {
                        resultCode = AUTO_IDLE_CODE;
                    } else if (RESPONSE_CLEAR_APP_CACHE_USERDATA.equalsIgnoreCase(action)) {
                        resultCode = CLEAR_APP_CACHE_USERDATA_CODE;
                    } else if (RESPONSE_SILENT_SET_DEFAULT_LAUNCHER.equalsIgnoreCase(action)) {
                        resultCode = SILENT_SET_DEFAULT_LAUNCHER_CODE;
                    } else if (RESPONSE_SET_TOUCH_SOUND.equalsIgnoreCase(action)) {
                        resultCode = SET_TOUCH_SOUND_CODE;
                    } else if (RESPONSE_GET_WIFI_MAC.equalsIgnoreCase(action)) {
                        resultCode = GET_WIFI_MAC_ADDRESS;
                    } else if (RESPONSE_GET_HOSTNAME.equalsIgnoreCase(action)) {
                        resultCode = GET_HOSTNAME_ADDRESS;
                    } else if (RESPONSE_SET_HOSTNAME.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_HOSTNAME");
                        resultCode = SET_HOSTNAME;
                    } else if (RESPONSE_VOLUME_CONTROL.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_VOLUME_CONTROL ");
                        resultCode = SET_VOLUME_CONTROL_CODE;
                    } else if (RESPONSE_SET_COPY_PASTE_MODE.equals(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_COPY_PASTE_MODE ");
                        resultCode = SET_COPY_PASTE_MODE_RESULT_CODE;
                    } else if (RESPONSE_SET_VIRTUAL_KEYBOARD.equals(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_VIRTUAL_KEYBOARD");
                        resultCode = SET_VIRTUAL_KEYBOARD_RESULT_CODE;
                    } else if (RESPONSE_ENABLE_IDLE_MODE_TILE.equals(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_IDLE_MODE_TILE");
                        resultCode = ENABLE_IDLE_MODE_TILE_CODE;
                    } else if (RESPONSE_SET_INSTALL_ALL_APP_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = SET_INSTALL_ALL_APP_PERMISSION_CODE;
                    } else if (RESPONSE_SET_INSTALL_SPECIFIC_APP_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = SET_INSTALL_SPECIFIC_APP_PERMISSION_CODE;
                    } else if (RESPONSE_GET_INSTALL_SPECIFIC_APP_PERMISSION.equalsIgnoreCase(action)) {
                        resultCode = GET_INSTALL_SPECIFIC_APP_PERMISSION_CODE;
                    }else if (RESPONSE_SET_SMALLEST_PIXEL_WIDTH.equalsIgnoreCase(action) || RESPONSE_GET_SMALLEST_PIXEL_WIDTH.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: SET/GET SMALLEST PIXEL WIDTH");
                        resultCode = SMALLEST_PIXEL_WIDTH_CODE;
                    }else if (RESPONSE_SET_DISPLAY_SIZE.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_DISPLAY_SIZE ");
                        resultCode = SET_DISPLAY_SIZE_CODE;
                    }else if (RESPONSE_SET_FONT_SIZE.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_FONT_SIZE ");
                        resultCode = SET_FONT_SIZE_CODE;
                    }else if (RESPONSE_SET_CUSTOM_PORT_ADB.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_CUSTOM_PORT_ADB");
                        resultCode = CUSTOM_PORT_ADB;
                    }else if (RESPONSE_ENABLE_ADB.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_ENABLE_ADB");
                        resultCode = ENABLE_ADB;
                    }else if (RESPONSE_DISABLE_ADB.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_DISABLE_ADB");
                        resultCode = DISABLE_ADB;
                    }else if (RESPONSE_SET_DATE_TIME.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_DATE_TIME");
                        resultCode = SET_DATE_TIME;
                    }else if (RESPONSE_SET_DARK_THEME.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_SET_DARK_THEME");
                        resultCode = SET_DARK_THEME_RESULT_CODE;
                    }else if (RESPONSE_KEY_EVENT_LISTENER.equalsIgnoreCase(action)){
                        Log.d("SYSTEM API", "onReceive: RESPONSE_KEY_EVENT_LISTENER");
                        resultCode = REGISTER_KEY_EVENT_LISTENER_RESULT_CODE;
                    }else if (RESPONSE_GET_DEVICE_OWNER_INFO.equalsIgnoreCase(action)) {
                        Log.d("SYSTEM API", "onReceive: GET_DEVICE_OWNER_INFO_CODE");
                        resultCode = DEVICE_OWNER_STATUS;
                    } else if (RESPONSE_STICKY_BOOT_MODE.equals(action)) {
                        resultCode = STICKY_BOOT_CODE;
                    } else if (RESPONSE_ENABLE_RECENT_BUTTON.equals(action)) {
                        resultCode = ENABLE_RECENT_BUTTON;
                    } else if (RESPONSE_DISABLE_RECENT_BUTTON.equals(action)) {
                        resultCode = DISABLE_RECENT_BUTTON;
                    } else if (RESPONSE_BLUETOOTH_ENABLE_DISABLE.equalsIgnoreCase(action)) {
                        resultCode = BLUETOOTH_STATE_CODE;
                    } else if (RESPONSE_SHOWTAPS_ENABLE_DISABLE.equalsIgnoreCase(action)) {
                        resultCode = SHOWTAPS_STATE_CODE;
                    } else {
                        // Any other action reaching this receiver, such as an unmapped
                        // result-receiver delivery, is reported with code 35.
                        resultCode = 35;
                    }

                    PrintLog.d("RESULT_CODE : " + resultCode);

                    // replyText starts empty. RESPONSE_CODE sets a fixed text, and RESPONSE_VALUE,
                    // when present, replaces it. For example, RESPONSE_CODE 1 alone gives
                    // "Success, Reboot device to reflect changes.", but adding a text
                    // RESPONSE_VALUE "UTC" makes the reply "UTC".
                    String replyText = "";
                    if (extras.containsKey("RESPONSE_CODE")) {
                        // containsKey was checked first, so the default 0 is never used here, and
                        // a real 0 means "Property already set".
                        int response_code = extras.getInt("RESPONSE_CODE", 0);
                        PrintLog.d("RESPONSE_CODE: " + response_code);
                        switch (response_code) {
                            case -2:
                                replyText = "Failure invalid value";
                                break;
                            case -1:
                                replyText = "Failure, Available in AndroidHomeMode only";
                                break;
                            case 0:
                                replyText = "Property already set";
                                break;
                            case 1:
                                replyText = "Success, Reboot device to reflect changes.";
                                break;
                            default:
                                replyText = "Unknown Error";
                        }
                    }

                    // RESPONSE_VALUE may carry text, which is forwarded as is, or an int status.
                    // The text read comes first, and an empty result sends the value through the
                    // int branch below.
                    if (extras.containsKey("RESPONSE_VALUE")) {
                        try {
                            replyText = extras.getString("RESPONSE_VALUE", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // No string value: interpret RESPONSE_VALUE as an int status
                        if (replyText.isEmpty()) {
                            try {
                                int response_value = extras.getInt("RESPONSE_VALUE", 0);
                                PrintLog.d("RESPONSE_VALUE: " + response_value);

                                // Backlight values above 1 are durations sent as digits, with
                                // Integer.MAX_VALUE shown as "Never". The values 0 and 1 fall
                                // through to the generic texts. For example, 60000 gives "60000",
                                // MAX_VALUE gives "Never" and 1 gives "Success".
                                if ((resultCode == BACKLIGHT_TIMEOUT) && (response_value > 1)) {
                                    if (response_value == Integer.MAX_VALUE) {
                                        message = "Never";
                                    } else {
                                        message = String.valueOf(response_value);
                                    }
                                } else {
                                    switch (resultCode) {
                                        // Play Protect replies use their own wording. A value of 0
                                        // gives "PlayProtect Disabled", 1 gives "PlayProtect
                                        // Enabled" and -1 gives "Error".
                                        case SET_PLAYPROTECT_RESULT_CODE:
                                        case GET_PLAYPROTECT_RESULT_CODE:
                                            if (response_value == 0) {
                                                message = "PlayProtect Disabled";
                                            } else if (response_value == 1) {
                                                message = "PlayProtect Enabled";
                                            } else if (response_value == -1) {
                                                message = "Error";
                                            } else {
                                                // replyText is known to be empty at this point. Any
                                                // other Play Protect value is therefore forwarded as
                                                // an empty message.
                                                message = replyText;
                                            }
                                            break;
                                        default:

                                            // Same status values as the RESPONSE_CODE table, but 1
                                            // here gives plain "Success" without the reboot hint.
                                            // For example, a touch sound reply with int value 1
                                            // posts "Success" under SET_TOUCH_SOUND_CODE.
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
                                // fails, replyText stays as it was before this block.
                                replyText = message;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Posting is skipped when no handler has been stored. If sendMessage throws, a
                    // second message with the exception text is tried under the same code.
                    try {
                        if (systemHandler != null) {
                            sendMessage(systemHandler, resultCode, replyText);
                        }
                    } catch (Exception e) {
                        PrintLog.e("systemListener - Exception:" + e);
                        if (systemHandler != null) {
                            sendMessage(systemHandler, resultCode, "systemListener - Exception:\n" + e.getMessage());
                        }
                    }
                }
            }
        }
    };

	/**
	 * Rejects an empty name at once under CAPTURE_RESULT_CODE. Otherwise it hands off to
	 * takeScreenshot with HD compression, which checks the name again inside the token callback.
	 */
	public void captureScreenShot(Context context, String token, Handler handler, String fileName) {
		if (fileName.isEmpty()) {
			sendMessage(handler, CAPTURE_RESULT_CODE, "Filename cannot be empty.");
		} else {
			takeScreenshot(context, token, true, handler, fileName);
		}

	}

	public void setAccessibilityService(Context context, String token, String packageName, boolean enabled,
										Handler handler ){
		// Sends the package name and enabled flag to the service. The
		// RESPONSE_ENABLE_ACCESSIBILITY_SERVICES reply maps to
		// SET_ACCESSIBILITY_SERVICE_RESULT_CODE.
		Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_ACCESSIBILITY_SERVICES);
		intent.putExtra( "package_name", packageName );
		intent.putExtra( "enabled", enabled );

		// Set the target OS service
		intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

		// Send it through the OS
		startService( context, intent, handler);

	}

	public void setReservedLogSpace(Context context, String token, String ReservedLogSpaceInMb,
									Handler handler) {
		verifyToken(context, token, handler, (token1) -> {
			// Current reserved log space in MB, read from the property. 144 is used when the
			// property is empty.
			String storedUserID = "144";
			if (!TextUtils.isEmpty(readSystemProperty("persist.sys.reserved_log_space"))) {
				storedUserID =  readSystemProperty("persist.sys.reserved_log_space");
			}

			// ReservedLogSpaceInMb must be a decimal integer string, since parseInt throws
			// NumberFormatException otherwise. Files are pruned only when the new size is smaller
			// than the current one. Equal or larger values skip straight to the request.
			if (Integer.parseInt(ReservedLogSpaceInMb) < Integer.parseInt(storedUserID)) {

				// Keep count is half the new size. For example, with a current size of 144 and a
				// new value "100", the 50 newest files in the upload folder are kept and the rest
				// are deleted.
				int logFilesToKeep = Integer.parseInt(ReservedLogSpaceInMb)/2;
				Log.d("SYSTEM API", "Deleting extra log files");
				// Pruning runs on a new thread, so the request below is sent without waiting for
				// the deletions, and deletion failures are only logged.
				new Thread(() -> {
					File folder = new File(ELO_LOG_UPLOAD_DIR);
					if (folder.isDirectory()) {
						File[] fileList = folder.listFiles();

						/** Sort list by date modified from newest to oldest so
                         * the oldest files beyond the keep count can be removed
                         */
						try {
							// listFiles can return null. requireNonNull turns that into an
							// exception caught below, so nothing is deleted in that case.
							Arrays.sort(Objects.requireNonNull(fileList), (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));

							// Index 0 is the newest file after sorting. With a keep count of 50
							// and 80 files, indices 50 to 79 are deleted and 0 to 49 stay.
							for (int i = 0; i < fileList.length; i++) {

								/** delete older files past the keep count
								 */
								if (i >= logFilesToKeep) {
									boolean isFileDeleted = fileList[i].delete();
									if (!isFileDeleted) {
										Log.e("SYSTEM API","Error deleting log file");
									}
								}
							} // end for loop
						}

						catch (Exception e) {
							e.printStackTrace();
							Log.e("SYSTEM API","Exception while deleting log files");
						}
					}
				}).start();
			}
			// The request is sent whether or not pruning was started. The reply maps to
			// SET_RESERVED_LOG_SPACE_RESULT_CODE.
			Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_RESERVE_LOG_SPACE);
			intent.putExtra("reservedLogSpace", ReservedLogSpaceInMb);

			// Set the target OS service
			intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

			// Send it through the OS
			Log.d("SYSTEM API", "Set Reserved Log Space Android Q");
			startService(context, intent, handler);
		});
	}

	/**
	 * Sets the enabled state of the multi client IME.
	 *
	 * @param context - This App
	 * @param token - Encrypted app details
	 * @param ENABLE - true to enable, false to disable the multi client IME
	 * @param REBOOT - true if the device should be restarted after the IME settings modification
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setMultiClientIME(Context context, String token, boolean ENABLE, boolean REBOOT,
								  Handler handler) {
		verifyToken(context, token, handler, (token1) -> {
			// Only the isQVal/isQPerf platforms send the request. Elsewhere there is only an error
			// log line and the handler receives nothing.
			if (isQVal() || isQPerf()) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_MULTI_CLIENT_IME);
				intent.putExtra("ENABLE", ENABLE);
				intent.putExtra("REBOOT", REBOOT);
				intent.putExtra("delay", 2);

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				Log.d("SYSTEM API", "Set Multi Client IME: " + ENABLE);
				startService(context, intent, handler);
			} else {
				PrintLog.e("setMultiClientIME - Operation is not supported in this Android version");
			}
		});
	}

	/**
	 * Register a key listener in the specified app.
	 *
	 * @param context - This App
	 * @param token - Encrypted app details
	 * @param inPACKAGE_NAME - The app package name
	 * @param inRECEIVER - The receiver for key events
	 * @param inKEYS - The key codes to listen for
	 * @param inINTERCEPT - The key interception information
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setKeyListener(Context context, String token, String inPACKAGE_NAME, String inRECEIVER,
							   ArrayList<Integer> inKEYS, ArrayList<String> inINTERCEPT, Handler handler)
	{
		verifyToken(context, token, handler, (token1) -> {
			// Same platform gate as setMultiClientIME. The key code and interception lists are
			// passed through unchanged, and the reply maps to
			// REGISTER_KEY_EVENT_LISTENER_RESULT_CODE.
			if (isQVal() || isQPerf()) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_REGISTER_KEY_EVENT_LISTENER);
				intent.putExtra("PACKAGE_NAME", inPACKAGE_NAME);
				intent.putExtra("RECEIVER", inRECEIVER);
				intent.putIntegerArrayListExtra( "KEYS", inKEYS );
				intent.putStringArrayListExtra( "INTERCEPT", inINTERCEPT );

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				startService( context, intent, handler );
			} else {
				PrintLog.e("setKeyListener - Operation is not supported in this Android version");
			}
		});
	}

	/**
	 * Requests the current multi client IME state.
	 *
	 * @param context - This App
	 * @param token - Encrypted app details
	 * @param handler - A Callback for verified user and async operation
	 */
	public void getMultiClientIME(Context context, String token, Handler handler) {
		verifyToken(context, token, handler, (token1) -> {
			if (isQVal() || isQPerf()) {
				// An exception while building or starting the request is printed and swallowed, so
				// the handler receives no message for that call.
				try {
					Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_MULTI_CLIENT_IME);

					// Set the target OS service
					intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

					// Send it through the OS
					Log.d("SYSTEM API", "Get Multi Client IME");
					startService(context, intent, handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PrintLog.e("getMultiClientIME - Operation is not supported in this Android version");
			}
		});
	}

    /**
     * Set the screen density.
     *
     * @param context App context
     * @param token User account token for permission
     * @param dpi Screen density
     * @param handler A Callback for verified user and async operation
     */
    public void setDPI(Context context, String token, int dpi, Handler handler) {
        verifyToken(context, token, handler, (token1) -> {
            // The fromSDK extra travels with the density value. The set and get replies both map
            // to DPI_CODE.
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DPI);
                intent.putExtra("DPI", dpi);
                intent.putExtra("fromSDK", "true");

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set DPI Android Q: " + dpi);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setDPI - Operation is not supported in this Android version");
            }
        });
    }


    /**
     * Set the screen size.
     *
     * @param context App context
     * @param token User account token for permission
     * @param width Screen width
     * @param height Screen height
     * @param handler A Callback for verified user and async operation
     */
    public void setScreenSize(Context context, String token, int width, int height, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            // Width and height go as separate int extras with no range checks here. The reply maps
            // to SET_DISPLAY_RESOLUTION_CODE.
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_SCREEN_SIZE);
                intent.putExtra("WIDTH", width);
                intent.putExtra("HEIGHT", height);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Screen Size Android Q: " + width + "x" + height);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setScreenSize - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Set the display size.
     *
     * @param context App context
     * @param token User account token for permission
     * @param size Display size
     * @param handler A Callback for verified user and async operation
     */
    public void setDisplaySize(Context context, String token, String size, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            // The size is passed as text. The reply maps to SET_DISPLAY_SIZE_CODE.
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DISPLAY_SIZE);
                intent.putExtra("SIZE", size);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Display Size: " + size);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setDisplaySize - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Set the font size.
     *
     * @param context App context
     * @param token User account token for permission
     * @param size Font size
     * @param handler A Callback for verified user and async operation
     */
    public void setFontSize(Context context, String token, String size, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            // The font size is passed as text under the same SIZE key the display size request
            // uses, told apart only by action. The reply maps to SET_FONT_SIZE_CODE.
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_FONT_SIZE);
                intent.putExtra("SIZE", size);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Font Size: " + size);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setFontSize - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Set the smallest pixel width for the screen resolution .
     *
     * @param context App context
     * @param token User account token for permission
     * @param smallestWidth Smallest pixel width
     * @param handler A Callback for verified user and async operation
     */
    public void setSmallestPixelWidth(Context context, String token, String smallestWidth, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            // The smallest width goes as a string extra. Set and get replies both report
            // SMALLEST_PIXEL_WIDTH_CODE.
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_SMALLEST_PIXEL_WIDTH);
                intent.putExtra("SMALLEST_WIDTH", smallestWidth);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set smallest width Android Q: " + smallestWidth);
                startService(context, intent, handler);
            } else {
                PrintLog.e("setSmallestPixelWidth - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Get the smallest pixel width for the screen resolution .
     *
     * @param context App context
     * @param token User account token for permission
     * @param handler A Callback for verified user and async operation
     */
    public void getSmallestPixelWidth(Context context, String token, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_SMALLEST_PIXEL_WIDTH);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Get smallest pixel width Android Q");
                startService(context, intent, handler);
            } else {
                PrintLog.e("getSmallestPixelWidth - Operation is not supported in this Android version");
            }
        });
    }

    /**
     * Silently set the default launcher.
     *
     * @param context App context
     * @param token User account token for permission
     * @param packageName package name of the launcher
     * @param handler A Callback for verified user and async operation
     */
    public void silentSetDefaultLauncher(Context context, String token, String packageName, Handler handler){
        verifyToken(context, token, handler, (token1) -> {
            // Unlike most neighbours, the unsupported case also sends a message, under
            // SILENT_SET_DEFAULT_LAUNCHER_CODE, so callers are not left waiting.
            if (isQPerf() || isQVal()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_SILENT_SET_DEFAULT_LAUNCHER);
                intent.putExtra("PACKAGE_NAME", packageName);

                // Set the target OS service
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

                // Send it through the OS
                Log.d("SYSTEM API", "Set Default Launcher Android Q");
                startService(context, intent, handler);
            } else {
                PrintLog.e("silentSetDefaultLauncher - Operation is not supported in this Android version");
                sendMessage(handler, SILENT_SET_DEFAULT_LAUNCHER_CODE,
                        "This API is available only on Android 10");
            }
        });
    }

    /**
     * Clear the cache and user data of the specified app.
     *
     * @param context App context
     * @param token User account token for permission
     * @param packageName package name
     * @param handler A Callback for verified user and async operation
     */
    public void clearAppCacheUserData(Context context, String token, String packageName, Handler handler){

		Log.d("SYSTEM API", "Verifying token");
		// A comma means a list. Each entry has all whitespace removed and is checked with
		// appInstalled. The first missing package sends an error and stops the loop, and then
		// nothing goes to the service. For example, "com.a, com.b" becomes ["com.a", "com.b"] when
		// both are installed.
		verifyToken(context, token, handler, token1 -> {
            ArrayList<String> pkgNameArray;
			Log.d("SYSTEM API", "Token Verified");
			boolean appInstalled = true;

			if (packageName.contains(",")) {
				pkgNameArray = new ArrayList<>(Arrays.asList(packageName.split(",")));

				for (int i = 0; i < pkgNameArray.size(); i++) {
					String pkgName = pkgNameArray.get(i);
					Log.d("SYSTEM API", "clear app cache" + pkgName);

					// Removes every whitespace character, not only the ends, so " com.a b" becomes
					// "com.ab".
					pkgName = pkgName.replaceAll("\\s", "");
					if (!appInstalled(pkgName, context)) {
                        sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE,
                                RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + pkgName +
                                " given");
						appInstalled = false;
						// Entries after the failed one are neither checked nor cleaned, and only
						// one error message is sent.
						break;
					}
					else
					{
						pkgNameArray.set(i, pkgName);
					}
				}
			}
			else
			{
				// A single name is checked as given, without the whitespace removal used for
				// lists.
				if (!appInstalled(packageName, context)) {
                    sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE,
                            RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName +
                            " given");
					appInstalled = false;
				}
				pkgNameArray = new ArrayList<>();
				pkgNameArray.add(packageName);
			}
			if (appInstalled) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_CLEAR_APP_CACHE_USERDATA);
				// The list is sent under PACKAGE_NAMES. The reply maps to
				// CLEAR_APP_CACHE_USERDATA_CODE.
				intent.putStringArrayListExtra("PACKAGE_NAMES", pkgNameArray);

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				Log.d("SYSTEM API", "Clear App Cache and User Data");
				startService(context, intent, handler);
			}
        });
    }

    /**
     * Clear the cache and user data of all apps except the given ones.
     *
     * @param context App context
     * @param token User account token for permission
     * @param packageName package names to exclude, comma separated
     * @param handler A Callback for verified user and async operation
     */
    public void clearAllAppCacheUserData(Context context, String token, String packageName, Handler handler){
		Log.d("SYSTEM API", "Verifying token");
        verifyToken(context, token, handler, token1 -> {
			ArrayList<String> pkgNameArray;
			Log.d("SYSTEM API", "Token Verified");
			boolean appInstalled = true;
			// A null or empty packageName skips validation and sends an empty exception list.
			// Otherwise the names are validated and cleaned exactly as in clearAppCacheUserData.
			if (!TextUtils.isEmpty(packageName) && !packageName.equals("")) {
				if (packageName.contains(",")) {
					pkgNameArray = new ArrayList<>(Arrays.asList(packageName.split(",")));

					for (int i = 0; i < pkgNameArray.size(); i++) {
						String pkgName = pkgNameArray.get(i);
						Log.d("SYSTEM API", "clear app cache" + pkgName);

						pkgName = pkgName.replaceAll("\\s", "");
						if (!appInstalled(pkgName, context)) {
							sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE,
									RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + pkgName +
									" given");
							appInstalled = false;
							break;
						}
						else
						{
							pkgNameArray.set(i, pkgName);
						}
					}
				}
				else
				{
					if (!appInstalled(packageName, context)) {
						sendMessage(handler, CLEAR_APP_CACHE_USERDATA_CODE,
								RESPONSE_CLEAR_APP_CACHE_USERDATA + ": Invalid package name " + packageName +
								" given");
						appInstalled = false;
					}
					pkgNameArray = new ArrayList<>();
					pkgNameArray.add(packageName);
				}
			}
			else
			{
				pkgNameArray = new ArrayList<>();
			}
			if (appInstalled) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_CLEAR_APP_CACHE_USERDATA);
				// Here the names are exceptions to keep, not targets. The ALL_APPS extra marks the
				// all-apps variant of the shared action.
				intent.putStringArrayListExtra("PACKAGE_EXCEPTIONS", pkgNameArray);
				intent.putExtra("ALL_APPS", "app_apps");

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				Log.d("SYSTEM API", "Clear All App Cache and User Data");
				startService(context, intent, handler);
			}
        });
    }

	/**
	 * Enable or disable the randomized Wi-Fi MAC address.
	 *
	 * @param context App context
	 * @param token   User account token for permission
	 * @param status  0= disable ...1 = Enable RandomWifiMacAddress
	 * @param handler A Callback for verified user and async operation
	 */
	public void enableRandomWifiMacAddress( Context context, String token, int status, Handler handler) {

		verifyToken(context, token, handler, (token1) -> {
			// status is sent unchecked as the MAC int extra. Outside the isQPerf/isQVal platforms
			// only an error is logged.
			if (isQPerf() || isQVal()) {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_RANDOMIZED_WIFI_MAC);
				intent.putExtra("MAC", status);

				// Set the target OS service
				intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");

				// Send it through the OS
				startService(context, intent, handler);
			} else {
				PrintLog.e("setMAC - Operation is not supported in this Android version");
			}
		});
	}

	/**
	 * Returns true when getPackageInfo resolves the name. NameNotFoundException is printed and
	 * gives false, while other exceptions propagate to the caller.
	 */
	private boolean appInstalled(String pkgName, Context context)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Enable IDLE Mode
	 * @param context App context
	 * @param token User account token for permission
	 * @param enable - true and restart for Enabling idle mode, false and restart for disabling idle mode
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setIdleMode( Context context, String token, boolean enable, Handler handler )
	{
		verifyToken(context, token, handler, (token1) -> {
			// Sent on every platform. The reply maps to AUTO_IDLE_CODE.
			Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_IDLE_MODE);
			intent.putExtra("KEY_IDLE_MODE", enable);

			// Set the target OS service
			intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

			// Send it through the OS
			Log.d("SYSTEM API", "Set IDLE Mode " + enable);
			startService( context, intent, handler );
		});
	}

	/**
	 * Enable IDLE Mode Tile
	 * @param context App context
	 * @param token User account token for permission
	 * @param enable - true and refresh shade for Enabling idle mode tile, false and refresh shade for disabling idle mode tile
	 * @param handler - A Callback for verified user and async operation
	 */
	public void enableIdleModeTile(Context context, String token, boolean enable, Handler handler )
	{
		verifyToken(context, token, handler, (token1) -> {
			// Proceeds only when the property reads exactly "true". A null, empty or other value
			// gets the not-available message under ENABLE_IDLE_MODE_TILE_CODE.
			String stdandroidState = readSystemProperty("persist.sys.stdandroid");
			if(!"true".equals(stdandroidState)) {
				PrintLog.e("enableIdleModeTile - Operation is not supported in this mode");
				sendMessage(handler, ENABLE_IDLE_MODE_TILE_CODE, "Idle mode tile not available in" +
								" cybetra control and core modes");
			} else {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_IDLE_MODE_TILE);
				// The flag is sent as the text "true" or "false", not as a boolean extra.
				intent.putExtra("KEY_IDLE_MODE_TILE", (!enable) ? "false" : "true");

				// Set the target OS service
				intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

				// Send it through the OS
				Log.d("SYSTEM API", "enable IDLE Mode Tile" + enable);
				startService( context, intent, handler );
			}
		});
	}

	/**
	 * set NTP Server Url
	 * @param context App context
	 * @param token User account token for permission
	 * @param ntpURL - NTP server url
	 *                ("pool.ntp.org")
	 * @param reboot - Reboot system to apply changes after setting url "true" and if reboot is not required pass "false"
	 * @param handler - A Callback for verified user and async operation
	 */
	public void setNtpServerURL(Context context, String token, String ntpURL, Boolean reboot, Handler handler )
	{
		verifyToken(context, token, handler, (token1) -> {
			// An empty URL is refused under NTP_SERVER_TIME_CODE without contacting the service.
			// reboot is sent as the boxed Boolean it arrives as.
			if (ntpURL.isEmpty()) {
				sendMessage(handler, NTP_SERVER_TIME_CODE, "Error:NTP Url is Empty");
			} else {
				Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_NTP_SERVER_TIME);
				intent.putExtra("ntp_url", ntpURL);
				intent.putExtra("reboot_req", reboot);

				// Set the target OS service
				intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

				// Send it through the OS
				Log.d("SYSTEM API", "Set NTP Server Url " + ntpURL);
				startService( context, intent, handler );
			}
		});
	}

	/**
	 * get NTP Server Url
	 * @param context App context
	 * @param token User account token for permission
	 * @param handler - A Callback for verified user and async operation
	 */
	public void getNtpServerURL(Context context, String token, Handler handler )
	{
		verifyToken(context, token, handler, (token1) -> {
			// Set and get replies share NTP_SERVER_TIME_CODE, so handlers must tell them apart by
			// text.
			Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_NTP_SERVER_TIME);
			// Set the target OS service
			intent.setClassName( "com.elo.secure", "com.elo.secure.EloAPIService" );

			// Send it through the OS
			Log.d("SYSTEM API", "get NTP Server Url ");
			startService( context, intent, handler );
		});
	}

        public void setPasswordStat(Context mContext, String token, final boolean state, final Handler mHandler) {

        // The reply maps to SET_PASSWORD_STAT.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_PASSWORD_STAT);
                intent.putExtra("state", state);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set Password Stat:" + state);
                startService(mContext, intent, mHandler);
        });

    }

        public void setMicrophoneMute(Context mContext, String token, final boolean state, final Handler mHandler) {

        // The reply maps to SET_MICROPHONE_MUTE_CODE.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_MICROPHONE_MUTE);

        intent.putExtra("state", state);
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        Log.d("SYSTEM API", "Set Microphone Mute:" + state);
        startService(mContext, intent, mHandler);

        });
    }

        public void setLocktype(Context mContext, String token, final String password, final String TYPE, final Handler mHandler) {
        // TYPE and PASS go to the service unchecked. The set reply is posted with what 0, while
        // the get reply uses GET_LOCK_TYPE_CODE.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_LOCK_TYPE);
                intent.putExtra("TYPE", TYPE);
                intent.putExtra("PASS", password);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set Lock Type: " + TYPE);
                startService(mContext, intent, mHandler);
        });
    }

        public void getLocktype(Context mContext, String token, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_LOCK_TYPE);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                startService(mContext, intent, mHandler);
        });
    }

        /**
         * @deprecated Please use Network#getWiFiMac
         */
        @Deprecated
        public void getWifiMac(Context mContext, String token, final Handler mHandler) {

        // Only logs. No request is sent and the handler receives nothing.
        Log.d("SYSTEM API", "getWifiMac - This method is deprecated. Please use Network.getWiFiMac instead");
    }

        public void getHostName(Context mContext, String token, final Handler mHandler) {

        // The reply maps to GET_HOSTNAME_ADDRESS.
        verifyToken(mContext, token, mHandler, o -> {
            Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_HOSTNAME);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Get Wifi MAC address Android Q");
            startService(mContext, intent, mHandler);
        });

    }

        public void setHostName(Context mContext, String token, final Handler mHandler, String hostname) {

        // The handler comes before the hostname in this signature, unlike most setters. The reply
        // maps to SET_HOSTNAME.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_HOSTNAME);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                intent.putExtra("hostname", hostname);
                Log.d("SYSTEM API", "Set Host Name");
                startService(mContext, intent, mHandler);
        });
    }

        public void setTouchSound(Context mContext, String token, final boolean enable, final Handler mHandler) {

        // The reply maps to SET_TOUCH_SOUND_CODE.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_TOUCH_SOUND);
                intent.putExtra("enable", enable);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set touch sound: " + enable);
                startService(mContext, intent, mHandler);
            });
    }

        public void setLocation(Context mContext, String token, final boolean enable, final Handler mHandler) {

        // The reply maps to SET_LOCATION_RESULT_CODE.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SET_LOCATION);
                intent.putExtra("SetLocation", enable);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Set Location: " + enable);
                startService(mContext, intent, mHandler);
            });
    }

        public void getDPI(Context mContext, String token, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // Same platform gate as setDPI, and the reply shares DPI_CODE.
                if (isQPerf() || isQVal()) {
                    Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_DPI);
                    intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Get DPI Android Q");
                    startService(mContext, intent, mHandler);

            }else{
                    PrintLog.e("getDPI - Operation is not supported in this Android version");
                }
        });
    }

        public void getScreenSize(Context mContext, String token, final Handler mHandler) {

        verifyToken(mContext, token, mHandler, o -> {

                // The reply shares SET_DISPLAY_RESOLUTION_CODE with setScreenSize.
                if (isQPerf() || isQVal()) {
                    Intent intent = getEloIntentWithFlag(mContext, token, ACTION_GET_SCREEN_SIZE);
                    intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "Get Screen Size Android Q");
                    startService(mContext, intent, mHandler);
                }else{
                    PrintLog.e("getScreenSize - Operation is not supported in this Android version");
                }
        });
    }

        public void silentShutDown(final Context mContext, String token, final int delay, final Handler mHandler) {

        // delay is forwarded unchecked. The reply maps to SET_SILENT_SHUTDOWN_RESULT_CODE.
        verifyToken(mContext, token, mHandler, o -> {
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SILENT_SHUTDOWN);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                intent.putExtra("delay", delay);
                Log.d("SYSTEM API", "Shutdown Android Q");
                startService(mContext, intent, mHandler);
        });
    }

        public void getReservedLogSpace(Context mContext, String token, final Handler mHandler) {
        // Answered directly from the property with no service call. For example, "256" gives "256
        // MB" and an empty value gives "UNKNOWN".
        verifyToken(mContext, token, mHandler, o -> sendMessage(mHandler, GET_RESERVED_LOG_SPACE_RESULT_CODE, getReservedLogSpace()));
    }

        public void setOrientation(Context mContext, String token, String orientation, final Handler mHandler) {
        // Defaults no_reboot_req to false and uses the broadcast path.
        setOrientation(mContext, token, orientation, false, mHandler);
    }

        public void setOrientation(Context mContext, String token, String orientation, Boolean no_reboot_req, final Handler mHandler, Boolean isNonBackpack) {
        // isNonBackpack is unboxed, so it must not be null. true selects the service path, and
        // false selects the broadcast path.
        if (isNonBackpack) {
            setOrientationNonBackpack(mContext, token, orientation, no_reboot_req, mHandler);
        } else {
            setOrientation(mContext, token, orientation, no_reboot_req, mHandler);
        }
    }

        public void setOrientation(Context mContext, String token, String orientation, Boolean no_reboot_req, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // The reply is "Success" as soon as the value is accepted and the broadcast sent.
                // It does not confirm the device applied it.
                final String orientationValue = setOrientation(mContext, token, orientation, no_reboot_req) ? "Success" : "Failure";
                registerInvalidActionReceiver(mContext, mHandler);
                sendMessage(mHandler, SET_ORIENTATION_RESULT_CODE, orientationValue);
        });
    }

        private void setOrientationNonBackpack(Context mContext, String token, String orientation, Boolean no_reboot_req, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                PrintLog.d("setOrientationNonBP");
                Intent intent = getEloIntentWithFlag(mContext, token, ACTION_CHANGE_ORIENTATION);
                // Accepts "-1", "0", "90", "180" and "270". The broadcast path rejects "-1". Any
                // other value is only logged, with no handler message.
                if ((orientation.equals("-1")) || (orientation.equals("0")) || (orientation.equals("90")) || (orientation.equals("180")) || (orientation.equals("270"))) {

                    intent.putExtra("orientation", orientation);
                    intent.putExtra("no_reboot_req", no_reboot_req);
                    startService(mContext, intent, mHandler);

                } else {
                    PrintLog.e("Invalid orientation val : " + orientation);
                }
        });
    }

        public void getOrientation(Context mContext, String token, final Handler mHandler) {
        // Answered directly from the orientation property through getOrientation.
        verifyToken(mContext, token, mHandler, o -> sendMessage(mHandler, GET_ORIENTATION_RESULT_CODE, getOrientation()));
    }

        public void factoryReset(Context mContext, String token, boolean isExternal, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // No success message is sent. Only the invalid-action receiver is registered
                // before the request goes out.
                registerInvalidActionReceiver(mContext, mHandler);
                factoryReset(mContext, token, isExternal);
        });
    }

        public void silentReboot(Context mContext, String token, final Handler mHandler) {
        verifyToken(mContext, token, mHandler, o -> {
                // Started directly rather than through startService, so systemListener is not
                // registered and the handler receives nothing after verification.
                Intent intent = getEloIntent(mContext, token, ACTION_SILENT_REBOOT);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                mContext.startService(intent);
        });
    }

        private void takeScreenshot(final Context mContext, final String token, final boolean isTypeHd, final Handler mHandler, final String fileName) {

        verifyToken(mContext, token, mHandler, o -> {

                // Repeats the empty-name check inside the callback, since this private method is
                // reachable only through captureScreenShot.
                if (fileName.isEmpty()) {
                        sendMessage(mHandler, CAPTURE_RESULT_CODE, "Capture Screenshot Failed: FileName cannot be empty");
                        return;
                }

                // Screenshots are refused on models matching this check, with a message and no
                // broadcast.
                if (isM60Device()) {
                        sendMessage(mHandler, CAPTURE_RESULT_CODE, "Capture Screenshot Failed: Screenshots are restricted on payment devices");
                        return;
                }

                captureScreenShot(mContext, token, new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                                // The result data set by the broadcast receivers decides the
                                // outcome. It is also passed to isValidTokenAction, and a null
                                // value is logged as an invalid request.
                                String resultData = getResultData();
                                PrintLog.d("Capture screenshot resultData : " + resultData);

                                if (resultData != null && isValidTokenAction(resultData, mHandler)) {

                                        try {

                                                if (isQPerf() || isQVal()) {

                                                        if (resultData.equals("true")) {
                                                                // The reported path depends on the device mode. For
                                                                // example, mode "core" and name "shot1" report the
                                                                // screenshot folder plus "/shot1.png". Any other
                                                                // mode reports "/shot1.png".
                                                                String deviceMode = readSystemProperty("persist.sys.devicemode");
                                                                String extraPath = "";

                                                                if (deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control")) {
                                                                        extraPath = "/sdcard/elo/screenshot";
                                                                }
                                                                String path = extraPath + "/" + fileName + ".png";
                                                                String successMsg = "Captured screenshot successfully at location " + path;
                                                                sendMessage(mHandler, CAPTURE_RESULT_CODE, successMsg);

                                                        } else {
                                                                sendMessage(mHandler, CAPTURE_RESULT_CODE, "Captured screenshot failed");
                                                        }
                                                }else{
                                                        // The older platforms read a fixed PNG from the
                                                        // screenshot folder and write "<name>.jpg" beside
                                                        // it. The reply is the saved path or a failure text.
                                                        String filePath = ELO_SCREEN_CAP_FOLDER + "/ic-screenshot.png";
                                                        String savePath = ELO_SCREEN_CAP_FOLDER + "/" + fileName + ".jpg";
                                                        final String out = compressImage(filePath, savePath, isTypeHd) ? savePath : "Could not capture Screenshot";
                                                        sendMessage(mHandler, CAPTURE_RESULT_CODE, out);
                                                }
                                        } catch (Exception e) {
                                                PrintLog.e(e.toString());
                                                e.printStackTrace();
                                                sendMessage(mHandler, CAPTURE_RESULT_CODE, "Screenshot Exception:\n\n" + e.getMessage());
                                        }

                                }
                                else {
                                        PrintLog.d("Invalid Request");
                                }
                        }
                }, fileName);
        });
    }

        private void captureScreenShot(final Context mContext, final String token, final BroadcastReceiver broadcastReceiver, final String fileName) {
        // On the isQPerf/isQVal platforms the name gets ".png" appended. filePath is set for the
        // three listed modes, or to the Pictures folder when the mode is empty, and left out for
        // any other mode.
        Intent intent = getEloIntentWithFlag(mContext, token, ACTION_SCREEN_CAP);
        if (isQPerf() || isQVal()) {
            intent.putExtra("fromSDK", "true");
            intent.putExtra("fileName", fileName + ".png");
            String deviceMode = readSystemProperty("persist.sys.devicemode");
            if(!TextUtils.isEmpty(deviceMode)) {
                if (deviceMode.equals("core") || deviceMode.equals("connect") || deviceMode.equals("control")) {
                    intent.putExtra("filePath", "/sdcard/elo/screenshot");
                }
            } else {
                intent.putExtra("filePath", "/sdcard/Pictures");
            }
        }
            // An ordered broadcast under the secure permission. The passed receiver gets the final
            // result, starting from result code -1.
            mContext.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", broadcastReceiver, null, -1, null, null);
    }



        /**
         * Returns false when the file cannot be decoded or writing fails, and true once the JPEG
         * is written.
         */
        private boolean compressImage(final String filePath, final String saveFilePath, Boolean isTypeHd) {
        try {
            Bitmap bmp = BitmapFactory.decodeFile(filePath);
            if (bmp == null) {
                return false;
            }

            // HD: 1280 wide, at most 500 kB; otherwise 800 wide, at most 30 kB.
            // The height keeps the aspect ratio of the source image.
            int width;
            int height;
            int maxImageSize;
            int initialQuality;
            if (isTypeHd) {
                // The height keeps the aspect ratio. A 1920x1080 source gives 1280x720 for HD and
                // 800x450 otherwise, since 1080 * 1280 / 1920 = 720.
                height = (int) (bmp.getHeight() * 1280.0F / bmp.getWidth());
                width = 1280;
                maxImageSize=512000;
                initialQuality=100;
            } else {
                height = (int) (bmp.getHeight() * 800.0F / bmp.getWidth());
                width = 800;
                maxImageSize = 30720;
                initialQuality = 50;
            }

            //	creates a new bitmap, scaled from an existing bitmap
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(isDeviceParis()? getRotatedBitmap(bmp, 180):bmp, width, height, false);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();

            // halve the JPEG quality until the image fits the size limit
            int quality = initialQuality;
            // Quality halves with integer division until the size fits. HD tries 100, 50, 25, 12,
            // 6, 3, 1 and then stops at 0. If even quality 1 is too large, that last output is
            // still written.
            while (quality > 0) {
                // The reset ensures each attempt measures only its own bytes rather than all
                // attempts added together.
                ostream.reset();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
                PrintLog.d("compressImage: Size : " + ostream.size() + " quality:" + quality);
                if (ostream.size() <= maxImageSize) break;
                quality/=2;
            }

            //	save the bitmap object to the file in jpeg format.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFilePath));
            try {
                ostream.writeTo(bos);
            } finally {
                // Closing in finally releases the file even if the write throws, and the outer
                // catch then returns false.
                bos.close();
            }
            return true;

        } catch (Exception e) {
            PrintLog.e("compressImage: " + e);
            e.printStackTrace();
        }
        return false;
    }

    private Bitmap getRotatedBitmap(Bitmap bmp, int angle) {
        // Java's % keeps the sign, so -90 stays -90 and still rotates. Only exact multiples of 360
        // return the input bitmap itself.
        angle %= 360;
        if (angle % 360 == 0) return bmp;

        Matrix matrix = new Matrix();
        // Rotates about the centre. For 180 degrees the output keeps the input's width and height.
        matrix.postRotate(angle, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

        private String getReservedLogSpace() {
        String log_space = readSystemProperty("persist.sys.reserved_log_space");
        if (!TextUtils.isEmpty(log_space)) {
            return (log_space + " MB");
        }
        return "UNKNOWN";
    }

        private boolean setOrientation(Context mContext, String token, String orientation, Boolean no_reboot_req) {
        Intent intent = getEloIntentWithFlag(mContext, token, ACTION_CHANGE_ORIENTATION);

        // The broadcast path accepts only the four degree values. "-1" and rotation indices such
        // as "1" return false without sending.
        if (orientation.equalsIgnoreCase("0")) {
            intent.putExtra("ORIENTATION", "0"); // Landscape Normal

        } else if (orientation.equalsIgnoreCase("90")) {
            intent.putExtra("ORIENTATION", "90"); // Portrait

        } else if (orientation.equalsIgnoreCase("180")) {
            intent.putExtra("ORIENTATION", "180"); // Landscape Reverse

        } else if (orientation.equalsIgnoreCase("270")) {
            intent.putExtra("ORIENTATION", "270"); // Portrait Reverse

        } else {
            PrintLog.e("Invalid orientation val : " + orientation);
            return false;
        }
        intent.putExtra("no_reboot_req", no_reboot_req);
        // A plain broadcast under the secure permission, with no result receiver. The true return
        // only means the request was sent.
        mContext.sendBroadcast(intent, "elo.permission.ELO_SECURE");
        return true;
    }

        private String getOrientation() {
        String screen_orientation = readSystemProperty("persist.sys.orientation");
        String orientationName = "UNKNOWN";

        // An unset property gives "UNKNOWN".
        if (TextUtils.isEmpty(screen_orientation)) {
            return orientationName;
        }
        // This branch accepts both index and degree forms. For example, "1" and "90" both give
        // "portrait", and "-1" counts as landscape here rather than auto-rotate.
        if (isBackpack()) {
            if ((screen_orientation.equalsIgnoreCase("0")) || (screen_orientation.equalsIgnoreCase("-1"))) {
                orientationName = "landscape";
            } else if (screen_orientation.equalsIgnoreCase("1") || screen_orientation.equalsIgnoreCase("90")) {
                orientationName = "portrait";
            } else if (screen_orientation.equalsIgnoreCase("2") || screen_orientation.equalsIgnoreCase("180")) {
                orientationName = "landscape-reverse";
            } else if (screen_orientation.equalsIgnoreCase("3") || screen_orientation.equalsIgnoreCase("270")) {
                orientationName = "portrait-reverse";
            }
            return orientationName;

        }

        // On this platform the property holds a rotation index from 0 to 3, or -1. The same index
        // maps to different names per model group, decided by size markers in the model name and
        // by the model checks.
        if (isQPerf()) {
	    String in_10 = "10in";
            String in_15 = "15in";
	    String in_22 = "22in";
            // Lower-casing lets the markers match regardless of case in the model name.
            boolean is_10_in = Build.MODEL.toLowerCase().contains(in_10);
            boolean is_15_in = Build.MODEL.toLowerCase().contains(in_15);
            boolean is_22_in = Build.MODEL.toLowerCase().contains(in_22);

        switch (screen_orientation) {
            case "0":
            if (is_10_in || isM50Device() || isM60Device()) {
                orientationName = "portrait";
            } else if(is7PayDevice()) {
                orientationName = "portrait-reverse";
            } else {
                orientationName = "landscape";
            }
            break;
            case "-1":
            orientationName = "auto-rotate";
            break;
            case "1":
            // For example, index "1" on a model whose name holds "15in" gives "portrait". On a
            // model that matches none of the listed checks it gives "portrait-reverse".
            if (is_10_in || isM50Device() || isM60Device() || is7PayDevice()) {
                orientationName = "landscape";
            } else if (is_15_in || is_22_in){
                orientationName = "portrait";
            }
            else {
                orientationName = "portrait-reverse";
            }
            break;
            case "2":
            if (is_10_in || isM50Device() || isM60Device()) {
                orientationName = "portrait-reverse";
            } else if(is7PayDevice()){
                orientationName = "portrait";
            } else {
                orientationName = "landscape-reverse";
            }
            break;
            case "3":
            if (is_10_in || isM50Device() || isM60Device() || is7PayDevice()) {
                orientationName = "landscape-reverse";
            } else if (is_15_in || is_22_in){
                orientationName = "portrait-reverse";
            }
            else {
                orientationName = "portrait";
            }
            break;
        }
        } else {
        // Other platforms store degrees. Index values such as "1", or any unlisted text, leave
        // "UNKNOWN".
        switch (screen_orientation) {
            case "-1":
            orientationName = "auto-rotate";
            break;
            case "0":
            orientationName = "landscape";
            break;
            case "90":
            orientationName = "portrait";
            break;
            case "180":
            orientationName = "landscape-reverse";
            break;
            case "270":
            orientationName = "portrait-reverse";
            break;
        }
        }
        return orientationName;
    }

        private String getUsbPermissionStatus() {
        String usbStatus = readSystemProperty("persist.sys.elo.disableusbdialog");
        // An unset property reads as "false". Otherwise the raw property text is returned.
        return TextUtils.isEmpty(usbStatus) ? "false" : usbStatus;
    }

        private void factoryReset(Context mContext, String token, boolean isExternal) {
        PrintLog.d("factoryReset:");
        // Started directly rather than through startService, so no reply listener is registered
        // for it.
        Intent intent = getEloIntent(mContext, token, ACTION_FACTORY_RESET);
        intent.putExtra("ERASE_SD_CARD", isExternal);
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        mContext.startService(intent);
    }

  // Barcode reader:

  /**
   * Enables or disables the barcode reader.
   *
   * @param enable is true for enable; false for disable.
   */
  public void enableBCR(Context context, String token, boolean enable, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("enableBCR : " + enable);
          // The isQVal/isQPerf platforms use the service. Elsewhere an ordered broadcast gets
          // systemListener as its result receiver. That path does not store a handler, so the
          // reply goes to whatever systemHandler holds from an earlier call.
          if (isQVal() || isQPerf()) {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_BCR);
            intent.putExtra("enable_BCR", enable);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, handlers);
          } else {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_ENABLE_BCR);
            intent.putExtra("enable_BCR", enable);
            context.sendOrderedBroadcast(
                intent, "elo.permission.ELO_SECURE", systemListener, null, -1, null, null);
          }
        });
  }

  /**
   * Starts or stops a barcode scan.
   *
   * @param scan is true to scan; false otherwise.
   */
  public void scanBCR(Context context, String token, boolean scan, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("scanBCR : " + scan);
          // Same split as enableBCR. The service reply maps to SET_SCAN_STATUS.
          if (isQVal() || isQPerf()) {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_SCAN_BCR);
            intent.putExtra("scan_BCR", scan);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, handlers);
          } else {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_SCAN_BCR);
            intent.putExtra("scan_BCR", scan);
            context.sendOrderedBroadcast(
                intent, "elo.permission.ELO_SECURE", systemListener, null, -1, null, null);
          }
        });
  }

  // Wi-Fi manager:
  /**
   * Changes the wifi state.
   *
   * @param state is true for on; false for off.
   */
  public void changeWifiState(Context context, String token, boolean state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("changeWifiState : " + state);
          // No platform split here. startService supplies the service class name, and the reply
          // maps to CHANGE_WIFI_STATE_RESULT_CODE.
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_CHANGE_WIFI_STATE);
          intent.putExtra("wifistate", state);
          startService(context, intent, handlers);
        });
  }

  public boolean getWifiState(Context context, String packageName) {
    // Answered directly from WifiManager. No request is sent and no token is checked.
    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    return wifiMgr.isWifiEnabled();
  }

  // Navigation bar:

  /**
   * Sets the state of navigation bar.
   *
   * @param state is true for visible; false for invisible.
   */
  public void setNavigationBar(
      Context context, String token, String state, Handler setNavigationBarHandler) {
    PrintLog.d("setNavigationBar : " + state);
    // Runs before any token check. Missing properties become empty strings, so the method proceeds
    // only when the standard-mode property is "true" and the device mode is not "connect".
    String isStandardAndroidMode = readSystemProperty("persist.sys.stdandroid");
    String deviceMode = readSystemProperty("persist.sys.devicemode");
    isStandardAndroidMode = isStandardAndroidMode == null ? "" : isStandardAndroidMode;
    deviceMode = deviceMode == null ? "" : deviceMode;
    if (isStandardAndroidMode.equalsIgnoreCase("true") && !deviceMode.equalsIgnoreCase("connect")) {
      if (isQVal() || isQPerf()) {
        // The flag is inverted. state "true" sends IO_VISIBILITY "false", and anything else sends
        // "true".
        boolean statusBarMode = !state.equals("true");
        state = String.valueOf(statusBarMode);
        Log.d("SYSTEM API", "Set nav bar Android Q");
        final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_HOME_BAR);
        intent.putExtra("IO_VISIBILITY", state);
        intent.putExtra("fromSDK", "true");
        startService(context, intent, setNavigationBarHandler);
      } else if (onOREOPlatformAndHigher()) {
        Log.d("SYSTEM API", "onOREOPlatformAndHigher ");
        final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_NAVIGATION_BAR);
        // This platform range sends the state text as given, without inverting.
        intent.putExtra("IO_VISIBILITY", state);
        startService(context, intent, setNavigationBarHandler);
      } else {
        String propStr;
        String finalFlag = "false";
        // The oldest path also inverts. For example, state "true" sends "false" with finalFlag
        // "true". If the disable-navigation property already reads "true" (any case), the handler
        // gets "Already set to selected value" and nothing is sent.
        if (state.equals("true")) {
          state = "false";
          finalFlag = "true";
        } else {
          state = "true";
        }
        propStr = readSystemProperty("persist.sys.disable.navigation");
        if (propStr.equalsIgnoreCase(finalFlag)) {
          sendMessage(setNavigationBarHandler, SET_NAVIGATION_BAR_RESULT_CODE, "Already set to selected value");
          return;
        }
        Intent eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_HOME_BAR);
        eloIntent.putExtra("IO_VISIBILITY", state);
        eloIntent.putExtra("FROM_SDK", "true");
        // This path stores the handler itself and registers systemListener for
        // RESPONSE_SET_HOME_BAR only, without a permission. It also names the listener as result
        // receiver, which maps the request action to SET_NAVIGATION_BAR_RESULT_CODE.
        systemHandler = setNavigationBarHandler;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RESPONSE_SET_HOME_BAR);
        context.registerReceiver(systemListener, intentFilter);
        context.sendOrderedBroadcast(
            eloIntent, "elo.permission.ELO_SECURE", systemListener, null, -1, null, null);
      }
    } else {
      Log.d("SYSTEM API", "Not Standard Android home mode.");
      // 304 equals SET_NAVIGATION_BAR_RESULT_CODE.
      sendMessage(
          setNavigationBarHandler,
          304,
          "Cannot set Navigation bar through the SDK in any of the CybeTra modes.");
    }
  }

  /**
   * Sets to enable or disable Play Protect feature.
   *
   * @param enable is true for enable; false for disable.
   */
  public void setPlayProtect(Context context, String token, String enable, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setPlayProtect : " + enable);
          // enable is passed as text under PLAYPROTECT. The reply uses the Play Protect wording in
          // systemListener.
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_PLAYPROTECT);
          intent.putExtra("PLAYPROTECT", enable);
          startService(context, intent, handlers);
        });
  }

  /**
   * Allows or disables the Use of External Storage(USB).
   *
   * @param enable is true for enable; false for disable.
   */
  public void autoAllowUSBPermission(
      Context context, String token, boolean enable, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("grantPermission : " + enable);
          // Older platforms send a toggle broadcast that carries no enable value, then reply at
          // once. The reply is "enabled" or "disabled" from the grant-all-permission property,
          // read without waiting for the broadcast to be handled.
          if (!isQPerf() && !isQVal()) {
            context.sendOrderedBroadcast(
                getEloIntentWithFlag(context, token, ACTION_TOGGLE_USB_PERMS_POPUP),
                "elo.permission.ELO_SECURE",
                null,
                null,
                -1,
                null,
                null);
            registerInvalidActionReceiver(context, handlers);
            String responseMsg;
            String propStr = readSystemProperty("persist.sys.grantallpermission");
            Log.d("SYSTEM API", "propStr >> " + propStr);
            if (TextUtils.isEmpty(propStr) || propStr.equalsIgnoreCase("false")) {
              responseMsg = "disabled";
            } else {
              responseMsg = "enabled";
            }
            Log.d("SYSTEM API", "responseMsg set to " + responseMsg);
            sendMessage(handlers, AUTO_USB_PERMISSION_CODE, responseMsg);
          } else {
            Intent eloIntent;
            eloIntent = getEloIntentWithFlag(context, token, ACTION_AUTO_USB_PERMISSION);
            // The newer path sends the flag to the service. The reply maps to
            // AUTO_USB_PERMISSION_CODE.
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("AUTO_USB_PERMISSION", enable);
            Log.d("SYSTEM API", "autoAllowUSBPermission");
            startService(context, eloIntent, handlers);
          }
        });
  }

  public void getautoAllowUSBPermission(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          // Answered directly from the USB dialog property under the same code the setter uses.
          sendMessage(handlers, AUTO_USB_PERMISSION_CODE, getUsbPermissionStatus());
        });
  }

  /**
   * Requests the state of the navigation bar; the result is delivered to the handler.
   */
  public void getNavigationBar(Context context, String token, Handler handlers) {
    PrintLog.d("getNavigationBar");
    // Runs without a token check. Both branches' replies map to GET_NAVIGATION_BAR_RESULT_CODE.
    if (isQVal() || isQPerf()) {
      Intent eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_HOME_BAR);
      eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
      Log.d("SYSTEM API", "Get navigation bar Android Q");
      startService(context, eloIntent, handlers);
    } else {
      // for other platform
      final Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_NAVIGATION_BAR);
      startService(context, intent, handlers);
    }
  }

  /** Checks if the Play Protect feature is enabled or not. */
  public void getPlayProtect(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getPlayProtect");
          // The reply uses the Play Protect wording under GET_PLAYPROTECT_RESULT_CODE.
          Intent eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_PLAYPROTECT);
          startService(context, eloIntent, handlers);
        });
  }

  /**
   * Sets the state of status bar.
   *
   * @param state is true for visible; false for invisible.
   */
  public void setStatusBar(Context context, String token, String state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setStatusBar : " + state);
          Intent intent;
          String isStandardAndroidMode = readSystemProperty("persist.sys.stdandroid");
          isStandardAndroidMode = isStandardAndroidMode == null ? "" : isStandardAndroidMode;
          // Only standard mode proceeds. Elsewhere 305, equal to SET_STATUS_BAR_RESULT_CODE,
          // carries the refusal.
          if (isStandardAndroidMode.equalsIgnoreCase("true")) {
            if (isQPerf() || isQVal()) {
              Boolean mode = false;
              // Only the exact text "true" gives true. "false" and any other text both give false.
              if (state.equals("true")) {
                mode = true;
              } else if (state.equals("false")) {
                mode = false;
              }
              intent = getEloIntentWithFlag(context, token, ACTION_DISABLE_STATUSBAR);
              intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
              intent.putExtra("disable_statusbar", mode);
              Log.d("SYSTEM API", "Set status bar Android Q");
              startService(context, intent, handlers);
            } else {
              intent = getEloIntentWithFlag(context, token, ACTION_SET_STATUS_BAR);
              // The older path sends the state text unchanged under STATUS_BAR.
              intent.putExtra("STATUS_BAR", state);
              startService(context, intent, handlers);
            }
          } else {
            Log.d("SYSTEM API", "Not Standard Android home mode.");
            sendMessage(
                handlers,
                305,
                "Cannot set Status bar through the SDK in any of the CybeTra modes except connect mode.");
          }
        });
  }

  /**
   * Sets the invisible status bar state in standard Android mode on Android Q Val and Q Perf
   * devices. Other platforms and modes get a 305 error code.
   *
   * @param state is true for visible; false for invisible.
   */
  public void setStatusBarInvisible(
      Context context, String token, String state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setStatusBar : " + state);
          String isStandardAndroidMode = readSystemProperty("persist.sys.stdandroid");
          isStandardAndroidMode = isStandardAndroidMode == null ? "" : isStandardAndroidMode;
          if (isStandardAndroidMode.equalsIgnoreCase("true")) {
            if (isQPerf() || isQVal()) {
              Boolean mode = false;
              // Same text-to-boolean rule as setStatusBar. Only exact "true" gives true.
              if (state.equals("true")) {
                mode = true;
              } else if (state.equals("false")) {
                mode = false;
              }
              final Intent intent = getEloIntentWithFlag(context, token, ACTION_DISABLE_STATUSBAR_INVISIBLE);
              intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
              intent.putExtra("disable_statusbar_invisible", mode);
              Log.d("SYSTEM API", "Set status bar Android Q");
              startService(context, intent, handlers);
            } else {
              Log.d("SYSTEM API", "This API is supported on 4.0 (Android 10) devices.");
              sendMessage(handlers, SET_STATUS_BAR_RESULT_CODE, "This API is supported on 4.0 (Android 10) devices.");
            }
          } else {
            Log.d("SYSTEM API", "Not Standard Android home mode.");
            sendMessage(
                handlers,
                305,
                "Cannot set Status bar through the SDK in any of the CybeTra modes except connect mode.");
          }
        });
  }

  /**
   * Requests the state of the status bar; the result is delivered to the handler.
   */
  public void getStatusBar(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getStatusBar ");
          Intent eloIntent;
          // The newer path's reply, ACTION_RESPONSE_GET_STATUSBAR, maps to the same
          // GET_STATUS_BAR_RESULT_CODE as the older one.
          if (isQVal() || isQPerf()) {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_STATUSBAR);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Get Status bar Android Q");
            startService(context, eloIntent, handlers);
          } else {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_GET_STATUS_BAR);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * Sets the state of Bluetooth Confirmation On/Off.
   *
   * @param state is true for pairing Confirmation On; false for Pairing Confirmation OFF
   */
  public void setBluetoothDevicePairingConfirmation(
      Context context,
      String token,
      BluetoothDevice bluetoothDevice,
      Boolean state,
      Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("setBluetoothDevicePairingConfirmation : " + state);
          // Other platforms do nothing and send no message. The device object travels as a
          // parcelable extra.
          if (isQPerf() || isQVal()) {
            Intent eloIntent;
            eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_BLUETOOTH_PAIRING_CONFIRMATION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("device", bluetoothDevice);
            eloIntent.putExtra("enable", state);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * Sets the state of grant all permission.
   *
   * @param state is true for on; false for off.
   */
  public void grantAllAppPermission(
      Context context, String token, String state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("grantPermission : " + state);
          // Both branches send the same extras to the same service. startService sets the class
          // name in either case, so they differ only in the log line.
          if (isQVal() || isQPerf()) {
            Intent eloIntent;
            eloIntent = getEloIntentWithFlag(context, token, ACTION_GRANT_ALL_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("GRANT_ALL_PERMISSION", state);
            Log.d("SYSTEM API", "Grant All App Perm Android Q");
            startService(context, eloIntent, handlers);
          } else {
            final Intent intent = getEloIntentWithFlag(context, token, ACTION_GRANT_ALL_PERMISSION);
            intent.putExtra("GRANT_ALL_PERMISSION", state);
            startService(context, intent, handlers);
          }
        });
  }

  /**
   * Requests the state of the grant all permission setting; the result is delivered to the
   * handler.
   */
  public void getGrantAllAppPermission(Context context, String token, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getGrantAllAppPermission");
          // The reply maps to GET_GRANT_PERMISSION_RESULT_CODE.
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_GRANT_ALL_PERMISSION);
          startService(context, intent, handlers);
        });
  }

  /**
   * @param state to Enable or Disable PlayStore Installation of Apps
   */
  public void installAllAppPermission(
      Context context, String token, boolean state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          Intent eloIntent;
          PrintLog.d("grantPermission : " + state);
          // As in grantAllAppPermission, both branches reach the same service with the same extra.
          // The reply maps to SET_INSTALL_ALL_APP_PERMISSION_CODE.
          if (isQVal() || isQPerf()) {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_INSTALL_ALL_APP_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("INSTALL_ALL_APP_PERMISSION", state);
            Log.d("SYSTEM API", "Install All App Permission Android Q");
            startService(context, eloIntent, handlers);
          } else {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_INSTALL_ALL_APP_PERMISSION);
            eloIntent.putExtra("INSTALL_ALL_APP_PERMISSION", state);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * @param packageName is a valid App Package Name.
   * @param state to Enable or Disable PlayStore Installation of a Package
   */
  public void installSpecificAppPerm(
          Context context, String token, String packageName, boolean state, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          Intent eloIntent;
          PrintLog.d("sourcePackage: " + packageName);
          PrintLog.d("state: " + state);
          // The package name and the boolean go in separate extras. Both branches end at the same
          // service.
          if (isQVal() || isQPerf()) {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_INSTALL_SPECIFIC_APP_PERMISSION);
            eloIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            eloIntent.putExtra("INSTALL_SPECIFIC_APP_PERMISSION", packageName);
            eloIntent.putExtra("INSTALL_APPLICATION_STATE", state);
            Log.d("SYSTEM API", "Install Specific App Permission Android Q");
            startService(context, eloIntent, handlers);
          } else {
            eloIntent = getEloIntentWithFlag(context, token, ACTION_SET_INSTALL_SPECIFIC_APP_PERMISSION);
            eloIntent.putExtra("INSTALL_SPECIFIC_APP_PERMISSION", packageName);
            eloIntent.putExtra("INSTALL_APPLICATION_STATE", state);
            startService(context, eloIntent, handlers);
          }
        });
  }

  /**
   * Functionality to check the state of package with permissions to install apps
   *
   * @param requestPackageName is a valid App Package Name.
   */
  public void getPermToSpecificApps(
          Context context, String token, String requestPackageName, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("getInstallSpecificAppPermission");
          // The package to query is passed under GET_INSTALL_SPECIFIC_APP_PERMISSION. The reply
          // maps to GET_INSTALL_SPECIFIC_APP_PERMISSION_CODE.
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_INSTALL_SPECIFIC_APP_PERMISSION);
          intent.putExtra("GET_INSTALL_SPECIFIC_APP_PERMISSION", requestPackageName);
          startService(context, intent, handlers);
        });
  }

  /**
   * Functionality to set the Show Text Editor in the Share option
   *
   * @param value a String "true" or "false"
   */
  public void showTextEditorShareMenu(Context context, String token, String value, Handler handlers) {
    verifyToken(
        context,
        token,
        handlers,
        (result) -> {
          PrintLog.d("showTextEditorShareOption");
          // The value goes as text under ENABLE. The reply maps to EDITOR_SHOW_OPTION_CODE.
          final Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_EDITOR_SHOW_OPTION);
          intent.putExtra("ENABLE", value);
          startService(context, intent, handlers);
        });
  }

    /**
     * Set WebView hardware interface enable or disable
     *
     * @param context - apps context
     * @param token - access token
     * @param enable - value sent as the ENABLE extra
     */
    public void setWebViewHardwareInterface(final Context context, final String token, final String enable, final Handler handler) {
        verifyToken(context, token, handler, (result) -> {
            PrintLog.d("setWebViewHardwareInterface");
            // The reply maps to SET_WEBVIEW_INTERFACE_CODE.
            Intent setWebViewIntent = getEloIntentWithFlag(context, token, ACTION_SET_WEBVIEW_INTERFACE_OPTION);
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
            // The reply maps to ENABLE_STAR_HARDWARE_INTERFACE_CODE.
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
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is printed and ignored here.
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
        // The class name is set again here, so callers need not set it themselves. The handler is
        // stored and the listener registered after the start call returns.
        intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
        context.startService(intent);
        this.systemHandler = systemHandler;

        // Starts from the inherited filter and adds every reply action that systemListener maps. A
        // new reply must be added both here and there.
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

        // The permission argument limits delivery to broadcasters holding the secure permission.
        context.registerReceiver(systemListener, intentFilter, "elo.permission.ELO_SECURE", null);
    }

    public void setDeviceOwner(Context context, String token, String pkgName, String receiverName, Handler handler) throws NullPointerException {
        verifyToken(context, token, handler, (result) -> {
            // Empty package or receiver names throw NullPointerException from inside the callback
            // rather than sending an error message.
            deviceOwner = "";
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(receiverName)) {
                Log.e("SYSTEM API", "setDeviceOwner: Components name should not be empty");
                throw new NullPointerException("NULL parameters found");
            }

            final String stdAndroid = readSystemProperty("persist.sys.stdandroid");
            Log.d("SYSTEM API", "stdAndroid: " + (stdAndroid == null ? "" : stdAndroid));
            final String deviceMode = readSystemProperty("persist.sys.devicemode");
            Log.d("SYSTEM API", "deviceMode: " + (deviceMode == null ? "" : deviceMode));

            // An uninstalled package stops here with ERROR_DEVICE_OWNER_STATUS.
            boolean appIsInstalled = Info.isPackageInstalled(context, pkgName);

            if (!appIsInstalled) {
                sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Package: " + pkgName + " is not installed");
                return;
            }

            try {
                // Make sure that the admin receiver exists in the given package.
                final ComponentName name = new ComponentName(pkgName, receiverName);
                ActivityInfo ai = null;
                final int flags = 819328;
                try {
                    ai = context.getPackageManager().getReceiverInfo(name, flags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed getReceiverInfo call leaves ai null, so both a missing receiver and a
                // lookup error give "Unknown Admin".
                if (ai == null) {
                    sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unknown Admin: " + name);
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
                    // The broadcast starts with RESULT_OK. Unless a receiver changes it, this
                    // branch reads the extras. An errorMsg posts an error, no errorMsg posts
                    // success, and no extras at all posts the whitelist text.
                    boolean isOreoOrHigher = onOREOPlatformAndHigher();
                    if (isOreoOrHigher) {
                        final int resultCode = getResultCode();
                        if (resultCode == Activity.RESULT_OK) {
                            // With false, getResultExtras returns null when no receiver set result
                            // extras.
                            Bundle bundle = getResultExtras(false);
                            if (bundle != null) {
                                String errorMsg = bundle.getString("errorMsg");
                                Log.d("SYSTEM API", "errorMsg: " + errorMsg);
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, errorMsg);
                                } else { // If message is empty, it is successful.
                                    sendMessage(handler, DEVICE_OWNER_STATUS, "Successfully set Device Owner");
                                }
                            } else {
                                sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "API needs to whitelist first");
                            }
                        } else {
                            Log.e("SYSTEM API", "onReceive:set device owner error");
                            sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unable to set device owner");
                        }

                    } else {

                        final int resultCode = getResultCode();
                        if (resultCode == Activity.RESULT_OK) {
                            // Older platforms forward the result data as the success text. Null
                            // result data gets the whitelist text.
                            String res = getResultData();
                            if (res != null) {
                                sendMessage(handler, DEVICE_OWNER_STATUS, res);
                            } else {
                                sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "API needs to whitelist first");
                            }
                        } else {
                            Log.e("SYSTEM API", "onReceive:set device owner error");
                            sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unable to set device owner");
                        }
                    }
                }
            };
            if (onOREOPlatformAndHigher()) {
                final IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_SET_DEVICE_OWNER_STATUS);
                // A second, one-shot listener for the status broadcast. It reacts only when
                // REQUEST_CODE is 1000 and RET_CODE is present. It unregisters after that match,
                // and other broadcasts leave it registered. The handler may therefore also get the
                // ordered broadcast's message.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ACTION_SET_DEVICE_OWNER_STATUS.equals(intent.getAction()) && onOREOPlatformAndHigher()) {
                            if (intent.hasExtra("REQUEST_CODE") && intent.hasExtra("RET_CODE")) {
                                if (intent.getIntExtra("REQUEST_CODE", -1) == 1000) {
                                    if (intent.getBooleanExtra("RET_CODE", false)) {
                                        sendMessage(handler, DEVICE_OWNER_STATUS, "true");
                                    } else {
                                        sendMessage(handler, ERROR_DEVICE_OWNER_STATUS, "Unable to set device owner");
                                    }
                                    context.unregisterReceiver(this);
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
                // The request code is attached only where the status listener above exists.
                intent.putExtra("REQUEST_CODE", 1000);
            }
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", receiver, null, Activity.RESULT_OK, null, null);
        });
    }

    public void getDeviceOwnerStatus(Context context, String token, final Handler handler) throws Exception {
        verifyToken(context, token, handler, (ok) -> {
            // The reply maps to DEVICE_OWNER_STATUS.
            startService(context, getEloIntentWithFlag(context, token, ACTION_GET_DEVICE_OWNER_INFO), handler);
        });
    }

    public boolean removeDeviceOwner(Context context, String token) throws SecurityException {
        // The token string is passed to clearDeviceOwnerApp as the package name. Empty gives false
        // without a call, and clearDeviceOwnerApp throws SecurityException when the caller is not
        // the device owner.
        if (TextUtils.isEmpty(token)) {
            Log.e("SYSTEM API", "clearDeviceOwnerApp: Components name should not be empty");
            return false;
        }


        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager != null) {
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
                sendMessage(handler, SCREEN_WAKE_UP, "Invalid timeout: " + timeInMillis);
                return;
            }
            Data.Builder builder = new Data.Builder();
            builder.putString("token", token);

            // Schedules a one-time ScreenWakeUpWorker with the token as input data, delayed by
            // timeInMillis. For example, 5000 posts "Screen will wake-up in 5000 milliseconds" at
            // once.
            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ScreenWakeUpWorker.class)
                    .setInputData(builder.build())
                    .setInitialDelay(timeInMillis, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager.getInstance(context).enqueue(workRequest);
            PrintLog.d("screen will wake up after " + timeInMillis + " milliseconds");
            sendMessage(handler, SCREEN_WAKE_UP, "Screen will wake-up in " + timeInMillis + " milliseconds");
            registerInvalidActionReceiver(context, handler);
        });
    }


    /**
     * Method to wakeup the device from sleep
     *
     * @param context
     * @param token
     */
    public void wakeupScreen(Context context, String token){
        // No token check and no handler. This is a fire-and-forget ordered broadcast with no
        // result receiver.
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
        verifyToken(context, token, systemHandler, result -> {
            // The newer path uses the service. The older broadcast has no receiver, so the handler
            // receives nothing there.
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
            // Same split as backlightTurnOn.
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
                // 0 is sent as Integer.MAX_VALUE. The range check below still uses the original
                // argument.
                timeout = Integer.MAX_VALUE;
            }
            // Accepts 0 to 1800000 ms. For example, -5 gives "Invalid timeout: -5". On the older
            // path, 0 gives "timeout set: 2147483647".
            if (backlightTimeout >=0 && backlightTimeout <= 1800000) {
                if (isQVal() || isQPerf()) {
                    Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_DEVICE_BACKLIGHTTIMEOUT);
                    intent.putExtra("backlighttimeout", timeout);
                    intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                    Log.d("SYSTEM API", "backlight timeout set to " + timeout);
                    startService(context, intent, systemHandler);
                } else {
                    // The older path broadcasts without a result receiver and reports the value at
                    // once.
                    Intent intent = getEloIntent(context, token, ACTION_SET_DEVICE_BACKLIGHTTIMEOUT);
                    intent.putExtra("backlighttimeout", timeout);
                    context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
                    PrintLog.i("backlight timeout set to " + timeout);
                    sendMessage(systemHandler, BACKLIGHT_TIMEOUT, "timeout set: " + timeout);
                    registerInvalidActionReceiver(context, systemHandler);
                }
            } else {
                PrintLog.e("Invalid backlight timer value '" + timeout +"' must be in [0-3600000]");
                sendMessage(systemHandler, BACKLIGHT_TIMEOUT, "Invalid timeout: " + timeout);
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
            // Service replies go through systemListener, where Integer.MAX_VALUE becomes "Never".
            // The older path's BacklightTimeoutReceiver reports the same value as "0".
            if (isQVal() || isQPerf()) {
                Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_DEVICE_BACKLIGHTTIMEOUT);
                intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "Get backlight timeout");
                startService(context, intent, systemHandler);
            } else {
                Intent intent = getEloIntent(context, token, ACTION_GET_DEVICE_BACKLIGHTTIMEOUT);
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
            // The zone text is forwarded unchecked. Set and get replies share TIMEZONE_CODE.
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
        // Set and get replies share LOCALE_CODE.
        verifyToken(context, token, systemHandler, result -> {
            Intent intent = getEloIntentWithFlag(context, token, ACTION_GET_LANGUAGE);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "Getting Language");
            startService(context, intent, systemHandler);
        });
    }

    public void setLanguage(Context context, String token, String  locale,  Handler systemHandler) {
        verifyToken(context, token, systemHandler, result -> {
            // The locale text goes under LOCALE_VAL.
            Intent intent = getEloIntentWithFlag(context, token, ACTION_SET_LANGUAGE);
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
            // The boxed Long is forwarded unchecked under DATETIME. The reply maps to
            // SET_DATE_TIME.
            Intent datetimeActionIntent = getEloIntent(context, token, ACTION_SET_DATE_TIME);
            datetimeActionIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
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

        // Runs without a token check. Empty text gives "Empty Interval", and non-numeric text
        // gives "Invalid interval".
        if(TextUtils.isEmpty(ntpPollInterval)) {
            sendMessage(systemHandler, NTP_POLL_INTERVAL_CODE, "Empty Interval");
            return;
        }

        long interval;
        try {
            interval = Long.parseLong(ntpPollInterval);
        } catch (NumberFormatException e) {
            sendMessage(systemHandler, NTP_POLL_INTERVAL_CODE, "Invalid interval");
            return;
        }
        // The minimum is 15 * 60 * 1000 = 900000 ms. "600000" is refused and "900000" is sent, and
        // the original text is forwarded rather than the parsed number.
        if (interval >= 15*60*1000) {
            Intent ntpActionIntent = getEloIntent(context, token, ACTION_SET_NTP_POLL_INTERVAL);
            ntpActionIntent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            ntpActionIntent.putExtra("POLLINTERVAL", ntpPollInterval);
            ntpActionIntent.putExtra("reboot_req",reboot_req);
            startService(context, ntpActionIntent, systemHandler);
        } else {
            sendMessage(systemHandler, NTP_POLL_INTERVAL_CODE, "Invalid interval");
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
            // The reply maps to NTP_POLL_INTERVAL_CODE.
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
            Long datetimeInput = 1L;
            Intent datetimeActionIntent;

            // Reuses the date-time action. -1 is sent when automatic time is requested and 1
            // otherwise, in the same DATETIME extra setDateTime uses for a real time.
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
            // The boolean goes under SET_TIME_FORMAT.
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
            // Only the two CSV MIME types proceed. Any other type, or none, is only logged, and no
            // handler message is sent on either failure.
            if (fileType != null && (fileType.equals("text/csv") || fileType.equals("text/comma-separated-values"))) {
                if (CsvToJson.parseCSVFile(context, csvUri)) {
                    // Order matters here. The parsed JSON is set as current, saved, and then
                    // processed with the token.
                    EloNetworkConfiguration eloNetworkConfiguration = new EloNetworkConfiguration();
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
            // These button toggles broadcast without a result receiver and report success at once.
            // The message does not confirm the change took effect.
            Intent intent = getEloIntent(context, token, ACTION_ENABLE_POWER_BUTTON);
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            PrintLog.d("Enabling Power Button");
            sendMessage(systemHandler, POWER_BUTTON_RESPONSE_CODE, "Power button enabled");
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
            sendMessage(systemHandler, POWER_BUTTON_RESPONSE_CODE, "Power button disabled");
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
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
            PrintLog.d("Enabling Home Button");
            sendMessage(systemHandler, HOME_BUTTON_RESPONSE_CODE, "Home button enabled");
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
            sendMessage(systemHandler, HOME_BUTTON_RESPONSE_CODE, "Home button disabled");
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
            // Reports success right after starting the service. This request has no reply constant
            // in the filter.
            Intent intent = getEloIntent(context, token, ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, systemHandler);
            PrintLog.d("Enabling show more inside volume panel");
            sendMessage(systemHandler, VP_SHOW_MORE_RESPONSE_CODE, "VPShowMore enabled");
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
            sendMessage(systemHandler, VP_SHOW_MORE_RESPONSE_CODE, "VPShowMore disabled");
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
            // Enable and disable share one action and differ only in the enable extra.
            Intent intent = getEloIntent(context, token, ACTION_TEXT_EDIT_ASSIST_MENU);
            intent.putExtra("enable", true);
            intent.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            startService(context, intent, systemHandler);
            PrintLog.d("Enabling Assist Menu for Text Editors");
            sendMessage(systemHandler, TEXT_EDIT_ASSIST_MENU, "Text Editor Assist Menu enabled");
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
            sendMessage(systemHandler, TEXT_EDIT_ASSIST_MENU, "Text Editor Assist Menu disabled");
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
        // Delegates with an empty old password, so the change method's checks apply.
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
        // Delegates with an empty old PIN.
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
            int multiAppMode = Settings.Secure.getInt(context.getContentResolver(), "cybetra_multiapp_mode", -1);
            Log.d("SYSTEM API", "multiApp sdk - " + multiAppMode);

            String deviceMode = Settings.Secure.getString(context.getContentResolver(), "elo_device_mode");
            Log.e("SYSTEM API", "connect = " + deviceMode);

            // The request is refused only when cybetra_multiapp_mode reads exactly 0 and
            // elo_device_mode is present and not "connect". A missing multi-app setting reads as
            // -1, and a missing device mode is null; either one lets the request through.
            if (multiAppMode == 0 && (deviceMode != null && !deviceMode.equals("connect"))) {
                sendMessage(systemHandler, PASSWORD_LOCK_CODE, "Cannot set password in single app mode");
                return;
            }

            PrintLog.d("changeLockScreenPassword");

            Intent changeLockScreenPasswordIntent = getEloIntentWithFlag(context, token, ACTION_SET_SCREEN_LOCK_PASSWORD);

            changeLockScreenPasswordIntent.putExtra("old_password", oldPassword);
            changeLockScreenPasswordIntent.putExtra("new_password", newPassword);
            // ask_on_boot is always the opposite of auto_unlock. The reply reaches
            // sendPasswordResponse under PASSWORD_LOCK_CODE.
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
            int multiAppMode = Settings.Secure.getInt(context.getContentResolver(), "cybetra_multiapp_mode", -1);
            Log.d("SYSTEM API", "multiApp sdk - " + multiAppMode);

            String deviceMode = Settings.Secure.getString(context.getContentResolver(), "elo_device_mode");
            Log.e("SYSTEM API", "connect = " + deviceMode);

            // Same refusal rule as the password variant, reported under PIN_LOCK_CODE.
            if (multiAppMode == 0 && (deviceMode != null && !deviceMode.equals("connect"))) {
                sendMessage(systemHandler, PIN_LOCK_CODE, "Cannot set pin in single app mode");
                return;
            }

            PrintLog.d("changeLockScreenPin");

            Intent changeLockScreenPinIntent = getEloIntentWithFlag(context, token, ACTION_SET_SCREEN_LOCK_PIN);

            // The PIN travels under the same password keys as the password request, told apart
            // only by action.
            changeLockScreenPinIntent.putExtra("old_password", oldPin);
            changeLockScreenPinIntent.putExtra("new_password", newPin);
            changeLockScreenPinIntent.putExtra("ask_on_boot", !autoUnlock);
            changeLockScreenPinIntent.putExtra("auto_unlock", autoUnlock);

            startService(context, changeLockScreenPinIntent, systemHandler);
        });

    }

    public void startActivityFromForegroundService(Context context, String token, Intent intent, Service service) {
        // Passes a null handler to verifyToken. The activity start is attempted even if
        // startForeground throws, with notification id 1.
        verifyToken(context, token, null, result -> {
            createNotificationChannel(context, "ForegroundServiceChannel");
            String notificationContextText = "Elo SDK Foreground Service Notification";
            String notificationContextTitle = "ELO SDK";
            Notification notification = new NotificationCompat.Builder(context, "ForegroundServiceChannel").setContentTitle(notificationContextTitle)
                    .setContentText(notificationContextText).setSmallIcon(R.drawable.ic_stat_name).build();
            try {
                service.startForeground(1, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /*
     * Create Notification Channel
     */
    private void createNotificationChannel(Context serviceContext, String channelId) {
        // Uses a fixed channel name and high importance. The id comes from the caller.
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
        // RESPONSE_CODE is checked first, and RESPONSE_VALUE only when it is absent. 0 gives the
        // failure text, 1 gives success, and other values keep "Unknown Error". With neither key,
        // no message is sent.
        if (resultExtras.containsKey("RESPONSE_CODE")) {
            int code = resultExtras.getInt("RESPONSE_CODE", 0);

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

    private void sendPinResponse(Bundle resultExtras, int what) {
        String response = "Unknown Error";
        // Same lookup order as sendPasswordResponse, with PIN wording.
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

        verifyToken(context, token, handler, bundle -> {

                    // Type text and level are forwarded unchecked. The reply maps to
                    // SET_VOLUME_CONTROL_CODE.
                    Intent in = getEloIntentWithFlag(context, token, ACTION_VOLUME_CONTROL);
                    in.putExtra("volume_type", types);
                    in.putExtra("value", level);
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
                    // The reply maps to SET_COPY_PASTE_MODE_RESULT_CODE.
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
                    // The reply maps to SET_VIRTUAL_KEYBOARD_RESULT_CODE.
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
                    // Sends the logging status flag. The reply maps to
                    // SET_LOGS_ENABLE_OR_DISBLE_CODE.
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

            // The port text is forwarded unchecked. The reply maps to CUSTOM_PORT_ADB.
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

            // Models matching any of the three checks are refused with a message under ENABLE_ADB.
            if (is7PayDevice() || isM60Device() || isM100Device()) {
                sendMessage(handler, ENABLE_ADB, "Changing adb state is not allowed on payment devices");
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

            // Same refusal rule as enableAdb, reported under DISABLE_ADB.
            if (is7PayDevice() || isM60Device() || isM100Device()) {
                sendMessage(handler, DISABLE_ADB, "Changing adb state is not allowed on payment devices");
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
        // Masks the night bits of the current configuration's uiMode.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // SYSTEM: Toggle Dark Mode
    public void toggleDarkMode(Context context, String token, Handler handler) {
        verifyToken(context, token, handler, bundle -> {
            Intent in = getEloIntentWithFlag(context, token, ACTION_SET_DARK_THEME);
            in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            // Sends the inverse of the current state. When night mode is on, darkTheme is false.
            in.putExtra("darkTheme", !isDarkOn(context));
            Log.d("SYSTEM API", "toggle dark mode");
            startService(context, in, handler);
        });
    }

    // SYSTEM: Enable/Disable Notification
    public void setNotificationStatus(Context context, String token, Handler handler, boolean status) {
        verifyToken(context, token, handler, bundle -> {
            // Models matching isValueDevice are refused with a message.
            if (isValueDevice()) {
                Log.e("SYSTEM API", "setNotificationStatus: Not supported for Value devices");
                sendMessage(handler, NOTIFICATIONS_STATUS, "Not supported for Value devices");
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
        // This is a case-sensitive substring test on Build.MODEL, and the other model checks work
        // the same way. A model string holding several markers satisfies several checks.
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
        return android.os.Build.MODEL.contains("M100");
    }

    /*
     * Detect 7-Pay Device
     */

    public boolean is7PayDevice() {
        return android.os.Build.MODEL.contains("7in");
    }

    /*
     * Secure Processor FW upgrade
     */
    public boolean spFirmwareUpgrade(Context context, String token, Handler handler) {
        // Other models return false with no token check. true only means the request went to
        // verifyToken, not that the upgrade succeeded.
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
                    // The boolean goes under eloStickBootMode. The reply maps to STICKY_BOOT_CODE.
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
                    // Enable and disable use separate actions. Their replies map to
                    // ENABLE_RECENT_BUTTON and DISABLE_RECENT_BUTTON.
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
        // Same return rule as spFirmwareUpgrade. The reply maps to SET_FIRMWARE_STATUS.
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
        // The reply maps to GET_FIRMWARE_STATUS.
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

            // Answered directly, with no service call. The static usbinfo is replaced and then
            // sent as text.
            UsbPortInfo usbPortInfo = new UsbPortInfo();
            usbinfo = usbPortInfo.getAttachedPeripheralDetail(context);
            String usbinfomsg = usbinfo.toString();
            sendMessage(handler, SHOW_USB_INFO_CODE, usbinfomsg);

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
            // Only control and core modes proceed. The plain broadcast carries no token and no
            // permission.
            if (mode.equalsIgnoreCase("control") || mode.equalsIgnoreCase("core")) {
                Log.d("SYSTEM API", "changeAppMode: sendbroadcast");
                Intent in = new Intent();
                in.setAction("com.elotouch.ic.athens.action.SET_APP_MODE");
                in.putExtra("status", status);
                context.sendBroadcast(in);
                // The message is chosen locally. "Enable" in any case gives "Multi-App Mode", and
                // any other text gives "Single App Mode".
                message = status.equalsIgnoreCase("Enable") ? "Multi-App Mode" : "Single App Mode";
            } else {
                message = "This API is supported in control and core mode";
            }
            sendMessage(handler, SET_APPMODE, message);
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
            // Other platforms get a message under BLUETOOTH_STATE_CODE.
            if ((isQPerf() || isQVal())) {
                Intent in = getEloIntentWithFlag(context, token, ACTION_BLUETOOTH_ENABLE_DISABLE);
                in.putExtra("BLE_STATE", status);
                in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
                Log.d("SYSTEM API", "enableBluetooth: " + status);
                startService(context, in, handler);
            } else {
                PrintLog.e("enableBluetooth - Operation is not supported in this Android version");
                sendMessage(handler, BLUETOOTH_STATE_CODE, "This API is available only on Android 10");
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
            // Success is posted right after the start. The service reply also maps to
            // AUDIO_STATE_CODE, so the handler can get two messages.
            sendMessage(handler, AUDIO_STATE_CODE, "Successfully set Audio device.");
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
            // The reply maps to SHOWTAPS_STATE_CODE.
            Intent in = getEloIntentWithFlag(context, token, ACTION_SHOWTAPS_ENABLE_DISABLE);
            in.putExtra("ST_STATE", status);
            in.setClassName("com.elo.secure", "com.elo.secure.EloAPIService");
            Log.d("SYSTEM API", "enableShowTaps: " + status);
            startService(context, in, handler);
        });
    }

    private boolean isValueDevice() {

        String model = Build.MODEL;
        // Locale.ENGLISH keeps case mapping independent of the device locale. A model string
        // containing "val" or "usbc-v" counts.
        return model.toLowerCase(Locale.ENGLISH).contains("val")
                || model.toLowerCase(Locale.ENGLISH).contains("usbc-v");
    }

    /**
     * Result receiver for the older getBacklightTimeOut path. It posts to the handler it was built
     * with rather than to systemHandler.
     */
    private class BacklightTimeoutReceiver extends BroadcastReceiver {

        private final Handler handler;

        public BacklightTimeoutReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.i("backlight TimeoutListener - onReceive()");
            // With true, an empty bundle is created when none was set, so a reply without extras
            // reaches the missing-key branch.
            Bundle bundle = getResultExtras(true);
            if (null != bundle) {
                String timeoutKey = "backlighttimeout";

                int timeout = 0;
                if (bundle.containsKey(timeoutKey)) {
                    timeout = bundle.getInt(timeoutKey);
                    // Integer.MAX_VALUE becomes 0, the reverse of setBacklightTimeOut's mapping.
                    // 2147483647 gives "0" and 30000 gives "30000".
                    if (timeout == Integer.MAX_VALUE) {
                        PrintLog.d("timeout changed to: " + timeout);
                        timeout = 0;
                    }
                    if (handler != null) {
                        sendMessage(handler, BACKLIGHT_TIMEOUT, Integer.toString(timeout));
                    }
                } else {
                    PrintLog.e("backlightTimeoutListener - INVALID TOKEN");
                    if (handler != null) {
                        // A missing timeout key is reported as a token failure under the inherited
                        // TOKEN_VERIFY_FAIL code.
                        sendMessage(handler, TOKEN_VERIFY_FAIL, "Invalid Token. Request not allowed.");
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
