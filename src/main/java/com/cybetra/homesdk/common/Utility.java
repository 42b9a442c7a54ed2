/*
 * Holds static helpers for the SDK. One keeps a revision id in preferences, and others read files
 * and streams into strings or query connectivity, Wi-Fi and running services. Others validate
 * ports, IPv4 strings, priority lists and APK archives, or write text to external storage. The
 * preference-backed methods share storage through EloPreferenceManager. The other methods keep no
 * state and need no call order.
 */
package com.cybetra.homesdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.systemManager.EloPreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class Utility {
    private static final String TAG = "Utility";
    private static final String serverConfig = "/eloconf/serverConfig.json";

    public static boolean hasPropertyRevisionChanged(Context context, String newPropertyId, String propertyKey) {
        String propertyId = EloPreferenceManager.getInstance().get(context, propertyKey, "");
        // A change is reported when the ids differ or when both are blank. For example, stored ""
        // with new "" gives true, so a blank id counts as changed on every call. A null
        // newPropertyId throws NullPointerException here.
        boolean propertyRevisionChanged = !newPropertyId.equals(propertyId) || (newPropertyId.trim().isEmpty() && propertyId.trim().isEmpty());
        if (propertyRevisionChanged) {
            EloPreferenceManager.getInstance().save(context, propertyKey, newPropertyId);
        }
        return propertyRevisionChanged;
    }

    public static boolean checkNetworkOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which is reported as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }

    public static String convertFileToString(String filePath) {
        File file = new File(filePath);
        String result = "";
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(file);
            // On any failure, such as a missing file, result stays "" and the method returns an
            // empty string rather than throwing.
            result = Utility.convertStreamToString(fIn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // trim drops the trailing "\n" that convertStreamToString adds after the last line.
        return result.trim();

    }

    public static String convertStreamToString(java.io.InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // readLine strips line terminators, so "\r\n" and "\n" both come out as "\n". A last
            // line without a newline still gets one appended.
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the stream that was passed in.
        reader.close();
        return sb.toString();
    }

    public static String getDeviceSerialNo() {
        String serialNumber = null;
        try {
            // SystemProperties is a hidden API, so it is read through reflection
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "persist.sys.elo.serial");
            // An empty property value becomes null, so callers test only for null. Null is also
            // returned when the reflective lookup fails.
            if (serialNumber != null && serialNumber.equals("")) {
                serialNumber = null;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            Log.d(TAG, "getSerialNumber: exception " + ignored.getMessage());
        }
        return serialNumber;
    }

    public static File generateTxtFile(String sBody, String name) {
        // The file goes directly into the external storage root. mkdir on an existing directory
        // just returns false.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(path);
        dir.mkdir();
        File file = new File(dir, name);
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(sBody.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("TAG", "==>" + e);
        }
        // The File is returned even when the write failed, so it may be missing or partial.
        return file;
    }


    public static boolean isJSONFormat(String jsonRequest) {
        try {
            // Only a JSON object passes. A top-level array such as "[1]", or a null input, returns
            // false.
            new JSONObject(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "isJSONFormat: " + e.getCause());
            return false;
        }
        Log.d(TAG, "isJSONFormat: true");
        return true;
    }


    public static void enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            wifiManager.setWifiEnabled(true);
        }
    }

    public static boolean isServiceRunning(String serviceName, Context context){
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service. Matching uses the fully qualified
        // class name, so serviceName must include the package.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(runningServiceInfo.service.getClassName())){
                isRunning = true;
                break;
            }
        }
        Log.v(TAG,"isServiceRunning serviceName ["+serviceName+"] - "+(isRunning ? "TRUE" : "FALSE"));
        return isRunning;
    }

    public static boolean isValidPort(String port){
        // A null or empty port passes, so the field may be left blank.
        if(TextUtils.isEmpty(port)){
            return true;
        }
        try{
            // Only 1 to 65535 is accepted. "0" and "65536" give false, and "abc" gives false
            // through the NumberFormatException path.
            if(Integer.parseInt(port)>0 && Integer.parseInt(port)<=65535){
                return true;
            }else{
                return false;
            }
        }catch(NumberFormatException e){
            return false;
        }

    }

    public static boolean notValidIPAddress(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return true;
        }
        boolean isValid = false;
        try {
            int totalDots = 0;
            for (int i = 0; i < ip.length(); i++) {
                if (ip.charAt(i) == '.') {
                    totalDots++;
                }
            }
            if (totalDots != 3) {
                return true;
            }
            // split drops trailing empty parts, so "1.2.3." yields three parts and is rejected by
            // the length check.
            String ipArray[] = ip.split("\\.");
            if (ipArray.length != 4) {
                return true;
            }

            for (String str : ipArray) {
                if (Integer.parseInt(str) < 0 || Integer.parseInt(str) > 255) {
                    return true;
                }
            }
            isValid = true;
        } catch (PatternSyntaxException | NumberFormatException e) {
            Log.d(TAG, "PatternSyntaxException or NumberFormatException catch block");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "Exception catch block");
            e.printStackTrace();
            isValid = true;
        }
        return !isValid;
    }


    /**
     * Every entry must parse to an integer from 1 to 6, and no two raw strings may be equal. For
     * example, ["2","5","2"] fails on the pair check, ["7"] fails the range check, and an empty
     * list returns true.
     */
    public static boolean isUniquePriority(ArrayList<String> integerArrayList){
        int integerNumber;
        for (int i = 0; i < integerArrayList.size(); i++) {
            try {
                integerNumber = Integer.parseInt(integerArrayList.get(i));
            }catch (Exception e){
                Log.e(TAG, "Invalid integer number priority");
                e.printStackTrace();
                return false;
            }
            if(integerNumber < 1 || integerNumber > 6){
                return false;
            }
            for (int j = i+1; j < integerArrayList.size(); j++) {
                if(integerArrayList.get(i).equals(integerArrayList.get(j))){
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isValidApk(String apkPath, Context context){
        boolean isValidApk = true;
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package archive.
        if(context.getPackageManager().getPackageArchiveInfo(apkPath, 0)==null){
            isValidApk = false;
        }
        return isValidApk;
    }

    /**
     * Unlike the other helpers, this is an instance method, so it needs a Utility object. It
     * stores the mode under the key "DEVICE_LAUNCH_MODE".
     */
    public void setDeviceLaunchMode(Context mContext, String deviceLaunchMode) {
        EloPreferenceManager.getInstance().save(mContext, "DEVICE_LAUNCH_MODE", deviceLaunchMode);
    }

}
