package com.cybetra.homesdk.systemManager;
import android.os.Environment;
import android.os.Handler;
import com.cybetra.homesdk.accountManager.AccountManager;

import org.json.JSONObject;

/**
 * Being named System in this package, this class hides java.lang.System for every class in the
 * package, so code here that needs the platform class must write java.lang.System in full. ACTION
 * is inherited from AccountManager.
 */
public class System extends AccountManager {

    /**
     * Every action and response name is the inherited ACTION prefix plus a fixed suffix, so
     * changing ACTION changes all of them at once.
     */
    private static final String ACTION_SET_DEVICE_OWNER_STATUS = ACTION + "SET_DEVICE_OWNER_STATUS";
    private static final String ACTION_GET_HOSTNAME = ACTION + "GET_HOSTNAME";
    private static final String RESPONSE_GET_HOSTNAME = ACTION + "RESPONSE_GET_HOSTNAME";
    private static final String ACTION_SET_HOSTNAME = ACTION + "SET_HOSTNAME";
    private static final String RESPONSE_SET_HOSTNAME = ACTION + "RESPONSE_SET_HOSTNAME";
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
    /**
     * The string ends in SET_NOTIFICATION_STATUS, in the singular; anything matching on it must
     * use the string value, not the constant's name.
     */
    private static final String ACTION_SET_NOTIFICATIONS_STATUS = ACTION + "SET_NOTIFICATION_STATUS";
    private static final String ACTION_SET_COPY_PASTE_MODE = ACTION + "SET_COPY_PASTE_MODE";
    private static final String RESPONSE_SET_COPY_PASTE_MODE = ACTION + "RESPONSE_SET_COPY_PASTE_MODE";
    private static final String ACTION_SET_VIRTUAL_KEYBOARD = ACTION + "SET_VIRTUAL_KEYBOARD";
    private static final String RESPONSE_SET_VIRTUAL_KEYBOARD = ACTION + "RESPONSE_SET_VIRTUAL_KEYBOARD";
    private static final String ACTION_SET_DARK_THEME=ACTION+"SET_DARK_THEME";
    private static final String RESPONSE_SET_DARK_THEME=ACTION+"RESPONSE_SET_DARK_THEME";
    /**
     * Read once, when the class is initialized. If external storage resolves to
     * /storage/emulated/0, this is /storage/emulated/0/elo-logs and the upload directory is
     * /storage/emulated/0/elo-logs/Logs; a later change of storage root is not picked up.
     */
    private static final String ELO_LOG_DIR=Environment.getExternalStorageDirectory()+"/elo-logs";
    private static final  String ELO_LOG_UPLOAD_DIR=ELO_LOG_DIR+"/Logs";
    private static final String ACTION_GET_DEVICE_OWNER_INFO = ACTION + "GET_DEVICE_OWNER_INFO";
    private static final String RESPONSE_GET_DEVICE_OWNER_INFO = ACTION + "RESPONSE_GET_DEVICE_OWNER_INFO";
    private static final String RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS = ACTION + "RESPONSE_SET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS = ACTION + "RESPONSE_GET_SECURE_PROCESSOR_FIRMWARE_STATUS";
    private static final String RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE = ACTION + "RESPONSE_SECURE_PROCESSOR_FIRMWARE_UPGRADE";

    /**
     * Created eagerly during static initialization. Static fields are assigned in textual order,
     * so this constructor runs before deviceOwner and usbinfo below are assigned, and those
     * assignments then replace anything the constructor stored in them.
     */
    public static System instance = new System();

    /**
     * Per instance and not assigned here, so it is null until something sets it.
     */
    private Handler systemHandler;
    /**
     * Static, so one value is shared by every instance, including the singleton above.
     */
    private static String deviceOwner = "";
    /**
     * Shared by all instances and starts as an empty object rather than null.
     */
    private static JSONObject usbinfo = new JSONObject();

    /**
     * These public names are visible to callers outside the class; the private ones below can only
     * be used inside it.
     */
    public final static String RESPONSE_ENABLE_RECENT_BUTTON = ACTION + "RESPONSE_ENABLE_RECENT_BUTTON";
    public final static String RESPONSE_DISABLE_RECENT_BUTTON = ACTION + "RESPONSE_DISABLE_RECENT_BUTTON";
    public static final String ACTION_BLUETOOTH_ENABLE_DISABLE = ACTION+"BLUETOOTH_ENABLE_DISABLE";
    public static final String RESPONSE_BLUETOOTH_ENABLE_DISABLE = ACTION + "RESPONSE_BLUETOOTH_ENABLE_DISABLE";
    public static final String ACTION_SET_AUDIO_DEVICE= ACTION +"SET_AUDIO_DEVICE";
    /**
     * Private even though ACTION_SET_AUDIO_DEVICE above is public, so outside code can build the
     * action but not name its response.
     */
    private static final String RESPONSE_SET_AUDIO_DEVICE = ACTION + "RESPONSE_SET_AUDIO_DEVICE";
    public final static String RESPONSE_SHOWTAPS_ENABLE_DISABLE = ACTION + "RESPONSE_SHOWTAPS_ENABLE_DISABLE";
    public static final String ACTION_SHOWTAPS_ENABLE_DISABLE = ACTION + "SHOWTAPS_ENABLE_DISABLE";

