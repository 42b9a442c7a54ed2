package com.cybetra.homesdk.systemManager;

import android.os.Environment;
import com.cybetra.homesdk.accountManager.AccountManager;

/**
 * Class : System
 * Extends : AccountManager
 * Purpose : To set and get various system settings and control system options and start options
 */

public class System extends AccountManager {
    //Return codes
    private static final String TAG = "SYSTEM API";
    /**
     * Each code is a plain int constant, so its value is copied into any caller compiled against
     * it. A changed number reaches such callers only after they are rebuilt.
     */
    public static final int CAPTURE_RESULT_CODE = 301;
    /**
     * Here GET is 303 and SET is 302, so the getter has the higher number. Pair codes by name, not
     * by their neighbours in the list.
     */
    public static final int GET_ORIENTATION_RESULT_CODE = 303;
    public static final int SET_ORIENTATION_RESULT_CODE = 302;
    public static final int SET_NAVIGATION_BAR_RESULT_CODE = 304;
    public static final int SET_STATUS_BAR_RESULT_CODE = 305;
    public static final int SET_GRANT_PERMISSION_RESULT_CODE = 306;
    public static final int GET_NAVIGATION_BAR_RESULT_CODE = 307;
    public static final int GET_STATUS_BAR_RESULT_CODE = 308;
    public static final int GET_GRANT_PERMISSION_RESULT_CODE = 309;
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
    public static final int AUDIO_STATE_CODE = 420;
    /**
     * These codes are declared out of numeric order; 320 sits between 319 and 321 above. Every
     * number in the list is used only once, so check the whole list, not just the nearby lines,
     * before adding one.
     */
    public static final int DPI_CODE = 320;
    public static final int ENABLE_IDLE_MODE_TILE_CODE = 414;
    /**
     * DISABLE is 416 and ENABLE is 415. Neither value can be derived from the other by adding or
     * subtracting one in a fixed direction.
     */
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
     * 311 falls inside the 3xx block above even though it is declared last.
     */
    public static final int PASSWORD_LOCK_CODE = 311;

    /**
     * 1000 is outside the 301 to 420 band of result codes, so it never equals any of them.
     */
    private final static int DEVICE_OWNER_REQUEST_CODE = 1000;

    //Intent extras
    private static final String KEY_REQUEST_CODE = "REQUEST_CODE";
    /**
     * Extra keys are matched by their exact text wherever the intent is read. The field names can
     * change, but the string values cannot.
     */
    private static final String PKG_NAME = "pkgname";
    private static final String RECEIVER_NAME = "receivername";
    private static final String KEY_PKG_VERIFIER = "SET_VAL";
    /**
     * This is the only public extra key, so SDK callers can see its text as well.
     */
    public static final String USBINFO = "usbinfo";
    private static final String KEY_DISABLE_STATUSBAR = "disable_statusbar";
    private static final String KEY_DISABLE_STATUSBAR_INVISIBLE = "disable_statusbar_invisible";
    private static final String RETURN_CODE = "RET_CODE";

    /**
     * Both class names below start with this package name, so if this string changes they must
     * change with it.
     */
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";
    private static final String ELO_NTWK_API_PKG_CLASS = "com.elo.secure.EloWiFiSetup";


    /**
     * Every action and response string below is the ACTION prefix plus a suffix. ACTION is not
     * declared in this class, so it comes from the AccountManager hierarchy, whose static
     * initialization runs before these fields are set.
     */
    private static final String RESPONSE_SET_TIMEZONE = ACTION + "RESPONSE_SET_TIMEZONE";
    public static final String RESPONSE_SET_LOCATION = ACTION + "RESPONSE_SET_LOCATION";

    /**
     * These are public, unlike most strings here, so outside code can see them. Changing their
     * text changes what that code matches.
     */
    public static final String ACTION_STICKY_BOOT_MODE = ACTION + "STICKY_BOOT_MODE";
    public static final String ACTION_GET_STICKY_BOOT_MODE = ACTION + "GET_STICKY_BOOT_MODE";
    public static final String RESPONSE_STICKY_BOOT_MODE = ACTION + "RESPONSE_STICKY_BOOT_MODE";

    private static final String ACTION_ENABLE_ACCESSIBILITY_SERVICES = ACTION + "ENABLE_ACCESSIBILITY_SERVICES";


    //Silent system control
    private static final String ACTION_SILENT_REBOOT = ACTION + "SILENT_REBOOT";
    private static final String ACTION_SILENT_SHUTDOWN = ACTION + "SILENT_SHUTDOWN";
    private static final String RESPONSE_ACTION_SILENT_SHUTDOWN = ACTION + "RESPONSE_SILENT_SHUTDOWN";


    //screen capture
    private static final String ACTION_SCREEN_CAP = ACTION + "SCREEN_CAPTURE";
    private static final String ACTION_CHANGE_ORIENTATION = ACTION + "CHANGE_ORIENTATION";

