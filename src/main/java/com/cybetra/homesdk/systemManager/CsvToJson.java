/*
 * Turns a network-configuration CSV into JSON and validates the parsed rows. parseCSVFile reads
 * the file with CSVReader and takes the first row as field names. It maps each later row to
 * lowercased field names and stores {"network_config":[...]} in the static json field.
 * checkValidations applies count, name and priority rules to a parsed array, using
 * isUniquePriority for the priority rule. It passes the array to
 * EloNetworkConfiguration.processUSBParsedJsonArray only when every check passes.
 */
package com.cybetra.homesdk.systemManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CsvToJson {
    private static final String TAG = "CsvToJson";
    private static final String ELO_NETWORK_CONF_CSV_FILE = "NetworkConfiguration.csv";
    /**
     * Overwritten only when parseCSVFile returns true; a failed parse leaves the previous value in
     * place.
     */
    public  static String json = "";

    /**
     * Returns true only when at least one data row follows the header. A null descriptor from the
     * resolver becomes a NullPointerException through requireNonNull, which is caught below and
     * gives false.
     */
    public static boolean parseCSVFile(Context context, Uri fileURI) {
        Log.d(TAG, "URL" + fileURI);
        try (AssetFileDescriptor assetFileDescriptor = Objects.requireNonNull(context.getContentResolver().openAssetFileDescriptor(fileURI, "r"));
             FileInputStream inputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor())) {
            boolean reverseLineSkip = true;
            CSVReader mCsvReader = new CSVReader(reverseLineSkip, ',', inputStream);
            List<String> fieldNames = null;
            // An empty file leaves fieldNames null and skips the row loop, so the method returns
            // false.
            if (mCsvReader.hasNext()) {
                fieldNames = new ArrayList<>(mCsvReader.next());
            }
            Log.d(TAG, "Field Names :: " + fieldNames);
            List<Map<String, String>> fileDataList = new ArrayList<>();
            while (mCsvReader.hasNext()) {
                List<String> valuesStrList = mCsvReader.next();
                Log.d(TAG, "Values count :: " + valuesStrList.size());
                // Short rows are padded with "" up to the header count: 5 headers and 3 values add
                // two empty strings. Extra values past the header count are dropped, because the
                // loop below stops at fieldNames.size().
                if (valuesStrList.size() < Objects.requireNonNull(fieldNames).size()) {
                    for (int i = valuesStrList.size(); i < fieldNames.size(); i++) {
                        valuesStrList.add("");
                    }
                }
                // If two headers become equal after lowercasing, the later column's value replaces
                // the earlier one in this map.
                Map<String, String> itemRow = new LinkedHashMap<String, String>();
                for (int i = 0; i < fieldNames.size(); i++) {
                    // Values in the listed columns are kept exactly as read, so a password " ab "
                    // keeps its spaces. Every other column is trimmed. Keys are lowercased with
                    // the device's default locale.
                    itemRow.put(fieldNames.get(i).toLowerCase(Locale.getDefault()),
                            ((fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("active,")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("network_type")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("name")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("ssid_security_type")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("ssid_password")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("static_ip"))
                            || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("gateway")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("network_prefix")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("dns1")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("dns2"))
                            || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("ssid_proxy_host")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("ssid_proxy_port")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("ssid_priority")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("disable_open_network_notification"))
                            || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("proxy_exclusion_list")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("avoid_poor_wifi_connection")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("default_exclude")) || (fieldNames.get(i).toLowerCase(Locale.getDefault()).equals("cert_alias"))) ? valuesStrList.get(i) : valuesStrList.get(i).trim());
                }
                fileDataList.add(itemRow);
            }

            if(fileDataList.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                JSONArray rootdataarray = null;

                rootdataarray = new JSONArray();
                for (Map<String, String> mapObj : fileDataList) {
                    JSONObject rowJson = new JSONObject();
                    for (Map.Entry<String, String> entryObj : mapObj.entrySet()) {
                        rowJson.put(entryObj.getKey(), entryObj.getValue());
                    }
                    rootdataarray.put(rowJson);
                }
                // For example, one row with headers NAME and DNS1 gives
                // {"network_config":[{"name":"...","dns1":"..."}]}.
                jsonObject.put("network_config", rootdataarray);
                json = jsonObject.toString();
                Log.d(TAG, "JSON length:" + json.length());
                return true;
            }else{
                Log.d(TAG, "parseCSVFile: no data found");
                return false;
            }
        }
        catch (NoClassDefFoundError e) {
            Log.e(TAG, "Error: NoClassDefFoundError - ", e);
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception in Parse CSV file :: parseCSVFile() ", e);
            return false;
        }
    }

    /**
     * Rows are checked in order. The first problem found (an unknown network_type, an empty Wifi
     * name or an empty priority) logs and returns. Rows without network_type count as neither LAN
     * nor Wifi. An empty array passes every check, so processUSBParsedJsonArray is still called
     * with it.
     */
    private static void checkValidations(JSONArray parsedJsonArray, Context context, Activity activity){
        EloNetworkConfiguration net_config = new EloNetworkConfiguration();
        int wifi_entry = 0;
        int lan_entry = 0;
        ArrayList<String> arr_priority = new ArrayList<String>();
        JSONObject jsonObject;
        try{
            if(!TextUtils.isEmpty(parsedJsonArray.toString())){
                for (int i = 0; i < parsedJsonArray.length(); i++) {
                    boolean isWifiConfig = false;
                    jsonObject = parsedJsonArray.getJSONObject(i);
                    if(jsonObject.has("network_type")) {
                        // Matching ignores case, so "wifi" and "WIFI" are both accepted.
                        if (jsonObject.getString("network_type").equalsIgnoreCase("LAN")) {
                            lan_entry = lan_entry + 1;
                        } else if (jsonObject.getString("network_type").equalsIgnoreCase("Wifi")) {
                            wifi_entry = wifi_entry + 1;
                            isWifiConfig = true;
                        } else {
                            Log.e(TAG, "No valid network type specified");
                            return;
                        }
                    }
                    // Name emptiness is checked only for Wifi rows that carry a name key; LAN rows
                    // may have an empty name.
                    if(isWifiConfig && jsonObject.has("name")){
                        if (TextUtils.isEmpty(jsonObject.getString("name"))) {
                            Log.e(TAG, "ssid name is empty");
                            return;
                        }
                    }

                    // Priorities are collected as raw strings; their range and uniqueness are
                    // checked after the loop.
                    if(jsonObject.has("ssid_priority")) {
                        String priority = jsonObject.getString("ssid_priority");
                        if (TextUtils.isEmpty(priority)) {
                            Log.e(TAG, "Priority is empty");
                            return;
                        } else {
                            arr_priority.add(priority);
                        }
                    }
                }
                // The checks run in this order. For example, 4 Wifi and 3 LAN rows with distinct
                // priorities pass the first two checks and fail the total limit, since 7 > 6.
                if (wifi_entry > 5) {
                    Log.d(TAG, "Invalid network configuration file, Only 5 WIFI network allowed in config file");
                } else if(!isUniquePriority(arr_priority)) {
                    Log.d(TAG, "Priority should not be same for any configuration, should be non empty and within 1 to 6");
                } else {
                    if ((lan_entry + wifi_entry) > 6) {
                        Log.d(TAG, "Invalid network configuration file, Maximum 6 records are allowed in csv file");
                    } else {
                        // Reached only when every earlier check passed.
                        net_config.processUSBParsedJsonArray(context, parsedJsonArray, activity);
                    }
                }
            }
        } catch (Exception e) {
            // A missing or non-object array element, or a null array, throws here, so the file is
            // treated as invalid.
            e.printStackTrace();
            Log.d(TAG, "Exception in checkValidations :: checkValidations() ",e);
            Log.d(TAG, "Invalid network configuration file.");
        }
    }

    /**
     * Priorities are compared as text, so "1" and "01" are not duplicates. Each entry is parsed
     * and must be 1 to 6, and a non-integer makes the method return false. An empty list returns
     * true.
     */
    private static boolean isUniquePriority(ArrayList<String> arr_priority) {
        int i=0,j;
        while (i < arr_priority.size())
        {
            try {
                if(Integer.parseInt(arr_priority.get(i)) < 1 || Integer.parseInt(arr_priority.get(i))>6)
                    return false;

                // Each entry is compared with every later one; for ["2","3","2"] the first and
                // third match and the method returns false.
                for (j = i + 1; j < arr_priority.size(); j++) {
                    if (arr_priority.get(i).equals(arr_priority.get(j))) {
                        return false;
                    }
                }
                i++;
            }catch(Exception e){
                Log.e(TAG, "Invalid integer number priority");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