    /**
     * From here on the fields are instance fields, not static, so they can only be reached through
     * an object such as System.instance.
     */
    private final String RESPONSE_ENABLE_ACCESSIBILITY_SERVICES = ACTION + "RESPONSE_ENABLE_ACCESSIBILITY_SERVICES";
    private final String ACTION_SET_DEVICE_BACKLIGHT = ACTION + "SET_DEVICE_BACKLIGHT";
    private final String ACTION_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "SET_DEVICE_BACKLIGHTTIMEOUT";
    private final String ACTION_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "GET_DEVICE_BACKLIGHTTIMEOUT";
    private final String RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "RESPONSE_SET_DEVICE_BACKLIGHTTIMEOUT";
    private final String RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT = ACTION + "RESPONSE_GET_DEVICE_BACKLIGHTTIMEOUT";
    private final String ACTION_SET_SCREEN_LOCK_PASSWORD = ACTION + "SET_SCREEN_LOCK_PASSWORD";
    private final String ACTION_SET_SCREEN_LOCK_PIN = ACTION + "SET_SCREEN_LOCK_PIN";
    /**
     * These two responses use the RES_ prefix instead of RESPONSE_, so their strings cannot be
     * derived from their action names.
     */
    private final String RESPONSE_SET_SCREEN_LOCK_PASSWORD = ACTION + "RES_SCREEN_LOCK_PASSWORD";
    private final String RESPONSE_SET_SCREEN_LOCK_PIN = ACTION + "RES_SCREEN_LOCK_PIN";
    private final String ACTION_SET_RESERVE_LOG_SPACE = ACTION + "SET_RESERVE_LOG_SPACE";
    private final String ACTION_GET_RESERVE_LOG_SPACE = ACTION + "GET_RESERVE_LOG_SPACE";
    private final String ACTION_SET_MULTI_CLIENT_IME = ACTION + "SET_MULTI_CLIENT_IME";
    private final String ACTION_GET_MULTI_CLIENT_IME = ACTION + "GET_MULTI_CLIENT_IME";
    private final String ACTION_REGISTER_KEY_EVENT_LISTENER = ACTION + "REGISTER_KEY_EVENT_LISTENER";
    private final String RESPONSE_SET_RESERVE_LOG_SPACE = ACTION + "RESPONSE_SET_RESERVE_LOG_SPACE";
    private final String RESPONSE_GET_RESERVE_LOG_SPACE = ACTION + "RESPONSE_GET_RESERVE_LOG_SPACE";
    private final String RESPONSE_SET_MULTI_CLIENT_IME = ACTION + "RESPONSE_SET_MULTI_CLIENT_IME";
    private final String RESPONSE_GET_MULTI_CLIENT_IME = ACTION + "RESPONSE_GET_MULTI_CLIENT_IME";
    private final String RESPONSE_CHANGE_WIFI_STATE = ACTION + "RESPONSE_CHANGE_WIFI_STATE";
    private final String RESPONSE_KEY_EVENT_LISTENER = ACTION + "RESPONSE_KEY_EVENT_LISTENER";
    private final String ACTION_ENABLE_HOME_BUTTON = ACTION + "ENABLE_HOME_BUTTON";
    private final String ACTION_DISABLE_HOME_BUTTON = ACTION + "DISABLE_HOME_BUTTON";
    private final String ACTION_ENABLE_POWER_BUTTON = ACTION + "ENABLE_POWER_BUTTON";
    private final String ACTION_DISABLE_POWER_BUTTON = ACTION + "DISABLE_POWER_BUTTON";
    private final String ACTION_CLEAR_APP_CACHE_USERDATA = ACTION + "CLEAR_APP_CACHE_USERDATA";
    private final String RESPONSE_CLEAR_APP_CACHE_USERDATA = ACTION + "RESPONSE_CLEAR_APP_CACHE_USERDATA";
    private final String ACTION_ENABLE_ELOLOGGING = ACTION + "ENABLE_ELOLOGGING";
    private final String ACTION_ENABLE_RECENT_BUTTON = ACTION + "ENABLE_RECENT_BUTTON";
    private final String ACTION_DISABLE_RECENT_BUTTON = ACTION + "DISABLE_RECENT_BUTTON";
}