    //factory reset
    private static final String ACTION_FACTORY_RESET = ACTION + "FACTORY_RESET_DEVICE";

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
    /**
     * The suffix repeats the word ACTION, and the response suffix is
     * RESPONSE_ACTION_AUTO_USB_PERMISSION. Only the full text is matched, so keep both literals
     * exactly as written.
     */
    private static final String ACTION_AUTO_USB_PERMISSION = ACTION + "ACTION_AUTO_USB_PERMISSION";
    private static final String RESPONSE_AUTO_USB_PERMISSION = ACTION + "RESPONSE_ACTION_AUTO_USB_PERMISSION";
    private static final String ACTION_SET_PLAYPROTECT = ACTION + "SET_PLAYPROTECT";
    private static final String ACTION_CHANGE_WIFI_STATE = ACTION + "CHANGE_WIFI_STATE";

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
    /**
     * The field names say STAR_HARDWARE_INTERFACE, but the strings say STAR_PRINTER. The string is
     * what is sent, so it must not be changed to match the field name.
     */
    private static final String ACTION_ENABLE_STAR_HARDWARE_INTERFACE = ACTION + "ENABLE_STAR_PRINTER";
    private static final String RESPONSE_ENABLE_STAR_HARDWARE_INTERFACE = ACTION + "RESPONSE_ENABLE_STAR_PRINTER";
    /**
     * These two responses use RES_ rather than RESPONSE_ in their text, unlike the others here.
     */
    private static final String RESPONSE_SET_EDITOR_SHOW_OPTION = ACTION + "RES_SET_EDITOR_SHOW_OPTION";
    private static final String RESPONSE_SET_WEBVIEW_INTERFACE_OPTION = ACTION + "RES_SET_WEBVIEW_INTERFACE_OPTION";

    //orientation change
    private static final String RESPONSE_SET_ORIENTATION = ACTION + "RESPONSE_SET_ORIENTATION";
    private static final String ACTION_SET_LOCATION = ACTION + "SET_LOCATION";

    /**
     * This value is computed once, when the class is initialized, from the external storage root
     * at that time, so it is not a compile-time constant. For example, a root of
     * /storage/emulated/0 gives /storage/emulated/0/elo/screenshot.
     */
    private static final String ELO_SCREEN_CAP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/elo/screenshot";
    /**
     * The PNG and JPG names are used in the same screenshot folder and differ only in extension.
     */
    private static final String ELO_SCREEN_CAP_FILE = "ic-screenshot.png";
    private static final String ELO_SCREEN_CAP_COM_FILE = "ic-screenshot.jpg";

    private static final String ACTION_SET_TIMEZONE = ACTION + "SET_TIMEZONE";
    private static final String ACTION_GET_TIMEZONE = ACTION + "GET_TIMEZONE";
    private static final String ACTION_SET_DATE_TIME = ACTION + "SET_DATE_TIME";
    private static final String ACTION_SET_TIME_FORMAT = ACTION + "SET_TIME_FORMAT";
    /**
     * The field names say LANGUAGE, but the string values say LOCALE.
     */
    private static final String ACTION_SET_LANGUAGE = ACTION + "SET_LOCALE";
    private static final String ACTION_GET_LANGUAGE = ACTION + "GET_LOCALE";
    private static final String ACTION_CONFIG_ELO_NETWORK_CFG = ACTION + "CONFIG_ELO_NETWORK_CFG";

    private static final String RESPONSE_GET_TIMEZONE = ACTION + "RESPONSE_GET_TIMEZONE";
    private static final String RESPONSE_SET_LOCALE = ACTION + "RESPONSE_SET_LOCALE";
    private static final String RESPONSE_GET_LOCALE = ACTION + "RESPONSE_GET_LOCALE";

    private static final String ACTION_SET_DPI = ACTION + "SET_DPI";
    private static final String ACTION_SET_RANDOMIZED_WIFI_MAC = ACTION + "SET_RANDOMIZED_WIFI_MAC";
    private static final String ACTION_SET_IDLE_MODE = ACTION + "SET_IDLE_MODE";
    private static final String ACTION_ENABLE_IDLE_MODE_TILE = ACTION + "ENABLE_IDLE_MODE_TILE";
    private static final String RESPONSE_ENABLE_IDLE_MODE_TILE = ACTION + "RESPONSE_ENABLE_IDLE_MODE_TILE";

    private static final String RESPONSE_SET_IDLE_MODE = ACTION + "RESPONSE_SET_IDLE_MODE";

    private static final String ACTION_SET_PASSWORD_STAT = ACTION + "SET_PASSWORD_STAT";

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
     * These strings put a dot after SET instead of an underscore, and the response keeps the same
     * dot. Match the text exactly.
     */
    private static final String ACTION_SCREEN_TURN_ON = ACTION + "SET.SCREEN_TURN_ON";
    private static final String ACTION_SCREEN_TURN_OFF = ACTION + "SET.SCREEN_TURN_OFF";
    private static final String RESPONSE_SCREEN_TURN_ON = ACTION + "RESPONSE_SET.SCREEN_TURN_ON";

    private static final String RESPONSE_SET_TOUCH_SOUND = ACTION + "RESPONSE_SET_TOUCH_SOUND";
    private static final String ACTION_GET_WIFI_MAC = ACTION + "GET_WIFI_MAC";
    private static final String RESPONSE_GET_WIFI_MAC = ACTION + "RESPONSE_GET_WIFI_MAC";

    /**
     * The suffix itself begins with ACTION_, so the full value holds the word ACTION inside the
     * suffix. Keep it as written.
     */
    private static final String ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_ENABLE";
    private static final String ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE = ACTION + "ACTION_VOLUME_PANEL_SHOW_MORE_DISABLE";
    private static final String ACTION_TEXT_EDIT_ASSIST_MENU = ACTION + "ACTION_TEXT_EDIT_ASSIST_MENU";
    private static final String ACTION_SET_DEVICE_OWNER = ACTION + "SET_DEVICE_OWNER";
}
