/*
 * Collects device identity fields into JSON for token-checked callers, and registers or
 * unregisters a broadcast receiver for device-info updates. getDeviceInfo hands a callback to the
 * inherited verifyToken, and only that callback calls sendDeviceInfo. sendDeviceInfo fills the
 * shared jsonObject from Build fields, system properties and an optional properties file, then
 * passes the JSON string to the inherited sendMessage with DEVICE_INFO_CODE. The register and
 * unregister methods return the numeric status codes declared below instead of throwing. Callers
 * normally reach these methods through the static instance.
 */
package com.cybetra.homesdk.infoManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class Info extends AccountManager {
    private static final String TAG = "InfoAPI";
    /**
     * DEVICE_INFO_CODE tags the message sendDeviceInfo sends; the 20x codes are returned only by
     * unregisterDeviceInfoReceiver and the 30x codes only by registerDeviceInfoReceiver.
     */
    public static final int DEVICE_INFO_CODE = 401;
    public static final int UNREGISTERED_SUCCESSFULLY_CODE = 200;
    public static final int UNREGISTER_CTX_NULL_CODE = 201;
    public static final int UNREGISTERED_EXCEPTION_CODE = 202;
    public static final int REGISTERED_SUCCESSFULLY_CODE = 300;
    public static final int REGISTER_CTX_NULL_CODE = 301;
    public static final int REGISTERED_EXCEPTION_CODE = 302;

    /**
     * Both action strings append a suffix to the ACTION prefix inherited from AccountManager.
     */
    public static final String ACTION_GET_SERIAL_NO = ACTION + "GET_SERIAL_NO";
    public static final String ACTION_GET_DEVICE_PROPERTIES = ACTION + "GET_DEVICE_PROPERTIES";

    /**
     * One object per Info instance, reused by every sendDeviceInfo call, so keys put by an earlier
     * call stay in later output; for example, the properties-file keys remain after that file is
     * deleted.
     */
    final JSONObject jsonObject = new JSONObject();
    /**
     * isSDKSupported reports whether a package with this name is installed.
     */
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloSecure";
    private static String isrResealed;
    /**
     * Created when the class loads and shared by every caller that goes through it.
     */
    public static Info instance = new Info();

    /**
     * Returns the trimmed string for key, for example {"a":" x "} with key "a" gives "x"; a
     * missing key or JSON that fails to parse gives "".
     */
    public static String getJSONStringValue(String json, String key) {
        String value = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            if(jsonObject.has(key)) {
                value = jsonObject.getString(key).trim();
                Log.v(TAG, "getJSONStringValue " + value);
            } else {
                Log.v(TAG, "getJSONStringValue " + key + " not found");
                value = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "getJSONStringValue JSON ERROR : " + e);
            e.printStackTrace();
        }
        return value;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, so
     * reaching the next line means the package exists.
     */
    public static boolean isPackageInstalled(Context ctx, String pkg) {
        PackageManager packageManager = ctx.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getApplicationInfo(pkg, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            PrintLog.e("error finding CybeTra SDK" + e);
        }
        return installed;
    }

    /**
     * Returns a constant; the context is not consulted.
     */
    public String getSDKVersion(Context ctx) {
        return "5.31.61";
    }

    public boolean isSDKSupported(Context ctx) {
        return isPackageInstalled(ctx, ELO_API_PKG);
    }

    /**
     * Nothing is sent from here directly; whether and when the device info goes out depends on
     * verifyToken invoking the callback.
     */
    public void getDeviceInfo(Context context, String token, Handler handler) {
        verifyToken(context, token, handler, result -> {
            this.sendDeviceInfo(handler);
        });
    }

    private void sendDeviceInfo(Handler handler) {
        int SDK_INT = Build.VERSION.SDK_INT;
        Log.d(TAG, "SDK Version: " + SDK_INT);

        String serialNo;
        // From API 29 (Q) the serial comes from a system property; on earlier levels it comes from
        // Build.SERIAL.
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            serialNo = readSystemProperty("persist.sys.elo.serial");
        } else {
            serialNo = Build.SERIAL;
        }
        PrintLog.d("sendDeviceInfo - Serial Number: " + serialNo);

        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String device = Build.DEVICE;
        String board = Build.BOARD;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String id = Build.ID;
        String display = Build.DISPLAY;

        // A case-insensitive "true" here only switches the deviceMode label; every other field is
        // collected either way.
        String stdAndroid = readSystemProperty("persist.sys.stdandroid");
        boolean standardAndroid = stdAndroid.equalsIgnoreCase("true");
        try {
            String deviceMode = "CybeTra mode";
            if(standardAndroid) {
                deviceMode = "Standard Android Mode";
            }
            jsonObject.put("model", model);
            jsonObject.put("serialNo", serialNo);
            jsonObject.put("product", product);
            jsonObject.put("device", device);
            jsonObject.put("manufacturer", manufacturer);
            jsonObject.put("board", board);
            jsonObject.put("brand", brand);
            jsonObject.put("id", id);
            jsonObject.put("display", display);
            jsonObject.put("deviceMode", deviceMode);
            // This inner try keeps a missing or unreadable properties file from stopping the send:
            // the Build fields already put are still sent.
            try {
                File propsFile = new File("/sdcard/elo/device_info/deviceinfo.properties");
                if (propsFile.exists()) {
                    Properties props = new Properties();
                    try (FileInputStream fis = new FileInputStream(propsFile)) {
                        props.load(fis);
                    }
                    // Each key absent from the file is stored as "", so the JSON always carries
                    // all ten keys once the file has been read.
                    jsonObject.put("parent_account", props.getProperty("parent_account", ""));
                    jsonObject.put("state_province", props.getProperty("state_province", ""));
                    jsonObject.put("site_name", props.getProperty("site_name", ""));
                    jsonObject.put("device_name", props.getProperty("device_name", ""));
                    jsonObject.put("address_line_1", props.getProperty("address_line_1", ""));
                    jsonObject.put("postal_code", props.getProperty("postal_code", ""));
                    jsonObject.put("country", props.getProperty("country", ""));
                    jsonObject.put("city", props.getProperty("city", ""));
                    jsonObject.put("group_name", props.getProperty("group_name", ""));
                    jsonObject.put("open_values", props.getProperty("open_values", ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String deviceInfo = jsonObject.toString();
            PrintLog.d("deviceInfo >>" + deviceInfo);
            // From API 29 a null handler is logged and nothing is sent; below that level the
            // handler is passed to sendMessage without a check.
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                if (handler != null){
                    sendMessage(handler, DEVICE_INFO_CODE, deviceInfo);
                } else {
                    Log.d(TAG, "Handler is null");
                }
            } else {
                sendMessage(handler, DEVICE_INFO_CODE, deviceInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in this order: system properties, then ctx, then the receiver, so a null ctx in
     * standard Android mode returns REGISTERED_EXCEPTION_CODE rather than REGISTER_CTX_NULL_CODE.
     */
    public int registerDeviceInfoReceiver(Context ctx, BroadcastReceiver deviceInfoReceiver) {
        String devicemode = readSystemProperty("persist.sys.devicemode");
        String stdAndroid = readSystemProperty("persist.sys.stdandroid");
        if(devicemode == null && stdAndroid == null) {
            return REGISTERED_EXCEPTION_CODE;
        }
        else if(stdAndroid.equals("true")) {
            return REGISTERED_EXCEPTION_CODE;
        }
        IntentFilter intentFilter = new IntentFilter();
        if (ctx == null) {
            Log.e(TAG, "registerDeviceInfoReceiver - ctx is null");
            return REGISTER_CTX_NULL_CODE;
        }
        if (deviceInfoReceiver == null) {
            Log.e(TAG, "registerDeviceInfoReceiver - deviceInfoReceiver is null");
            return REGISTERED_EXCEPTION_CODE;
        }
        intentFilter.addAction("com.elotouch.ic.athens.SET_DEVICE_INFO");
        // For ordered broadcasts a lower priority is delivered later, so -100 places this receiver
        // after receivers left at the default priority of 0.
        intentFilter.setPriority(-100);
        try {
            // Any exception from registration is mapped to REGISTERED_EXCEPTION_CODE.
            ctx.registerReceiver(deviceInfoReceiver, intentFilter);

        } catch (Exception e) {
            Log.e(TAG, "registerDeviceInfoReceiver - Exception");
            return REGISTERED_EXCEPTION_CODE;
        }
        return REGISTERED_SUCCESSFULLY_CODE;
    }

    /**
     * Unregisters in every device mode that registerDeviceInfoReceiver registers in; standard
     * Android mode returns UNREGISTERED_EXCEPTION_CODE.
     */
    public int unregisterDeviceInfoReceiver(Context ctx, BroadcastReceiver deviceInfoReceiver) {
        // Only persist.sys.stdandroid is checked here; persist.sys.devicemode is not read.
        String stdAndroid = readSystemProperty("persist.sys.stdandroid");
        if (stdAndroid.equals("true")) {
            return UNREGISTERED_EXCEPTION_CODE;
        }
        if (ctx == null) {
            Log.e(TAG, "unregisterDeviceInfoReceiver - ctx is null");
            return UNREGISTER_CTX_NULL_CODE;
        }
        if (deviceInfoReceiver == null) {
            Log.e(TAG, "unregisterDeviceInfoReceiver - deviceInfoReceiver is null");
            return UNREGISTERED_EXCEPTION_CODE;
        }

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch below turns into UNREGISTERED_EXCEPTION_CODE.
            ctx.unregisterReceiver(deviceInfoReceiver);

        } catch (Exception e) {
            Log.e(TAG, "unregisterDeviceInfoReceiver - Exception");
            return UNREGISTERED_EXCEPTION_CODE;
        }
        return UNREGISTERED_SUCCESSFULLY_CODE;
    }
}
