/*
 * Validates a list of Wi-Fi or LAN network entries and turns them into line-based key=value text,
 * which is handed to an external Wi-Fi configuration service by intent. Entries come either from
 * the JSON stored under ELO_NETWORK_CONF (processEloNetworkConfigSetup) or from an already parsed
 * array (processUSBParsedJsonArray). Both start the EloNetworkFileSetup background task, which
 * checks every field in doInBackground and sends the result from onPostExecute. The static fields
 * Ntwk_token and Ntwk_data are shared by all instances: the token is read when a task finishes,
 * and Ntwk_data holds the last text that passed validation. Other static helpers save a status
 * string, read back a stored revision, and broadcast clear and reset actions.
 */
package com.cybetra.homesdk.systemManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the Elo Network configuration
 * setting up functionality using Account manager.
 * <p>
 * It validates the network configuration entries and hands the
 * resulting configuration string to the EloSecure Wi-Fi config service.
 */

public class EloNetworkConfiguration extends AccountManager {
    static final String TAG = "EloNetworkConfiguration";
    /**
     * Built once at class load from the external storage root plus /elo/wifi; createEloNetworkDir
     * makes sure it exists before any entry is validated.
     */
    public static final String ELO_WIFI_CONFIG_FOLDER = Environment.getExternalStorageDirectory() + "/elo/wifi";
    private static final String ELO_NETWORK_CONF_FILE_NAME = ".Elo_Networks.cfg";
    /**
     * Same folder as ELO_WIFI_CONFIG_FOLDER; createEloNetworkDir works on this alias.
     */
    private static final String ELO_NETWORK_CONF_DOWNLOAD_PATH = ELO_WIFI_CONFIG_FOLDER;
    /**
     * Static and shared by all instances: onPostExecute sets it to the last configuration text
     * that passed every check, and it is left unchanged when validation fails.
     */
    public static String Ntwk_data="";
    /**
     * Static token passed to getEloIntent when the service is started.
     * processEloNetworkConfigSetup sets it and processUSBParsedJsonArray does not, so the USB path
     * sends whatever token was stored last, or the empty string if none was.
     */
    private static String Ntwk_token="";

    /**
     * Action of the start-service intent built in onPostExecute; the other two actions are sent as
     * plain broadcasts with no extras.
     */
    private static final String ACTION_CONFIG_ELO_NETWORK_CFG	= "com.elo.secure.action.ELO_NETWORK_CFG";
    private static final String ACTION_RESET_NETWORK_CFG		= "com.elo.secure.action.RESET_NETWORK_CFG";
    private static final String ACTION_WIFI_CLEAR_SSID		    = "com.elo.secure.action.WIFI_CLEAR_SSID";

    /**
     * Holds the network_config value as raw text, filled by getCurrentEloNetworkConfigObj or
     * setCurrentEloNetworkConfigObj and not parsed further here.
     */
    private String networkConfObjString = "";
    /**
     * -1 is the revision reported when no configuration has been stored yet.
     */
    private String revision = "-1";
    private String network_status = "";

    public EloNetworkConfiguration(){

    }

    /**
     * Rebuilds an object from the JSON stored under ELO_NETWORK_CONF, which is expected to carry
     * the keys rev, network_status and network_config. When nothing is stored the defaults remain,
     * so getRevisionNumber returns -1.
     */
    public static  EloNetworkConfiguration getCurrentEloNetworkConfigObj(Context context) {
        Log.i(TAG, "getCurrentEloNetworkConfigObj");
        EloNetworkConfiguration eloNetworkConfig = new EloNetworkConfiguration();
        String networkConfSharedPref = retrieveNetworkConfSharedPref(context);

        if (TextUtils.isEmpty(networkConfSharedPref)) {
            // We don't have the shared preference setup yet,
            // so return object with just default config version and empty object
            Log.i(TAG, "getCurrentEloNetworkConfigObj: load network conf is empty");
            Log.d(TAG, "REVISION"+eloNetworkConfig.getRevisionNumber());
            return  eloNetworkConfig;
        }

        // The three reads run in order and the first failure stops the rest. A stored object with
        // rev but no network_status keeps the new revision while status and config stay empty; the
        // exception is only logged and the partly filled object is still returned.
        try {
            // de-serialize saved shared preference version and network conf object
            JSONObject eloNetworkConfJsonObj = new JSONObject(networkConfSharedPref);
            eloNetworkConfig.setRevisionNumber(eloNetworkConfJsonObj.getString("rev"));
            eloNetworkConfig.setNetwork_status(eloNetworkConfJsonObj.getString("network_status"));
            eloNetworkConfig.setNetworkConfObj(eloNetworkConfJsonObj.getString("network_config"));
        } catch (Exception e) {
            Log.e(TAG, "getCurrentEloNetworkConfigObj exception");
            Log.d(TAG, "getCurrentEloNetworkConfigObj exception");
            e.printStackTrace();
        }
        return  eloNetworkConfig;
    }

    /**
     * Shared read of the stored configuration; the empty-string default is what
     * getCurrentEloNetworkConfigObj and parseNetworkConfObj treat as nothing stored.
     */
    private static String retrieveNetworkConfSharedPref(Context context) {
        Log.i(TAG, "retrieveNetworkConfSharedPref");
        return  EloPreferenceManager.getInstance().get(context, "ELO_NETWORK_CONF", "");
    }

    /**
     * Unlike getCurrentEloNetworkConfigObj, which reads network_config as text, this needs it to
     * be a JSON array inside the stored object. It returns null on any parse error, including an
     * empty stored string, and the caller then skips setup.
     */
    private static  JSONArray parseNetworkConfObj(String networkConfiguration) {
        try {
            JSONObject jsonObject = new JSONObject(networkConfiguration);
            return jsonObject.getJSONArray("network_config");
        } catch (JSONException e) {
            Log.e(TAG, "processEloNetworkConfigSetup: JSON Exception" + e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the folder already exists, otherwise the result of mkdirs, which is false if a
     * directory could not be created; doInBackground stops before validating when this is false.
     */
    private static boolean createEloNetworkDir() {
        File eloNetworkConf = new File(ELO_NETWORK_CONF_DOWNLOAD_PATH);
        return (eloNetworkConf.exists()) ? true : eloNetworkConf.mkdirs();
    }


    /**
     * Stores {"network_status": state} under ELO_NETWORK_STATUS. That key is separate from
     * ELO_NETWORK_CONF, so it does not change what getCurrentEloNetworkConfigObj reads back.
     */
    public static void setNetworkState(String state, Context context) {
        // saving network status message JSON in shared preference

        JSONObject networkJsonMsgObj = new JSONObject();
        try {
            networkJsonMsgObj.put("network_status", state);
        } catch (JSONException e) {
            Log.e(TAG, "sendNetworkState - Exception");
            e.printStackTrace();
        }
        Log.i(TAG, "sendNetworkState: saving shared preference of network status: " + networkJsonMsgObj);
        EloPreferenceManager.getInstance().save(context, "ELO_NETWORK_STATUS", networkJsonMsgObj.toString());
    }

    /**
     * Only broadcasts the clear action; nothing stored in preferences or in Ntwk_data is removed
     * here.
     */
    public static void cleanUpEloNetworkConfig(Context context) {
        Log.i(TAG, "Removing Elo network details");
        // call elo secure to clean up EloNetwork
        Intent clearSsidIntent = new Intent();
        clearSsidIntent.setAction(ACTION_WIFI_CLEAR_SSID);
        context.sendBroadcast(clearSsidIntent);
    }

    /**
     * Broadcasts the reset action with no extras and returns at once, without waiting for any
     * receiver.
     */
    public static void resetNetworks(Context context) {
        Log.i(TAG, "Reset Elo Networks");
        Intent resetNetworkIntent = new Intent();
        resetNetworkIntent.setAction(ACTION_RESET_NETWORK_CFG);
        context.sendBroadcast(resetNetworkIntent);

    }

    /**
     * Returns -1 until getCurrentEloNetworkConfigObj loads a stored revision.
     */
    public String getRevisionNumber() {
        return revision;
    }

    private void setRevisionNumber(String revisionNumber) {
        this.revision = revisionNumber;
    }

    String getNetworkConfObj() {
        return networkConfObjString;
    }

    private void setNetworkConfObj(String networkConfObjString) {
        this.networkConfObjString = networkConfObjString;
    }

    public String getNetwork_status() {
        return network_status;
    }

    public void setNetwork_status(String network_status) {
        this.network_status = network_status;
    }

    /**
     * Parses the given JSON only to copy network_config as text into this object; nothing is saved
     * to preferences. On a parse error or a missing key the earlier value is kept and the error is
     * only logged.
     */
    public void setCurrentEloNetworkConfigObj(Context context, String networkConfiguration) {
        Log.i(TAG, "setCurrentEloNetworkConfigObj");
        try {
            JSONObject jsonObject = new JSONObject(networkConfiguration);
            this.setNetworkConfObj(jsonObject.getString("network_config"));
            Log.i(TAG, "EloNetworkConfiguration - setCurrentEloNetworkConfigObj setting done");
        } catch (Exception e) {
            Log.e(TAG, "EloNetworkConfiguration - setCurrentEloNetworkConfigObj exception" + e);
            e.printStackTrace();
        }
    }

    /**
     * Stores the given text as is under ELO_NETWORK_CONF. Both getCurrentEloNetworkConfigObj and
     * processEloNetworkConfigSetup read this key, so for setup to run it has to be a JSON object
     * with a network_config array.
     */
    public void saveNetworkConfSharedPref(Context context,String data) {
        Log.d(TAG, "saveNetworkConfSharedPref");
        EloPreferenceManager.getInstance().save(context, "ELO_NETWORK_CONF", data);
    }

    /**
     * Stores the token in the shared static field first, so that onPostExecute can attach it, then
     * validates the stored array on a background task that runs without an activity.
     */
    public void processEloNetworkConfigSetup(Context context,String json_token) {
        JSONArray networkConfigObjArray;
        Ntwk_token= json_token;
        networkConfigObjArray = parseNetworkConfObj(retrieveNetworkConfSharedPref(context));
        if (null != networkConfigObjArray) {
            // Each call builds a new task with its own configText, so overlapping runs do not mix
            // their text, though they do share Ntwk_token and Ntwk_data.
            new EloNetworkFileSetup(networkConfigObjArray, context,null).execute();
        } else {
            Log.e(TAG, "processEloNetworkConfigSetup: networkConfObjArray is null");
        }
    }

    // fetch network details via USB
    public void processUSBParsedJsonArray(Context context, JSONArray parsedJsonArray, Activity activity) {
        // Marks the status Enable before validation starts, so the stored status reads Enable even
        // if the task later rejects an entry. A null array only logs and leaves the status
        // unchanged.
        Log.i(TAG, "processUSBParsedJsonArray");
        if (null != parsedJsonArray) {
            setNetworkState("Enable", context);
            new EloNetworkFileSetup(parsedJsonArray, context,activity).execute();
        } else {
            Log.e(TAG, "processUSBParsedJsonArray: networkConfObjArray is null");
        }
    }


    private static boolean notValidIPAddress(String ipAddress){

        if(TextUtils.isEmpty(ipAddress)){
            return true;
        }
        boolean returnVal = false;
        try {
            //Make sure that ip address string contains only three dot "."
            String[] checkIPAddress = ipAddress.split("\\.");
            // Dots are counted separately because split drops trailing empty parts: 1.2.3. has
            // three dots but splits into three parts, so the length check below catches it.
            int count =0;
            for( int i=0; i<ipAddress.length();i++){
                if(ipAddress.charAt(i) == '.'){
                    count++;
                }
            }

            if(count !=3){
                returnVal = true;
                return returnVal;
            }
            if(checkIPAddress.length != 4){
                returnVal = true;
                return returnVal;
            }else {
                // A part such as -1 parses and then fails the range check, while an empty part, as
                // in 1..2.3, makes parseInt throw.
                for (String checkIP : checkIPAddress) {
                    if ((Integer.parseInt(checkIP) < 0 || Integer.parseInt(checkIP) > 255)) {
                        returnVal = true;
                        return returnVal;
                    }
                }
                return false;
            }

        }catch (PatternSyntaxException | NumberFormatException ex){
            // returnVal is still false whenever an exception reaches this point, so the method
            // returns true and a non-numeric part counts as invalid.
            ex.printStackTrace();
        }

        return !returnVal;
    }

    /**
     * Empty input counts as valid, so callers only pass non-empty ports. Otherwise the number must
     * be from 1 to 65535, and text such as 80a or 70000 is rejected.
     */
    private static boolean isValidPort(String port){
        if(TextUtils.isEmpty(port)){
            return true;
        }

        try {

            if (Integer.parseInt(port) > 0 && Integer.parseInt(port) <= 65535) {
                return true;
            }
        }catch (NumberFormatException ex){
            return false;
        }
        return false;

    }

    /**
     * Values are written one per line as key=value, so a CR or LF inside a value would split it
     * into extra lines; free-text fields are rejected when this returns true.
     */
    private static boolean containsLineBreak(String value) {
        return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
    }

    /**
     * Matches the full class name against the running services reported by ActivityManager;
     * onPostExecute uses it to skip starting the Wi-Fi config service when that service already
     * runs.
     */
    public static boolean  isServiceRunning(String serviceName,Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningService : am.getRunningServices(Integer.MAX_VALUE)) {
            if(serviceName.equals(runningService.service.getClassName())){
                Log.v(TAG,"isServiceRunning serviceName ["+serviceName+"] - TRUE");
                return true;
            }
        }
        Log.v(TAG,"isServiceRunning serviceName ["+serviceName+"] - FALSE");
        return false;
    }



    /**
     * Background task that validates the entries in order and appends 18 key=value lines per entry
     * to configText. Validation is fail-fast: the first bad field sets errorMessage and ends the
     * task, and onPostExecute then sends nothing.
     */
    private class EloNetworkFileSetup extends AsyncTask<String, String, String> {
        final JSONArray mNetworkConfObjArray;
        /**
         * Weak references keep the task from holding the context or activity alive, so either may
         * be null by the time onPostExecute runs.
         */
        private final WeakReference<Context> contextReference;
        private final WeakReference<Activity> activityReference;
        /**
         * Non-empty means validation failed; onPostExecute only logs it and does not show or
         * return it.
         */
        private String errorMessage= "";
        /**
         * Grows across all entries. After the last entry it ends with the cert_alias line and no
         * trailing newline.
         */
        private String configText = "";
        EloNetworkFileSetup(JSONArray networkConfObjArray, Context context , Activity activity) {
            mNetworkConfObjArray = networkConfObjArray;
            contextReference = new WeakReference<>(context);
            activityReference = new WeakReference<>(activity);
        }


        /**
         * doInBackground returns null on every path, so the outcome reaches onPostExecute through
         * errorMessage and configText instead of the result value.
         */
        @Override
        protected String doInBackground(String... strings) {
            Log.i(TAG, "EloNetworkFileSetup: background work in process");

            if (null != mNetworkConfObjArray) {

                if (!createEloNetworkDir()) {
                    Log.e(TAG, "EloNetworkFileSetup: /elo/wifi creation failed");
                    return null;
                }

                // For two entries the text is 36 lines: the first entry's cert_alias line is
                // followed by a newline, and the second entry starts with active=.
                for (int i = 0; i < mNetworkConfObjArray.length(); i++) {
                    try {
                        JSONObject networkConfig = mNetworkConfObjArray.getJSONObject(i);


                        // active is optional. When present it must be yes or no in any case and is
                        // written as true or false; when absent, an empty value is written.
                        String active = "";
                        if(networkConfig.has("active")){
                            active = networkConfig.getString("active");
                            if(TextUtils.isEmpty(active)){
                                errorMessage = "Invalid network configuration file, active must be one of the following: yes, no";
                                return null;
                            }
                            if (!("no".equalsIgnoreCase(active) || "yes".equalsIgnoreCase(active))) {
                                errorMessage = "Invalid network configuration file, active must be one of the following: yes, no";
                                return null;
                            }
                            active = active.equalsIgnoreCase("yes") ? "true" :"false";
                        }



                        // Every field is appended even when it is empty, so each entry has the
                        // same keys in the same order.
                        configText = configText + "active=";
                        configText = configText + active;
                        configText = configText + "\n";
                        Log.d("EloNetworkConfiguration","main_first length:"+configText.length());
                        String static_ip = "";
                        // A non-empty static_ip must pass notValidIPAddress. An empty one means no
                        // static addressing and turns off the prefix and gateway requirements
                        // below.
                        if (networkConfig.has("static_ip")) {
                            static_ip = networkConfig.getString("static_ip");
                            if(!TextUtils.isEmpty(static_ip))
                            {
                                boolean notvalid = notValidIPAddress(static_ip);

                                if(notvalid){
                                    errorMessage = "Invalid network configuration file, Please enter valid IP address for static_ip";
                                    return null;
                                }
                            }
                        }
                        configText =configText +"static_ip=";
                        configText =configText + static_ip;
                        configText=configText+"\n";
                        //network prefix
                        String network_prefix = "";
                        if(networkConfig.has("network_prefix") || !TextUtils.isEmpty(static_ip)){
                            network_prefix = networkConfig.has("network_prefix") ? networkConfig.getString("network_prefix") : "";

                            if(TextUtils.isEmpty(static_ip) && !TextUtils.isEmpty(network_prefix)){
                                errorMessage = "Invalid network configuration file, Please enter static IP if you are adding network prefix";
                                return null;
                            }

                            if(!TextUtils.isEmpty(static_ip) && TextUtils.isEmpty(network_prefix)){
                                errorMessage = "Invalid network configuration file, Please enter valid network prefix(0-32) if you are giving static IP address";
                                return null;
                            }

                            try {
                                if (!TextUtils.isEmpty(network_prefix) &&
                                        (Integer.parseInt(network_prefix) < 0 || Integer.parseInt(network_prefix) > 32)) {
                                    errorMessage = "Invalid network configuration file, network_prefix has to be in between 0-32";
                                    return null;
                                }
                            }catch (NumberFormatException ex){

                                errorMessage = "Invalid network configuration file, network_prefix has to be in between 0-32";
                                return null;
                            }

                        }

                        configText =configText + "network_prefix=";
                        configText =configText + network_prefix;
                        configText=configText+"\n";
                        //gateway
                        String gateway = "";
                        // Same pairing as the prefix: a gateway needs a static IP, a static IP
                        // needs a gateway, and a gateway that is given must be a valid dotted
                        // quad.
                        if(networkConfig.has("gateway") || !TextUtils.isEmpty(static_ip)){
                            gateway = networkConfig.has("gateway") ? networkConfig.getString("gateway") : "";

                            if(TextUtils.isEmpty(static_ip) && !TextUtils.isEmpty(gateway)){
                                errorMessage = "Invalid network configuration file, Please enter static IP if you are adding gateway details";
                                return null;
                            }

                            if(!TextUtils.isEmpty(gateway)){
                                boolean notvalid = notValidIPAddress(gateway);

                                if(notvalid){
                                    errorMessage = "Invalid network configuration file, Please enter valid IP address for gateway";
                                    return null;
                                }
                            }

                            if(!TextUtils.isEmpty(static_ip) && TextUtils.isEmpty(gateway)){
                                errorMessage = "Invalid network configuration file, Please enter valid gateway details if you are giving static IP address";
                                return null;
                            }
                        }

                        configText =configText + "gateway=";
                        configText =configText + gateway;
                        configText=configText+"\n";

                        String dns1 = "";
                        // DNS entries do not depend on static_ip. Each is optional, but a
                        // non-empty one must be a valid dotted quad.
                        if(networkConfig.has("dns1")){
                            dns1 = networkConfig.getString("dns1");
                            if(!TextUtils.isEmpty(dns1)) {

                                boolean notvalid = notValidIPAddress(dns1);

                                if (notvalid) {
                                    errorMessage = "Invalid network configuration file, Please enter valid IP address for dns1";
                                    return null;
                                }
                            }
                        }

                        configText =configText + "dns1=";
                        configText =configText + dns1;
                        configText=configText+"\n";

                        String dns2 = "";
                        if(networkConfig.has("dns2")){
                            dns2 = networkConfig.getString("dns2");

                            if(!TextUtils.isEmpty(dns2)) {
                                boolean notvalid = notValidIPAddress(dns2);

                                if (notvalid) {
                                    errorMessage = "Invalid network configuration file, Please enter valid IP address for dns2";
                                    return null;
                                }
                            }
                        }

                        configText =configText + "dns2=";
                        configText =configText + dns2;
                        configText=configText+"\n";

                        String name = "";
                        // A present but empty name is replaced by eth0 and is allowed only when
                        // network_type is lan. network_type is read here with optString because
                        // its own checks come later in the loop. An absent name key writes an
                        // empty ssid_name without any check.
                        if(networkConfig.has("name")) {
                            name = networkConfig.getString("name");

                            if (containsLineBreak(name)) {
                                errorMessage = "Invalid network configuration file, name must not contain line breaks";
                                return null;
                            }

                            if (TextUtils.isEmpty(name)) {
                                name = "eth0";
                                if (!"lan".equalsIgnoreCase(networkConfig.optString("network_type"))) {
                                    errorMessage = "SSID or name required for wifi type connection.";
                                    return null;
                                }
                            }
                        }

                        configText =configText + "ssid_name=";
                        configText =configText + name;
                        configText=configText+"\n";

                        String password = "";
                        // The password length rules depend on the security type and the network
                        // type, which are read later, so they are enforced in the network_type
                        // block below; here only line breaks are rejected.
                        if(networkConfig.has("ssid_password")){
                            password = networkConfig.getString("ssid_password");
                            if (containsLineBreak(password)) {
                                errorMessage = "Invalid network configuration file, ssid_password must not contain line breaks";
                                return null;
                            }

                        }
                        // Possible value of "ssid_security_type" are WEP/OPEN/WPA/EAP_TLS or empty,
                        // minimum password length is 10 for WEP and 8 for WPA, OPEN does not allow any password


                        configText =configText + "ssid_password=";
                        configText =configText + password;
                        configText=configText+"\n";

                        String network_type ="";

                        String securityType = "";
                        if(networkConfig.has("ssid_security_type")){
                            securityType = networkConfig.getString("ssid_security_type");
                            if (containsLineBreak(securityType)) {
                                errorMessage = "Security type should be WEP/OPEN/WPA or leave it blank which will consider as OPEN.";
                                return null;
                            }

                            // Accepted after lowercasing: exactly wep or open, or any value
                            // starting with wpa or eap_tls. Example: WPA2-PSK passes as wpa2-psk,
                            // while TKIP fails.
                            if(!TextUtils.isEmpty(securityType)){

                                if(!("wep".equalsIgnoreCase(securityType.toLowerCase(Locale.getDefault()))
                                        || securityType.toLowerCase(Locale.getDefault()).startsWith("wpa")) &&
                                        !securityType.toLowerCase(Locale.getDefault()).startsWith("eap_tls")){

                                    if (!"open".equalsIgnoreCase(securityType.toLowerCase(Locale.getDefault()))) {

                                        errorMessage = "Security type should be WEP/OPEN/WPA or leave it blank which will consider as OPEN.";
                                        return null;
                                    }
                                }
                            }

                        }

                        configText =configText + "ssid_security_type=";
                        configText =configText + securityType;
                        configText=configText+"\n";

                        String ssid_proxy_host = "";
                        // The proxy host is free text; only line breaks are rejected, and its
                        // format is not checked.
                        if(networkConfig.has("ssid_proxy_host")){
                           ssid_proxy_host = networkConfig.getString("ssid_proxy_host");
                           if (containsLineBreak(ssid_proxy_host)) {
                               errorMessage = "Invalid network configuration file, ssid_proxy_host must not contain line breaks";
                               return null;
                           }
                        }

                        configText =configText + "ssid_proxy_host=";
                        configText =configText + ssid_proxy_host;
                        configText=configText+"\n";

                        String ssid_proxy_port = "";
                        if(networkConfig.has("ssid_proxy_port")){
                            ssid_proxy_port = networkConfig.getString("ssid_proxy_port");

                            // Only a non-empty port is checked, so the empty-string case in
                            // isValidPort is not reached from here.
                            if(!TextUtils.isEmpty(ssid_proxy_port)) {
                                // Possible value of "ssid_proxy_port" are from 1 to 65535.

                                boolean portValid = isValidPort(ssid_proxy_port);
                                if(!portValid){
                                    errorMessage = "Invalid network configuration file, Please enter valid Port number(1-65535) for ssid_proxy_port";
                                    return null;
                                }
                            }
                        }

                        configText =configText + "ssid_proxy_port=";
                        configText =configText + ssid_proxy_port;
                        configText=configText+"\n";

                        String avoidPoorWifiConnection = "";
                        // avoid_poor_wifi_connection, disable_open_network_notification and
                        // default_exclude accept yes, no or empty in any case, and unlike active
                        // they are written as given.
                        if(networkConfig.has("avoid_poor_wifi_connection")){
                            avoidPoorWifiConnection = networkConfig.getString("avoid_poor_wifi_connection");
                            if(!TextUtils.isEmpty(avoidPoorWifiConnection)){
                                if (!("no".equalsIgnoreCase(avoidPoorWifiConnection) ||
                                        "yes".equalsIgnoreCase(avoidPoorWifiConnection))) {
                                    errorMessage = "Invalid network configuration file, Possible value of avoid_poor_wifi_connection field are 'yes','no', or empty value";
                                    return null;
                                }
                            }
                        }
                        configText =configText + "avoid_poor_wifi_connection=";
                        configText =configText + avoidPoorWifiConnection;
                        configText=configText+"\n";

                        String proxyExclusionList = "";
                        if(networkConfig.has("proxy_exclusion_list")){
                            proxyExclusionList = networkConfig.getString("proxy_exclusion_list");
                            if (containsLineBreak(proxyExclusionList)) {
                                errorMessage = "Invalid network configuration file, proxy_exclusion_list must not contain line breaks";
                                return null;
                            }
                        }
                        configText =configText + "proxy_exclusion_list=";
                        configText =configText + proxyExclusionList;
                        configText=configText+"\n";
                        String disableOpenNetworkNotification = "";
                        if(networkConfig.has("disable_open_network_notification")){
                            disableOpenNetworkNotification = networkConfig.getString("disable_open_network_notification");
                            if(!TextUtils.isEmpty(disableOpenNetworkNotification)){
                                if (!("no".equalsIgnoreCase(disableOpenNetworkNotification) ||
                                        "yes".equalsIgnoreCase(disableOpenNetworkNotification))) {
                                    errorMessage = "Invalid network configuration file, Possible value of disable_open_network_notification field are 'yes','no', or empty value";
                                    return null;
                                }
                            }


                        }

                        configText =configText + "disable_open_network_notification=";
                        configText =configText + disableOpenNetworkNotification;
                        configText=configText+"\n";

                        /*
                             Priority can not be empty when present.
                             Minimum Priority is 1 and a Maximum is 6
                        */

                        String priorities = "";
                        if(networkConfig.has("ssid_priority")){
                            priorities = networkConfig.getString("ssid_priority");
                            // Example: 3 passes, 0 or 7 fails the range check, and 2.5 fails the
                            // parse. An absent key writes an empty priority.
                            if(!TextUtils.isEmpty(priorities)) {
                                try {
                                    if(Integer.parseInt(priorities) < 1 ||  Integer.parseInt(priorities) > 6){
                                        //Invalid priority
                                        errorMessage = "Priority must be in between of 1 to 6";
                                        return null;
                                    }
                                }catch (NumberFormatException ex){
                                    ex.printStackTrace();
                                    errorMessage = "Priority must be integer number which should be in between of 1 to 6";
                                    return null;
                                }
                            } else {
                                errorMessage = "Priority is required field.";
                                return null;
                            }


                        }

                        configText =configText + "priority=";
                        configText =configText + priorities;
                        configText=configText+"\n";
                        // An absent network_type key skips every password rule and writes an empty
                        // type, while a present but empty one is an error.
                        if(networkConfig.has("network_type")){
                            network_type = networkConfig.getString("network_type");

                            if(!TextUtils.isEmpty(network_type)) {

                                if(!("wifi".equalsIgnoreCase(network_type) || "lan".equalsIgnoreCase(network_type))){
                                    errorMessage = "Network type must be 'LAN' or 'WIFI'";
                                    return null;
                                }

                                // For wifi, WEP needs at least 10 password characters, any wpa
                                // type needs at least 8, and open or an empty security type allows
                                // no password; eap_tls has no password rule. Example: WEP with a
                                // 6-character password fails.
                                if("wifi".equalsIgnoreCase(network_type)){

                                    if("wep".equalsIgnoreCase(securityType)){
                                        if (password.length() < 10) {
                                            errorMessage = "Invalid network configuration file, Network security type WEP requires password length more than 10";
                                            return null;
                                        }
                                    }else if (securityType.toLowerCase(Locale.getDefault()).startsWith("wpa")) {
                                        if (password.length() < 8) {
                                            errorMessage = "Invalid network configuration file, Network security type WPA requires password length more than 8";
                                            return null;
                                        }
                                    } else if ("open".equalsIgnoreCase(securityType.toLowerCase(Locale.getDefault())) ||
                                            TextUtils.isEmpty(securityType)) {
                                        if (password.length() != 0) {
                                            errorMessage = "Invalid network configuration file, Password is not allowed for open connection";
                                            return null;
                                        }
                                    }

                                }else if ("lan".equalsIgnoreCase(network_type)){
                                        // LAN entries must have no password, whatever security
                                        // type was given.
                                        if(!TextUtils.isEmpty(password)){
                                            errorMessage = "For lan password should be empty";
                                            return null;
                                        }
                                }

                            } else {
                                errorMessage = "Network type required field with value 'lan' or 'wifi'";
                                return null;
                            }

                        }

                        configText =configText + "network_type=";
                        configText =configText + network_type;
                        configText=configText+"\n";

                        String default_exclude = "";
                        if(networkConfig.has("default_exclude")){
                            default_exclude = networkConfig.getString("default_exclude");
                            if(!TextUtils.isEmpty(default_exclude)){
                                if (!("no".equalsIgnoreCase(default_exclude) ||
                                        "yes".equalsIgnoreCase(default_exclude))) {
                                    errorMessage = "Invalid network configuration file, Possible value of default_exclude field are 'yes','no', or empty value";
                                    return null;
                                }
                            }


                        }

                        configText =configText + "default_exclude=";
                        configText =configText + default_exclude;
                        configText=configText+"\n";

                        String cert_alias = "";
                        // cert_alias is required only when the security type is exactly eap_tls in
                        // any case. Otherwise a given alias is written after only the line-break
                        // check.
                        if(networkConfig.has("cert_alias") || securityType.equalsIgnoreCase("eap_tls")){
                            cert_alias = networkConfig.has("cert_alias") ? networkConfig.getString("cert_alias") : "";
                            if (containsLineBreak(cert_alias)) {
                                errorMessage = "Invalid network configuration file, cert_alias must not contain line breaks";
                                return null;
                            }
                            if(securityType.equalsIgnoreCase("eap_tls") && TextUtils.isEmpty(cert_alias)){
                                Log.e(TAG,"Cert alias is necessary for EAP TLS security.");
                                errorMessage = "Cert alias is necessary for EAP TLS security.";
                                return null;
                            }
                        }

                        configText =configText + "cert_alias=";
                        configText =configText + cert_alias;


                        // No newline follows the last entry, so the text does not end with a blank
                        // line.
                        if(i!= mNetworkConfObjArray.length() - 1)
                        {
                            configText = configText + "\n";
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "EloNetworkFileSetup: JSONException");
                        e.printStackTrace();
                        // Covers an array element that is not an object, or a field value that
                        // getString cannot read; the whole run is rejected.
                        errorMessage = "Invalid network configuration file";
                        return null;
                    }
                }
            } else {
                Log.e(TAG, "EloNetworkFileSetup: mNetworkConfObjArray is null");
                return null;
            }
            Log.e(TAG,"EloNetworkFileSetup: file write successful");
            return null;
        }
        /**
         * Runs on the main thread after doInBackground. Any error message stops it before
         * Ntwk_data or the service are touched.
         */
        @Override
        protected void onPostExecute(String eloNetworkConfFile) {
            Context context = contextReference.get();
            Activity activity = activityReference.get();
            Log.d(TAG, "onPostExecute: " +errorMessage);
            if (!TextUtils.isEmpty(errorMessage)) {
                return;
            }
            // Published before the context check, so Ntwk_data is updated even when the context
            // has been collected and nothing is sent.
            Ntwk_data = configText;

            if (null != context) {

                Log.i(TAG,"EloNetworkFileSetup: processing EloSecure");

                // If the service is already running, the new text is not delivered at all; only a
                // log line records it.
                if(!isServiceRunning("com.elo.secure.EloWiFiConfigService",context)){

                    // Built from the shared token and the config action, then pointed explicitly
                    // at the service class in the com.elo.secure package; the same text is put
                    // under both extra keys.
                    Intent eloSecureIntent = getEloIntent(context,Ntwk_token,ACTION_CONFIG_ELO_NETWORK_CFG);

                    eloSecureIntent.setClassName("com.elo.secure","com.elo.secure.EloWiFiConfigService");
                    eloSecureIntent.putExtra("FILE_STORAGE_TYPE", configText);
                    Log.d("EloNetworkConfiguration","MAIN STRING length:"+configText.length());
                    eloSecureIntent.putExtra("VALUE_STRING_FORMAT", configText);
                    context.startService(eloSecureIntent);

                }else {
                    Log.d(TAG, "EloWiFiConfig Service already running!!!");
                }

            } else {
                Log.e(TAG, "EloNetworkFileSetup: onPostExecute context is null");
            }
        }
    }

}
