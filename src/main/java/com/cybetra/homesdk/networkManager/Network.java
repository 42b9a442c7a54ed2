/*
 * Exposes network and certificate operations on a shared singleton, mostly by sending intents to
 * an external service package and turning the replies into messages on a caller's Handler. Setting
 * a network turns a NetworkConfig into a JSON object with format checks and hands it to the
 * EloNetworkFileSetup task. That task checks it again, writes it as key=value lines into a config
 * file on external storage and then starts the configuration service. Reading a network builds a
 * JSON snapshot of the active Wi-Fi or Ethernet link from platform APIs. The receivers share the
 * networkHandler field with the request methods, several of which overwrite it, so a reply goes to
 * whichever handler was stored last.
 */
package com.cybetra.homesdk.networkManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token checks, handler messaging, intent building and the ACTION prefix are used here without
 * being declared, so they come from AccountManager or above. Most public entry points take a
 * Handler and answer asynchronously through sendMessage, using one of the result codes below or 35
 * for generic replies.
 */
public class Network extends AccountManager {

    private static final String TAG = "NetworkConfiguration";
    /**
     * Eagerly created shared instance. Because networkHandler is an instance field, every caller
     * that goes through this object shares one reply target.
     */
    public static Network instance = new Network();
    /**
     * Compile-time true, so the service-starting branches in setNetworkConfig, startService,
     * startServiceDHCP and startServiceCertificate always run.
     */
    private static final boolean ELO_SECURE_MODE = true;
    /**
     * Result codes passed to sendMessage so a caller's Handler can tell which request a reply
     * belongs to. NetworkListener, installCertificate and removeCertificate also use the literal
     * 35 for replies that match none of these.
     */
    public static final int SET_NETWORK_RESPONSE_CODE = 601;
    public static final int GET_NETWORK_RESPONSE_CODE = 602;
    public static final int GET_WIFI_MAC_ADDRESS_CODE = 603;
    public static final int GET_ETH_MAC_ADDRESS_CODE = 604;
    public static final int SET_EST_CERTIFICATE_CODE = 605;
    public static final int REMOVE_EST_CERTIFICATE_CODE = 606;
    public static final int INSTALL_CERTIFICATE_CODE = 607;
    /**
     * Despite its name this is a result code like the others; dhcpRecordsReceiver uses it to
     * deliver the DHCP record text.
     */
    public static final int DHCP_SERVER_NAME = 608;
    public static final int SET_ETH_STATE_RESULT_CODE = 609;
    /**
     * Request intents are pinned to this package and service class with setClassName, or to the
     * package alone with setPackage in setNetworkConfig.
     */
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";
    /**
     * Request and response action names are built by appending a suffix to the inherited ACTION
     * prefix; each RESPONSE_ constant is the action that a receiver below filters on for the
     * matching request.
     */
    private static final String ACTION_SET_EST_REQUEST = ACTION + "EXECUTE_EST";
    private static final String ACTION_REMOVE_CERTIFICATE = ACTION + "REMOVE_CERTIFICATE";
    private static final String RESPONSE_REMOVE_CERTIFICATE = ACTION + "RESPONSE_REMOVE_CERTIFICATE";
    private static final String ACTION_INSTALL_WIFI_CERTIFICATE = ACTION + "INSTALL_WIFI_CERTIFICATE";
    private static final String RESPONSE_SET_ETH_STATE = ACTION + "RESPONSE_SET_ETH_STATE";

    /**
     * Request and response pair for reading the DHCP record: getDHCPServerHostName sends the
     * first, and startServiceDHCP registers dhcpRecordsReceiver for the second.
     */
    private static final String ACTION_GET_DHCP230_RECORD = ACTION + "GET_DHCP230_RECORD";
    private static final String RESPONSE_GET_DHCP230_RECORD = ACTION + "RESPONSE_GET_DHCP230_RECORD";

    /**
     * Folder that EloNetworkFileSetup writes the network config file into. It is computed once per
     * instance from the external storage root, and configEloNetwork creates it again if it has
     * gone missing.
     */
    private final String ELO_WIFI_CONFIG_FOLDER = Environment.getExternalStorageDirectory() + "/elo/wifi";

    /**
     * Instance-level action names. ACTION_CONFIG_ELO_NETWORK_CFG starts the service that applies
     * the written file, while the reset, clear-SSID and IP-assignment actions go out as plain
     * broadcasts.
     */
    private final String ACTION_CONFIG_ELO_NETWORK_CFG = ACTION + "ELO_NETWORK_CFG";
    private final String ACTION_RESET_NETWORK_CFG = ACTION + "RESET_NETWORK_CFG";
    private final String ACTION_WIFI_CLEAR_SSID = ACTION + "WIFI_CLEAR_SSID";
    private final String ACTION_ETH_IP_ASSIGNMENT_STATE = ACTION + "ETH_IP_ASSIGNMENT_STATE";
    private final String RESPONSE_INSTALL_WIFI_CERTIFICATE = ACTION + "RESPONSE_INSTALL_WIFI_CERTIFICATE";

    /**
     * Action used by setEthState both to build the intent and to set it again explicitly before
     * startService.
     */
    private final String ACTION_SET_ETHERNET = ACTION + "SET_ETHERNET";

    /**
     * Keys shared by getNetworkObject, which fills the JSON, and EloNetworkFileSetup, which reads
     * it back and writes each value out. The file uses the same names, except that KEY_PRIORITY is
     * written as priority and KEY_NAME as ssid_name. A few keys are reused in the snapshots built
     * by getWiFiData and getEthernetInfo.
     */
    private final String KEY_ACTIVE = "active";
    private final String KEY_NETWORK_TYPE = "network_type";
    private final String KEY_STATIC_IP = "static_ip";
    private final String KEY_NETWORK_PREFIX = "network_prefix";
    private final String KEY_GATEWAY = "gateway";
    private final String KEY_DNS1 = "dns1";
    private final String KEY_DNS2 = "dns2";
    private final String KEY_NAME = "name";
    private final String KEY_PASSWORD = "ssid_password";
    private final String KEY_SECURITY_TYPE = "ssid_security_type";
    private final String KEY_PROXY_HOST = "ssid_proxy_host";
    private final String KEY_PROXY_PORT = "ssid_proxy_port";
    private final String KEY_AVOID_POOR_CONNECTION = "avoid_poor_wifi_connection";
    private final String KEY_PROXY_EXCLUSION_LIST = "proxy_exclusion_list";
    private final String KEY_DISABLE_OPEN_CONNECTION = "disable_open_network_notification";
    private final String KEY_PRIORITY = "ssid_priority";
    private final String KEY_DEFAULT_EXCLUDE = "default_exclude";
    private final String KEY_CERT_ALIAS = "cert_alias";

    /**
     * Reply target read by every receiver in this class. It is assigned by setEthState,
     * setEstConfiguration, removeCertificate, the startService helpers and
     * installLocalCertificate, so a reply is delivered to whichever handler was assigned last.
     */
    private Handler networkHandler;

    /**
     * Receives the set-Ethernet-state reply, plus whatever actions getIntentFilter adds for an
     * empty argument, and turns its extras into a text message. Nothing happens unless
     * isValidTokenAction accepts the action, and an intent without extras is ignored.
     */
    private final BroadcastReceiver NetworkListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "NetworkListener - onReceive " + action);
            if (isValidTokenAction(action, networkHandler)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Generic code 35 is kept for any accepted action other than
                    // RESPONSE_SET_ETH_STATE. That action, compared ignoring case, is reported as
                    // SET_ETH_STATE_RESULT_CODE (609).
                    int RESULT_CODE = 35;
                    String msg = "";

                    if (RESPONSE_SET_ETH_STATE.equalsIgnoreCase(action)) {
                        RESULT_CODE = SET_ETH_STATE_RESULT_CODE;
                    }
                    Log.d(TAG, "RESULT_CODE : " + RESULT_CODE);

                    // RESPONSE_CODE is an int status: 1 gives the success text, 0 already set, -1
                    // and -2 failures, and anything else unknown. Bundle.getInt returns its
                    // default 0 when the key holds another type, which reads as already set.
                    if (extras.containsKey("RESPONSE_CODE")) {

                        int responseCode = extras.getInt("RESPONSE_CODE", 0);
                        Log.d(TAG, "RESPONSE_CODE: " + responseCode);
                        switch (responseCode) {
                            case 0:
                                msg = "Property already set";
                                break;
                            case 1:
                                msg = "Success, Reboot device to reflect changes.";
                                break;
                            case -1:
                                msg = "Failure, Available in AndroidHomeMode only";
                                break;
                            case -2:
                                msg = "Failure invalid value";
                                break;
                            default:
                                msg = "Unknown Error";
                                break;
                        }
                    }

                    // When RESPONSE_VALUE is present it replaces any text derived from
                    // RESPONSE_CODE. Bundle.getString returns the default for a non-string
                    // mapping, so an int value leaves msg empty and falls into the integer branch
                    // below; a non-empty string is passed on as is.
                    if (extras.containsKey("RESPONSE_VALUE")) {
                        try {
                            msg = extras.getString("RESPONSE_VALUE", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A non-string value is reported as an integer result
                        if (msg.isEmpty()) {
                            try {
                                // Same mapping as RESPONSE_CODE, except that 1 gives a plain
                                // Success. For example, an int RESPONSE_VALUE of -2 gives Failure
                                // invalid value even if RESPONSE_CODE was 1.
                                int responseCode = extras.getInt("RESPONSE_VALUE", 0);
                                Log.d(TAG, "RESPONSE_VALUE: " + responseCode);
                                switch (responseCode) {
                                    case 0:
                                        msg = "Property already set";
                                        break;
                                    case 1:
                                        msg = "Success";
                                        break;
                                    case -1:
                                        msg = "Failure, Available in AndroidHomeMode only";
                                        break;
                                    case -2:
                                        msg = "Failure invalid value";
                                        break;
                                    default:
                                        msg = "Unknown Error";
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // The message is sent even when it is empty, for example when neither key is
                    // present. If sending throws, a second send carrying the exception text is
                    // tried.
                    try {
                        if (networkHandler != null)
                            sendMessage(networkHandler, RESULT_CODE, msg);
                    } catch (Exception e) {
                        Log.e(TAG, "NetworkListener - Exception:" + e);
                        if (networkHandler != null)
                            sendMessage(networkHandler, RESULT_CODE, "NetworkListener - Exception:\n" + e.getMessage());
                    }
                }
            }
        }
    };

    /**
     * Final result receiver of the ordered broadcast sent by setEstConfiguration. It reads the
     * result extras rather than the intent extras, so it sees what earlier receivers in the
     * ordered chain set. A result of true or false, in any case, is mapped to a message sent with
     * code 605.
     */
    private final BroadcastReceiver estReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("ESTConfig response received...");
            String msg = "";
            // Passing false means no empty bundle is created, so when no receiver set result
            // extras the reply is dropped and the handler gets nothing.
            Bundle bundle = getResultExtras(false);
            if (bundle != null) {
                PrintLog.d("Inside Bundle...");
                String result = bundle.getString("result");
                String resultMessage = bundle.getString("msg");
                PrintLog.d("result >> " + result + " msg >> " + resultMessage);
                // Any result other than true or false, including a missing one, is reported as an
                // invalid result code.
                if ("false".equalsIgnoreCase(result)) {
                    msg = "Error while doing EST configuration.";
                } else if ("true".equalsIgnoreCase(result)) {
                    msg = "EST configuration done.";
                } else {
                    msg = "Invalid result code.";
                }

                if (networkHandler != null)
                    sendMessage(networkHandler, SET_EST_CERTIFICATE_CODE, msg);
            }
        }
    };

    /**
     * Registered by startServiceDHCP for RESPONSE_GET_DHCP230_RECORD. The RESPONSE_VALUE string is
     * forwarded unchanged with code 608. If the key is missing an empty message is still sent, and
     * an intent with no extras sends nothing.
     */
    private final BroadcastReceiver dhcpRecordsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("dhcpRecordsReceiver response received...");
            String msg = "";
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (bundle.containsKey("RESPONSE_VALUE")) {
                    msg = bundle.getString("RESPONSE_VALUE");
                    PrintLog.d("RESPONSE_VALUE: " + msg);
                }

                if (networkHandler != null)
                    sendMessage(networkHandler, DHCP_SERVER_NAME, msg);
            }
        }
    };


    /**
     * Registered by startService for RESPONSE_REMOVE_CERTIFICATE. RESPONSE_CODE is checked first
     * and RESPONSE_VALUE only when it is absent; both are read as ints, where 1 means removed and
     * 0 means failed. With neither key, an empty message goes out with code 606.
     */
    private final BroadcastReceiver estRemoveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("estRemoveReceiver response received...");
            String msg = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("RESPONSE_CODE")) {
                    int responseCode = bundle.getInt("RESPONSE_CODE", 0);
                    PrintLog.d("RESPONSE_CODE: " + responseCode);
                    if (responseCode == 0) {
                        msg = "Certificate Remove Failure";
                    } else if (responseCode == 1) {
                        msg = "Certificate Removed Successfully";
                    } else {
                        msg = "Unknown Response Code";
                    }
                } else if (bundle.containsKey("RESPONSE_VALUE")) {
                    int responseCode = bundle.getInt("RESPONSE_VALUE", 0);
                    PrintLog.d("RESPONSE_CODE: " + responseCode);
                    if (responseCode == 0) {
                        msg = "Certificate Remove Failure";
                    } else if (responseCode == 1) {
                        msg = "Certificate Removed Successfully";
                    } else {
                        msg = "Unknown Response Code";
                    }
                }

                if (networkHandler != null)
                    sendMessage(networkHandler, REMOVE_EST_CERTIFICATE_CODE, msg);
            }
        }
    };

    /**
     * Handles certificate install progress and results, and only acts when isValidTokenAction
     * accepts the action. It is both the final receiver of installLocalCertificate's ordered
     * broadcast and registered for RESPONSE_INSTALL_WIFI_CERTIFICATE and the silent-install status
     * action.
     */
    private final BroadcastReceiver certificateListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("certificateListener response received...");
            String msg = "";
            String action = intent.getAction();
            if (isValidTokenAction(action, networkHandler)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String result = bundle.getString("result");
                    String resultMessage = bundle.getString("msg");
                    PrintLog.d("result >> " + result + " msg >> " + resultMessage);

                    // A responseCode extra takes precedence over the result string. Codes 0 and
                    // 1000 are progress and leave the receiver registered for later updates. Every
                    // other code, including unknown ones, is final and unregisters it; the call is
                    // wrapped in try because unregisterReceiver throws for a receiver that is not
                    // registered.
                    if (bundle.containsKey("responseCode")) {
                        int responseCode = bundle.getInt("responseCode", 0);
                        PrintLog.d("RESPONSE_CODE: " + responseCode);
                        switch (responseCode) {
                            // Code 0 sets no text, so an empty message is still sent below.
                            case 0:
                                break;
                            case -1000:
                                msg = "Certificate installation Failed.";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case -1001:
                                msg = "Certificate installation failed due to Invalid Certificate Data";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case -1002:
                                msg = "Certificate installation failed due to Invalid Certificate File";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case -1003:
                                msg = "Certificate installation failed due to Certificate File Not Exist.";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case -1004:
                                msg = "Certificate installation failed due to Wrong User Certificate File Password.";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case -1005:
                                msg = "Certificate installation failed due to Certificate Type is Invalid.";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Only this failure appends the sender's msg extra, after a line
                            // break.
                            case -1006:
                                msg = "Certificate installation Failed.\n" + resultMessage;
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // 1001 is the one success code in this switch.
                            case 1001:
                                msg = "Certificate installed successfully.";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Install started: the receiver stays registered to get the final
                            // code.
                            case 1000:
                                msg = "Certificate installation start";
                                break;
                            default:
                                msg = "Unknown Error";
                                try {
                                    context.unregisterReceiver(certificateListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } else if (result != null) {
                        // Without responseCode, the result string decides: 1 is success and 0 is
                        // failure, each followed by the message extra, and both end the listening.
                        // Any other value leaves msg empty and keeps the receiver registered.
                        if (result.equals("1")) {
                            msg = "CERT_INSTALL_SUCCESS " + intent.getStringExtra("message");
                            try {
                                context.unregisterReceiver(certificateListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (result.equals("0")) {
                            msg = "CERT_INSTALL_FAILURE " + intent.getStringExtra("message");
                            try {
                                context.unregisterReceiver(certificateListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Every accepted intent with extras produces one message with code 607, empty
                    // text included.
                    if (networkHandler != null)
                        sendMessage(networkHandler, INSTALL_CERTIFICATE_CODE, msg);
                }
            }
        }
    };

    private static boolean validIP(String ip) {
        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ip.matches(PATTERN);
    }

    /**
     * Maps prefix lengths 1 to 31 to dotted netmasks, for example 20 to 255.255.240.0. Lengths 0
     * and 32 have no entry, so a lookup for them returns null. getEthernetInfo takes its
     * networkPrefix value from this table.
     */
    private static final Map<Integer, String> PrefixLengthToNetmask = new HashMap<>();

    static {
        PrefixLengthToNetmask.put(1, "128.0.0.0");
        PrefixLengthToNetmask.put(2, "192.0.0.0");
        PrefixLengthToNetmask.put(3, "224.0.0.0");
        PrefixLengthToNetmask.put(4, "240.0.0.0");
        PrefixLengthToNetmask.put(5, "248.0.0.0");
        PrefixLengthToNetmask.put(6, "252.0.0.0");
        PrefixLengthToNetmask.put(7, "254.0.0.0");
        PrefixLengthToNetmask.put(8, "255.0.0.0");
        PrefixLengthToNetmask.put(9, "255.128.0.0");
        PrefixLengthToNetmask.put(10, "255.192.0.0");
        PrefixLengthToNetmask.put(11, "255.224.0.0");
        PrefixLengthToNetmask.put(12, "255.240.0.0");
        PrefixLengthToNetmask.put(13, "255.248.0.0");
        PrefixLengthToNetmask.put(14, "255.252.0.0");
        PrefixLengthToNetmask.put(15, "255.254.0.0");
        PrefixLengthToNetmask.put(16, "255.255.0.0");
        PrefixLengthToNetmask.put(17, "255.255.128.0");
        PrefixLengthToNetmask.put(18, "255.255.192.0");
        PrefixLengthToNetmask.put(19, "255.255.224.0");
        PrefixLengthToNetmask.put(20, "255.255.240.0");
        PrefixLengthToNetmask.put(21, "255.255.248.0");
        PrefixLengthToNetmask.put(22, "255.255.252.0");
        PrefixLengthToNetmask.put(23, "255.255.254.0");
        PrefixLengthToNetmask.put(24, "255.255.255.0");
        PrefixLengthToNetmask.put(25, "255.255.255.128");
        PrefixLengthToNetmask.put(26, "255.255.255.192");
        PrefixLengthToNetmask.put(27, "255.255.255.224");
        PrefixLengthToNetmask.put(28, "255.255.255.240");
        PrefixLengthToNetmask.put(29, "255.255.255.248");
        PrefixLengthToNetmask.put(30, "255.255.255.252");
        PrefixLengthToNetmask.put(31, "255.255.255.254");
    }

    private static final Map<String, String> NetmaskToPrefixLength = new HashMap<>();

    static {
        NetmaskToPrefixLength.put("128.0.0.0", "1");
        NetmaskToPrefixLength.put("192.0.0.0", "2");
        NetmaskToPrefixLength.put("224.0.0.0", "3");
        NetmaskToPrefixLength.put("240.0.0.0", "4");
        NetmaskToPrefixLength.put("248.0.0.0", "5");
        NetmaskToPrefixLength.put("252.0.0.0", "6");
        NetmaskToPrefixLength.put("254.0.0.0", "7");
        NetmaskToPrefixLength.put("255.0.0.0", "8");
        NetmaskToPrefixLength.put("255.128.0.0", "9");
        NetmaskToPrefixLength.put("255.192.0.0", "10");
        NetmaskToPrefixLength.put("255.224.0.0", "11");
        NetmaskToPrefixLength.put("255.240.0.0", "12");
        NetmaskToPrefixLength.put("255.248.0.0", "13");
        NetmaskToPrefixLength.put("255.252.0.0", "14");
        NetmaskToPrefixLength.put("255.254.0.0", "15");
        NetmaskToPrefixLength.put("255.255.0.0", "16");
        NetmaskToPrefixLength.put("255.255.128.0", "17");
        NetmaskToPrefixLength.put("255.255.192.0", "18");
        NetmaskToPrefixLength.put("255.255.224.0", "19");
        NetmaskToPrefixLength.put("255.255.240.0", "20");
        NetmaskToPrefixLength.put("255.255.248.0", "21");
        NetmaskToPrefixLength.put("255.255.252.0", "22");
        NetmaskToPrefixLength.put("255.255.254.0", "23");
        NetmaskToPrefixLength.put("255.255.255.0", "24");
        NetmaskToPrefixLength.put("255.255.255.128", "25");
        NetmaskToPrefixLength.put("255.255.255.192", "26");
        NetmaskToPrefixLength.put("255.255.255.224", "27");
        NetmaskToPrefixLength.put("255.255.255.240", "28");
        NetmaskToPrefixLength.put("255.255.255.248", "29");
        NetmaskToPrefixLength.put("255.255.255.252", "30");
        NetmaskToPrefixLength.put("255.255.255.254", "31");

    }

    /**
     * Same as the five-argument form with disableEthernet false. The configuration work is handed
     * to verifyToken as its callback, so whether and when it runs is decided there.
     */
    public void setNetwork(Context context, String token, NetworkConfig networkConfig, Handler callBackHandler) {
        verifyToken(context, token, callBackHandler, (result) -> setNetworkConfiguration(context, networkConfig, callBackHandler, false));
    }

    /**
     * disableEthernet is carried unchanged through setNetworkConfiguration and the file task to
     * the disableEthernet extra of the service intent built in setNetworkConfig.
     */
    public void setNetwork(Context context, String token, NetworkConfig networkConfig, Handler callBackHandler,Boolean disableEthernet) {
        verifyToken(context, token, callBackHandler, (result) -> setNetworkConfiguration(context, networkConfig, callBackHandler, disableEthernet));
    }

    /**
     * Sends the snapshot string from getNetworkInfo with code 602. That string may be JSON, a
     * status phrase or an error text.
     */
    public void getNetwork(Context context, String token, Handler callBackHandler) {
        verifyToken(context, token, callBackHandler, (result) -> {
            String networkInfo = getNetworkInfo(context);
            sendMessage(callBackHandler, GET_NETWORK_RESPONSE_CODE, networkInfo);
        });
    }

    /**
     * Starts the service with the requested Ethernet state in the ETHSTATE extra. The handler
     * assignment and receiver registration sit outside the verifyToken callback, so
     * NetworkListener is registered on every call whatever verifyToken decides;
     * unregisterNetworkAPIListener removes it.
     */
    public void setEthState(Context context, String token, boolean ethState, Handler callBackHandler) {
        verifyToken(context, token, callBackHandler, (result) -> {
            Log.d(TAG, "ethernet state" + ethState);
            Intent Ethintent = getEloIntentWithFlag(context, token, ACTION_SET_ETHERNET);
            Ethintent.setAction(ACTION_SET_ETHERNET);
            Ethintent.putExtra("ETHSTATE", ethState);
            Ethintent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(Ethintent);
        });
        this.networkHandler = callBackHandler;
        // getIntentFilter comes from the parent class; RESPONSE_SET_ETH_STATE is added on top so
        // NetworkListener receives the state reply.
        IntentFilter networkFilter = getIntentFilter("");
        networkFilter.addAction(RESPONSE_SET_ETH_STATE);
        context.registerReceiver(NetworkListener, networkFilter);
    }

    /**
     * The unregister helpers let callers remove a receiver when done. Context.unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered; that is caught and
     * only printed, so calling a helper more than once does nothing further.
     */
    public void unregisterNetworkAPIListener(Context context) {
        try {
            context.unregisterReceiver(NetworkListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with removeCertificate, which registers estRemoveReceiver through startService.
     */
    public void unregisterRemoveCertificateAPIListener(Context context) {
        try {
            context.unregisterReceiver(estRemoveReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with getDHCPServerHostName, which registers dhcpRecordsReceiver through
     * startServiceDHCP.
     */
    public void unregisterDHCPRecordsAPIListener(Context context) {
        try {
            context.unregisterReceiver(dhcpRecordsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with installLocalCertificate; certificateListener also unregisters itself on final
     * results.
     */
    public void unregisterCertificatesListener(Context context) {
        try {
            context.unregisterReceiver(certificateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with the wlan0 hardware address. getMacAddress returns an empty string when no
     * interface has that name, and a fixed text when the interface has no hardware address.
     */
    public void getWiFiMac(Context context, String token, Handler callBackHandler) {
        verifyToken(context, token, callBackHandler, (result) -> sendMessage(callBackHandler, GET_WIFI_MAC_ADDRESS_CODE, getMacAddress("wlan0")));
    }

    /**
     * Same as getWiFiMac for eth0, replying with code 604.
     */
    public void getEthernetMac(Context context, String token, Handler callBackHandler) {
        verifyToken(context, token, callBackHandler, (result) -> sendMessage(callBackHandler, GET_ETH_MAC_ADDRESS_CODE, getMacAddress("eth0")));
    }

    /**
     * Sends the DHCP record request to the service and registers dhcpRecordsReceiver, which
     * replies with code 608 when the service answers.
     */
    public void getDHCPServerHostName(Context context, String token, Handler callBackHandler) {
        verifyToken(context, token, callBackHandler, (result) -> {
            Intent dhcpIntent = getEloIntentWithFlag(context, token, ACTION_GET_DHCP230_RECORD);
            dhcpIntent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            Log.d(TAG, "Get DHCP Server Name Android Q");
            startServiceDHCP(context, dhcpIntent, callBackHandler);
        });
    }

    /**
     * First stage of setNetwork: convert and check the config, then write and apply it. A null
     * config is only logged, and the caller gets no reply. When getNetworkObject rejects a field
     * it has already sent the reason with code 601.
     */
    private void setNetworkConfiguration(Context context, NetworkConfig networkConfig, Handler callBackHandler,Boolean disableEthernet) {
        if (networkConfig != null) {
            JSONObject networkConfigObject = getNetworkObject(networkConfig, callBackHandler);
            if (networkConfigObject != null)
                processEloNetworkConfigSetup(context, networkConfigObject, callBackHandler,disableEthernet);
        } else PrintLog.d("setNetworkConfig: NULL");
    }

    public String setNetmask(NetworkConfig networkConfig, String subnet) {

        if (subnet == null || subnet.equals("")) return "";

        try {
            String[] netmaskval = subnet.split("[.]");
            int firstoctet = Integer.parseInt(netmaskval[0]);

            // A value in 0-32 is already a prefix length, otherwise convert the dotted netmask
            if (firstoctet >= 0 && firstoctet <= 32) {
                networkConfig.setNetworkPrefix(subnet);
                return subnet;
            } else {
                Log.d(TAG, "conversion");
                if (NetmaskToPrefixLength.containsKey(subnet)) {
                    networkConfig.setNetworkPrefix(NetmaskToPrefixLength.get(subnet));
                    return NetmaskToPrefixLength.get(subnet);
                } else return "";
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the single JSON entry the file writer expects, with active fixed to yes and priority
     * to 1. Static IP, gateway, both DNS servers and the proxy host may be empty; otherwise each
     * must pass validIP. The first that fails is reported with code 601 and ends the build with
     * null. The string getters must not return null, because isEmpty is called on them.
     */
    private JSONObject getNetworkObject(NetworkConfig networkConfig, Handler callBackHandler) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_ACTIVE, "yes");
            jsonObject.put(KEY_PRIORITY, "1");
            if (networkConfig.getNetworkType() != null)
                jsonObject.put(KEY_NETWORK_TYPE, networkConfig.getNetworkType().getValue());

            // A missing security type becomes an empty string, which the file writer treats like
            // an open network when checking the password.
            jsonObject.put(KEY_SECURITY_TYPE, networkConfig.getSecurityType() != null ? networkConfig.getSecurityType().getValue() : "");

            String staticIp = networkConfig.getStaticIp();
            if (staticIp.isEmpty())
                jsonObject.put(KEY_STATIC_IP, "");
            else {
                if (validIP(staticIp))
                    jsonObject.put(KEY_STATIC_IP, networkConfig.getStaticIp());
                else {
                    sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Invalid value for static ip");
                    return null;
                }
            }

            // The prefix may arrive as a length or as a dotted netmask. setNetmask turns it into a
            // length, or into an empty string when it cannot. With a static IP set, that empty
            // value later makes the file writer reject the config.
            if (!networkConfig.getNetworkPrefix().isEmpty()) {
                Log.d(TAG, "not null");
                networkConfig.setNetworkPrefix(setNetmask(networkConfig, networkConfig.getNetworkPrefix()));
            }
            Log.d(TAG, "NETWORK PREFIX" + networkConfig.getNetworkPrefix());


            jsonObject.put(KEY_NETWORK_PREFIX, networkConfig.getNetworkPrefix());

            String gateWay = networkConfig.getGateway();
            if (gateWay.isEmpty())
                jsonObject.put(KEY_GATEWAY, "");
            else {
                if (validIP(gateWay))
                    jsonObject.put(KEY_GATEWAY, networkConfig.getGateway());
                else {
                    sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Invalid value for gateway");
                    return null;
                }
            }

            String dns1 = networkConfig.getDns1();
            if (dns1.isEmpty())
                jsonObject.put(KEY_DNS1, "");
            else {
                if (validIP(dns1))
                    jsonObject.put(KEY_DNS1, networkConfig.getDns1());
                else {
                    sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Invalid value for DNS1");
                    return null;
                }
            }

            String dns2 = networkConfig.getDns2();
            if (dns2.isEmpty())
                jsonObject.put(KEY_DNS2, "");
            else {
                if (validIP(dns2)) jsonObject.put(KEY_DNS2, networkConfig.getDns2());
                else {
                    sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Invalid value for DNS2");
                    return null;
                }
            }

            jsonObject.put(KEY_NAME, networkConfig.getName());
            jsonObject.put(KEY_PASSWORD, networkConfig.getPassword());
            String proxyHost = networkConfig.getProxyHost();
            if (proxyHost.isEmpty())
                jsonObject.put(KEY_PROXY_HOST, "");
            else {
                if (validIP(proxyHost))
                    jsonObject.put(KEY_PROXY_HOST, networkConfig.getProxyHost());
                else {
                    sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Invalid value for Proxy Host");
                    return null;
                }
            }
            jsonObject.put(KEY_CERT_ALIAS, networkConfig.getCertAlias());

            // getProxyPort returns an object where -1 means no port. It is unboxed for the
            // comparison and written as text, so 8080 becomes the string 8080.
            jsonObject.put(KEY_PROXY_PORT,
                    networkConfig.getProxyPort() == -1 ? "" : networkConfig.getProxyPort().toString());
            // Booleans are written as yes or no, the values the file writer accepts for these
            // keys.
            jsonObject.put(KEY_AVOID_POOR_CONNECTION, networkConfig.getAvoidPoorWifi() ? "yes" : "no");
            jsonObject.put(KEY_DEFAULT_EXCLUDE, networkConfig.getDefaultExclude() ? "yes" : "no");
            // Exclusion entries are joined with a comma and a space, so a list of a.com and b.com
            // becomes a.com, b.com. An absent or empty list gives an empty string.
            if (networkConfig.getProxyExclusion() != null && networkConfig.getProxyExclusion().size() > 0) {
                String exclusionListString = TextUtils.join(", ", networkConfig.getProxyExclusion());
                jsonObject.put(KEY_PROXY_EXCLUSION_LIST, exclusionListString == null ? "" : exclusionListString);
            } else jsonObject.put(KEY_PROXY_EXCLUSION_LIST, "");
            // Always empty, which the file writer accepts for this key.
            jsonObject.put(KEY_DISABLE_OPEN_CONNECTION, "");
            jsonObject.put(KEY_NETWORK_PREFIX, networkConfig.getNetworkPrefix());

            return jsonObject;
        } catch (JSONException e) {
            PrintLog.d("getNetworkObject: " + e.getMessage());
        }
        return null;
    }

    /**
     * Wraps the entry in a one-element array because EloNetworkFileSetup loops over entries. The
     * task runs on the thread pool so validation and file I/O stay off the calling thread, and its
     * onPostExecute reports back on the main thread.
     */
    private void processEloNetworkConfigSetup(Context context, JSONObject networkConfJsonObject, Handler callBackHandler,Boolean disableEthernet) {
        if (networkConfJsonObject != null) {
            PrintLog.d("processEloNetworkConfigSetup");
            JSONArray networkConfObjArray = new JSONArray();
            networkConfObjArray.put(networkConfJsonObject);
            new EloNetworkFileSetup(networkConfObjArray, context, callBackHandler,disableEthernet)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            PrintLog.d("processEloNetworkConfigSetup error");
            sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Failure: network config is null");
        }
    }


    private boolean notValidIPAddress(String ipAddress) {

        if (TextUtils.isEmpty(ipAddress))
            return true;

        try {
            boolean isValidStaticIp = false;
            int count = 0;
            for (int i = 0; i < ipAddress.length(); i++) {
                if (ipAddress.charAt(i) == '.') {
                    count++;
                }
            }
            if (count != 3)
                return true;

            String[] ipArray = ipAddress.split("\\.");

            if (ipArray.length != 4)
                return true;

            for (String s : ipArray) {
                if (Integer.parseInt(s) < 0 || Integer.parseInt(s) > 255) {
                    isValidStaticIp = false;
                    break;
                } else
                    isValidStaticIp = true;
            }
            return !isValidStaticIp;
        } catch (PatternSyntaxException | NumberFormatException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Returns true for an empty string, so callers only pass non-empty input; otherwise the port
     * must parse to 1..65535. For example, 0 and 65536 give false, and abc fails parsing and gives
     * false.
     */
    private boolean isValidPort(String port) {
        if (TextUtils.isEmpty(port))
            return true;
        boolean isValidPort;
        try {
            if (Integer.parseInt(port) > 0 && Integer.parseInt(port) <= 65535) {
                isValidPort = true;
            } else
                isValidPort = false;
        } catch (NumberFormatException nfe) {
            return false;
        }
        return isValidPort;
    }

    /**
     * Background task that re-checks each JSON entry field by field and writes it to the config
     * file as key=value lines in a fixed order. doInBackground reports failure only through
     * errorMessage. onPostExecute reads it to decide between sending the error and starting the
     * apply step.
     */
    private class EloNetworkFileSetup extends AsyncTask<String, String, String> {

        /**
         * Held weakly so a pending task does not keep the caller's Context alive; onPostExecute
         * handles the reference being cleared.
         */
        private final WeakReference<Context> contextReference;
        private String errorMessage = "";
        final JSONArray mNetworkConfObjArray;
        private final Boolean mDisableEthernet;
        private final Handler mHandler;

        EloNetworkFileSetup(JSONArray networkConfObjArray, Context context, Handler callBackHandler,Boolean disableEthernet) {
            this.mNetworkConfObjArray = networkConfObjArray;
            this.contextReference = new WeakReference<>(context);
            this.mHandler = callBackHandler;
            this.mDisableEthernet = disableEthernet;

        }

        /**
         * Runs on a worker thread; all checks and file I/O of the set-network flow happen here.
         */
        @Override
        protected String doInBackground(String... strings) {
            PrintLog.i("EloNetworkFileSetup: background work in process");

            // Returns without setting errorMessage, so onPostExecute proceeds as it does after a
            // successful write.
            if (mNetworkConfObjArray == null) {
                PrintLog.e("EloNetworkFileSetup: mNetworkConfObjArray is null");
                return null;
            }

            // The folder must exist before the file can be created; failure here ends the task
            // with an error for the caller.
            if (!createEloNetworkDir()) {
                PrintLog.e("EloNetworkFileSetup: /elo/wifi creation failed");
                errorMessage = "Failure: network config folder creation failed";
                return null;
            }

            // The file name starts with a dot and sits in the config folder. setNetworkConfig
            // tells the service the file is on sdcard storage without passing this path.
            File networkCfgFile = new File(ELO_WIFI_CONFIG_FOLDER + "/.Elo_Networks.cfg");
            if (!networkCfgFile.exists()) {
                PrintLog.i("EloNetworkFileSetup: .Elo_Networks.cfg doesn't exist");

                try {
                    // createNewFile returns false when the file appeared in the meantime. That is
                    // only logged, because the open below still works.
                    boolean checkValue = networkCfgFile.createNewFile();
                    if (!checkValue) {
                        PrintLog.d("EloNetworkFileSetup: doInBackground: file is still exist.");
                    }
                    PrintLog.i("EloNetworkFileSetup: creating new file");
                } catch (IOException e) {
                    PrintLog.e("EloNetworkFileSetup: file creation error");
                    e.printStackTrace();
                    errorMessage = "Failure: network config file creation failed";
                    return null;
                }
            }

            FileOutputStream fileOutputStream;
            try {
                // Opening without append truncates the file, so each run replaces all previous
                // entries.
                fileOutputStream = new FileOutputStream(networkCfgFile);
            } catch (FileNotFoundException e) {
                PrintLog.e("EloNetworkFileSetup: .Elo_Networks.cfg creation error");
                e.printStackTrace();
                errorMessage = "Failure: network config file creation failed";
                return null;
            }

            // The writer uses the platform default charset.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            try {
                JSONObject jsonObject;

                // Each entry is written as eighteen key=value lines in a fixed order, and each
                // value is validated just before it is written. Entries are separated by a blank
                // line: the line break after cert_alias of a non-last entry plus the one written
                // at the start of the next entry.
                for (int i = 0; i < mNetworkConfObjArray.length(); i++) {
                    try {
                        jsonObject = mNetworkConfObjArray.getJSONObject(i);
                        if (i != 0)
                            bw.newLine();
                        String active = "";
                        // When present, active must be yes or no in any case, and is written as
                        // true or false, so YES becomes active=true. When the key is missing, the
                        // line is written with an empty value.
                        if (jsonObject.has(KEY_ACTIVE)) {
                            active = jsonObject.optString(KEY_ACTIVE);
                            if (TextUtils.isEmpty(active) || !("no".equalsIgnoreCase(active) || "yes".equalsIgnoreCase(active))) {
                                errorMessage= "Invalid network configuration file, active must be one of the following: yes, no";
                                return null;
                            }
                            active = active.equalsIgnoreCase("yes") ? "true" : "false";
                        }
                        bw.write("active=" + active);
                        bw.newLine();

                        String ip = "";
                        // A non-empty static IP must pass notValidIPAddress. An empty one means no
                        // static address, and the prefix and gateway checks below depend on it.
                        if (jsonObject.has(KEY_STATIC_IP)) {
                            ip = jsonObject.optString(KEY_STATIC_IP);
                            if (!TextUtils.isEmpty(ip) && notValidIPAddress(ip)) {
                                errorMessage= "Invalid network configuration file, Please enter valid IP address for static_ip";
                                return null;
                            }
                        }
                        bw.write("static_ip=" + ip);
                        bw.newLine();

                        String prefix = "";
                        if (jsonObject.has(KEY_NETWORK_PREFIX)) {
                            prefix = jsonObject.optString(KEY_NETWORK_PREFIX);
                            if (TextUtils.isEmpty(ip) && !TextUtils.isEmpty(prefix)) {
                                errorMessage= "Invalid network configuration file, Please enter static IP if you are adding network prefix";
                                return null;
                            }
                            if (!TextUtils.isEmpty(ip) && TextUtils.isEmpty(prefix)) {
                                errorMessage= "Invalid network configuration file, Please enter valid network prefix(0-32) if you are giving static IP address";
                                return null;
                            }
                            try {
                                if (!TextUtils.isEmpty(prefix) && (Integer.parseInt(prefix) < 0 || Integer.parseInt(prefix) > 32)) {
                                    errorMessage= "Invalid network configuration file, network_prefix has to be in between 0-32";
                                    return null;
                                }
                            } catch (NumberFormatException e) {
                                errorMessage= "Invalid network configuration file, network_prefix has to be in between 0-32";
                                return null;
                            }
                        }
                        bw.write("network_prefix=" + prefix);
                        bw.newLine();

                        String gw = "";
                        // The gateway is paired with the static IP in the same way as the prefix,
                        // and a non-empty gateway must be a valid dotted IPv4 address.
                        if (jsonObject.has(KEY_GATEWAY)) {
                            gw = jsonObject.optString(KEY_GATEWAY);
                            if (TextUtils.isEmpty(ip) && !TextUtils.isEmpty(gw)) {
                                errorMessage= "Invalid network configuration file, Please enter static IP if you are adding gateway details";
                                return null;
                            }
                            if (!TextUtils.isEmpty(gw) && notValidIPAddress(gw)) {
                                errorMessage= "Invalid network configuration file, Please enter valid IP address for gateway";
                                return null;
                            }
                            if (!TextUtils.isEmpty(ip) && TextUtils.isEmpty(gw)) {
                                errorMessage= "Invalid network configuration file, Please enter valid gateway details if you are giving static IP address";
                                return null;
                            }
                        }
                        bw.write("gateway=" + gw);
                        bw.newLine();

                        String dns1 = "";
                        // DNS servers are optional and independent of the static IP, but must be
                        // valid IPv4 addresses when given.
                        if (jsonObject.has(KEY_DNS1)) {
                            dns1 = jsonObject.optString(KEY_DNS1);
                            if (!TextUtils.isEmpty(dns1) && notValidIPAddress(dns1)) {
                                errorMessage= "Invalid network configuration file, Please enter valid IP address for dns1";
                                return null;
                            }
                        }
                        bw.write("dns1=" + dns1);
                        bw.newLine();

                        String dns2 = "";
                        if (jsonObject.has(KEY_DNS2)) {
                            dns2 = jsonObject.optString(KEY_DNS2);
                            if (!TextUtils.isEmpty(dns2) && notValidIPAddress(dns2)) {
                                errorMessage= "Invalid network configuration file, Please enter valid IP address for dns2";
                                return null;
                            }
                        }
                        bw.write("dns2=" + dns2);
                        bw.newLine();

                        String ssid_name = "";
                        // An empty name is only allowed for a lan network, where it is replaced by
                        // eth0. For any other type, including a missing one, the entry is
                        // rejected. So lan with no name is written as ssid_name=eth0.
                        if (jsonObject.has(KEY_NAME)) {
                            ssid_name = jsonObject.optString(KEY_NAME);
                            if (TextUtils.isEmpty(ssid_name)) {
                                String networktyp = jsonObject.optString(KEY_NETWORK_TYPE);
                                String ethername = "eth0";
                                if ("lan".equalsIgnoreCase(networktyp)) {
                                    ssid_name = ethername;
                                } else {
                                    errorMessage= "SSID or name required for wifi type connection.";
                                    return null;
                                }
                            }
                        }
                        bw.write("ssid_name=" + ssid_name);
                        bw.newLine();

                        String ssid_password = "";
                        // The password is written without a check here; its length is tested later
                        // against the security type and network type.
                        if (jsonObject.has(KEY_PASSWORD)) {
                            ssid_password = jsonObject.optString(KEY_PASSWORD);
                        }
                        bw.write("ssid_password=" + ssid_password);
                        bw.newLine();

                        String security_type = "";
                        // Accepted types, compared in lower case, are wep, open, or anything
                        // starting with wpa or eap_tls. For example, WPA2_PSK passes because it
                        // lowercases to a wpa prefix. An empty type is allowed and is written as
                        // empty.
                        if (jsonObject.has(KEY_SECURITY_TYPE)) {
                            security_type = jsonObject.optString(KEY_SECURITY_TYPE);
                            if (!TextUtils.isEmpty(security_type) && !("wep".equalsIgnoreCase(security_type.toLowerCase(Locale.getDefault())) ||
                                    security_type.toLowerCase(Locale.getDefault()).startsWith("wpa") || security_type.toLowerCase(Locale.getDefault()).startsWith("eap_tls") || "open".equalsIgnoreCase(security_type.toLowerCase(Locale.getDefault())))) {
                                errorMessage= "Security type should be WEP/OPEN/WPA or leave it blank which will consider as OPEN.";
                                return null;
                            }
                        }
                        bw.write("ssid_security_type=" + security_type);
                        bw.newLine();

                        String proxy_host = "";
                        // Written as given; getNetworkObject has already applied validIP to a
                        // non-empty host.
                        if (jsonObject.has(KEY_PROXY_HOST)) {
                            proxy_host = jsonObject.optString(KEY_PROXY_HOST);
                        }
                        bw.write("ssid_proxy_host=" + proxy_host);
                        bw.newLine();

                        String proxy_port = "";
                        // A non-empty port must be an integer from 1 to 65535.
                        if (jsonObject.has(KEY_PROXY_PORT)) {
                            proxy_port = jsonObject.optString(KEY_PROXY_PORT);
                            if (!TextUtils.isEmpty(proxy_port) && !isValidPort(proxy_port)) {
                                errorMessage= "Invalid network configuration file, Please enter valid Port number(1-65535) for ssid_proxy_port";
                                return null;
                            }
                        }
                        bw.write("ssid_proxy_port=" + proxy_port);
                        bw.newLine();

                        String avoidPoorWifi = "";
                        // Must be yes, no or empty in any case and, unlike active, is written
                        // unchanged.
                        if (jsonObject.has(KEY_AVOID_POOR_CONNECTION)) {
                            avoidPoorWifi = jsonObject.optString(KEY_AVOID_POOR_CONNECTION);

                            if (!TextUtils.isEmpty(avoidPoorWifi) && !("no".equalsIgnoreCase(avoidPoorWifi) || "yes".equalsIgnoreCase(avoidPoorWifi))) {
                                errorMessage= "Invalid network configuration file, Possible value of avoid_poor_wifi_connection field are 'yes','no', or empty value";
                                return null;
                            }
                        }
                        bw.write("avoid_poor_wifi_connection=" + avoidPoorWifi);
                        bw.newLine();

                        String proxy_exclusion_list = "";
                        // Written unchanged; getNetworkObject builds it by joining entries with a
                        // comma and a space.
                        if (jsonObject.has(KEY_PROXY_EXCLUSION_LIST)) {
                            proxy_exclusion_list = jsonObject.optString(KEY_PROXY_EXCLUSION_LIST);
                        }
                        bw.write("proxy_exclusion_list=" + proxy_exclusion_list);
                        bw.newLine();

                        String disable_open_network_notification = "";
                        // Same yes, no or empty rule; getNetworkObject always sends this value
                        // empty.
                        if (jsonObject.has(KEY_DISABLE_OPEN_CONNECTION)) {
                            disable_open_network_notification = jsonObject.optString(KEY_DISABLE_OPEN_CONNECTION);
                            if (!TextUtils.isEmpty(disable_open_network_notification) && !("no".equalsIgnoreCase(disable_open_network_notification) || "yes".equalsIgnoreCase(disable_open_network_notification))) {
                                errorMessage= "Invalid network configuration file, Possible value of disable_open_network_notification field are 'yes','no', or empty value";
                                return null;
                            }
                        }
                        bw.write("disable_open_network_notification=" + disable_open_network_notification);
                        bw.newLine();

                        String ssid_priority = "";
                        // When present, the priority must be an integer from 1 to 6 and is written
                        // under the key priority; getNetworkObject always sets it to 1.
                        if (jsonObject.has(KEY_PRIORITY)) {
                            ssid_priority = jsonObject.optString(KEY_PRIORITY);
                            if (TextUtils.isEmpty(ssid_priority)) {
                                errorMessage= "Priority is required field.";
                                return null;
                            } else {
                                try {
                                    if (Integer.parseInt(ssid_priority) < 1 || Integer.parseInt(ssid_priority) > 6) {
                                        errorMessage= "Priority must be in between of 1 to 6";
                                        return null;
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    errorMessage= "Priority must be integer number which should be in between of 1 to 6";
                                    return null;
                                }
                            }
                        }

                        bw.write("priority=" + ssid_priority);
                        bw.newLine();

                        String network_type = "";
                        // network_type must be wifi or lan in any case. For wifi, the password
                        // rule depends on the security type read above. WEP needs at least 10
                        // characters and any wpa type at least 8, so a 7-character WPA2 password
                        // is rejected while 8 passes. Open or empty type requires an empty
                        // password, and eap_tls has no length rule. For lan the password must be
                        // empty.
                        if (jsonObject.has(KEY_NETWORK_TYPE)) {
                            network_type = jsonObject.optString(KEY_NETWORK_TYPE);
                            if (TextUtils.isEmpty(network_type)) {
                                errorMessage= "Network type required field with value 'lan' or 'wifi'";
                                return null;
                            }
                            if (!"wifi".equalsIgnoreCase(network_type) && !"lan".equalsIgnoreCase(network_type)) {
                                errorMessage= "Network type must be 'LAN' or 'WIFI'";
                                return null;
                            }
                            if ("wifi".equalsIgnoreCase(network_type)) {
                                if ("wep".equalsIgnoreCase(security_type)) {
                                    if (ssid_password.length() < 10) {
                                        errorMessage= "Invalid network configuration file, Network security type WEP requires password length more than 10";
                                        return null;
                                    }
                                } else if (security_type.toLowerCase(Locale.getDefault()).startsWith("wpa")) {
                                    if (ssid_password.length() < 8) {
                                        errorMessage= "Invalid network configuration file, Network security type WPA requires password length more than 8";
                                        return null;
                                    }
                                } else if ("open".equalsIgnoreCase(security_type.toLowerCase(Locale.getDefault())) || TextUtils.isEmpty(security_type)) {
                                    if (!(ssid_password.length()==0)) {
                                        errorMessage= "Invalid network configuration file, Password is not allowed for open connection";
                                        return null;
                                    }
                                }
                            } else if ("lan".equalsIgnoreCase(network_type)) {
                                if (!TextUtils.isEmpty(ssid_password)) {
                                    errorMessage= "For lan password should be empty";
                                    return null;
                                }
                            }
                        }
                        bw.write("network_type=" + network_type);
                        bw.newLine();

                        String default_exclude = "";
                        // Same yes, no or empty rule as the other flags, written unchanged.
                        if (jsonObject.has(KEY_DEFAULT_EXCLUDE)) {
                            default_exclude = jsonObject.optString(KEY_DEFAULT_EXCLUDE);
                            if (!TextUtils.isEmpty(default_exclude) && !("no".equalsIgnoreCase(default_exclude) || "yes".equalsIgnoreCase(default_exclude))) {
                                errorMessage= "Invalid network configuration file, Possible value of default_exclude field are 'yes','no', or empty value";
                                return null;
                            }
                        }
                        bw.write("default_exclude=" + default_exclude);
                        bw.newLine();

                        String certAlias = "";
                        // An alias is required only when the security type equals eap_tls,
                        // ignoring case; for other types it is written as given.
                        if (jsonObject.has(KEY_CERT_ALIAS)) {
                            certAlias = jsonObject.optString(KEY_CERT_ALIAS);
                            if (security_type.equalsIgnoreCase("eap_tls")) {
                                if (TextUtils.isEmpty(certAlias)) {
                                    PrintLog.e("Cert alias is necessary for EAP TLS security.");
                                    errorMessage= "Cert alias is necessary for EAP TLS security.";
                                    return null;
                                }
                            }
                        }
                        bw.write("cert_alias=" + certAlias);
                        // No line break follows the last entry, so the file ends on its cert_alias
                        // line.
                        if (i != (mNetworkConfObjArray.length() - 1)) {
                            bw.newLine();
                        }
                    } catch (JSONException je) {
                        // An entry that cannot be read as a JSON object is logged and skipped, and
                        // the loop continues with the next entry.
                        PrintLog.e("EloNetworkFileSetup: JSONException");
                        je.printStackTrace();
                    }
                }
                // Flushes and closes on success. The close in finally then has no effect; on the
                // IOException path it is the call that releases the stream.
                bw.flush();

                bw.close();
                PrintLog.e("EloNetworkFileSetup: file write successful");
            } catch (IOException ioe) {
                PrintLog.e("EloNetworkFileSetup: Write FileIO error");
                ioe.printStackTrace();
                errorMessage = "Failure: network config file write error";
            } finally {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The return value is not used; errorMessage carries the outcome to onPostExecute.
            return null;
        }


        /**
         * Runs on the main thread. An error is shown as a toast when the context is still
         * available and is always sent with code 601. Otherwise the apply step starts, and a
         * cleared context is reported as a failure instead.
         */
        @Override
        protected void onPostExecute(String Str) {
            Context context = contextReference.get();
            if (!TextUtils.isEmpty(errorMessage)) {
                PrintLog.d("onPostExecute: " + errorMessage);
                if (context != null)
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                sendMessage(mHandler, SET_NETWORK_RESPONSE_CODE, errorMessage);
                return;
            }

            if (context != null) {
                PrintLog.i("EloNetworkFileSetup: processing EloSecure");
                configEloNetwork(context, mHandler,mDisableEthernet);
            } else {
                PrintLog.e("EloNetworkFileSetup: onPostExecute context is null");
                sendMessage(mHandler, SET_NETWORK_RESPONSE_CODE, "Failure: context is null");
            }
        }
    }

    /**
     * Returns true when the folder exists or mkdirs created it, and false when creation failed.
     */
    private boolean createEloNetworkDir() {
        File eloFolder = new File(ELO_WIFI_CONFIG_FOLDER);
        if (!eloFolder.exists()) {
            return eloFolder.mkdirs();
        } else {
            return eloFolder.exists() || eloFolder.mkdirs();
        }
    }

    /**
     * Makes sure the folder exists, logging whether it was created, before asking the service to
     * apply the file. A failed mkdirs is only logged.
     */
    private void configEloNetwork(Context context,Handler callBackHandler,Boolean disableEthernet) {
        File eloFolder = new File(ELO_WIFI_CONFIG_FOLDER);
        if (!eloFolder.exists()) {
            boolean success = eloFolder.mkdirs();
            PrintLog.v("createEloFolder: Creating " + ELO_WIFI_CONFIG_FOLDER + " [" + success + "]");
        } else
            PrintLog.v(eloFolder.getPath() + " File Already Exist");
        setNetworkConfig(context,callBackHandler, disableEthernet);
    }

    /**
     * Starts a service in the ELO_API_PKG package that handles the apply action, passing the
     * storage type sdcard and whether to disable Ethernet. Success is reported with code 601 as
     * soon as startService returns; no reply from the service is awaited. A null context is only
     * logged, so the caller gets no message.
     */
    private void setNetworkConfig(Context context,Handler callBackHandler, Boolean disableEthernet) {
        PrintLog.d("Sending intent action ACTION_CONFIG_ELO_NETWORK_CFG");
        Intent networkCfgIntent;

        if (context != null) {
            if (ELO_SECURE_MODE) {
                networkCfgIntent = new Intent();
                networkCfgIntent.setAction(ACTION_CONFIG_ELO_NETWORK_CFG);
                networkCfgIntent.setPackage(ELO_API_PKG);
                networkCfgIntent.putExtra("FILE_STORAGE_TYPE", "sdcard");
                networkCfgIntent.putExtra("disableEthernet",disableEthernet);
                context.startService(networkCfgIntent);
                sendMessage(callBackHandler, SET_NETWORK_RESPONSE_CODE, "Network Apply Success");
            }
        } else {
            PrintLog.e("setEloSecureNetworkCfg - null context found");
        }
    }

    /**
     * Returns a JSON snapshot for an active Wi-Fi or Ethernet link, or a fixed phrase for other
     * link types. The default text is kept when nothing is connected or connecting, or when the
     * connectivity service is unavailable.
     */
    private String getNetworkInfo(Context context) {
        PrintLog.d("getNetworkInfo");
        String networkInfo = "Not connected to Any Network";
        NetworkInfo info;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                PrintLog.d("network type >>" + info.getType());
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        networkInfo = getWiFiData(context);
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        networkInfo = getEthernetInfo(context);
                        break;
                    default:
                        networkInfo = "Connected to other Network";
                        break;
                }
            } else {
                PrintLog.d("No Internet Connection");
            }
        } else {
            PrintLog.d("Could not find connectivity manager");
        }
        return networkInfo;
    }

    /**
     * Builds the Wi-Fi snapshot as a JSON string. intToIp turns the DhcpInfo addresses into dotted
     * text, and the proxy comes from the active network's link properties. The IP assignment is
     * found by searching the text form of the saved configuration for the connected network. A
     * JSONException is returned as its message instead of JSON.
     */
    private String getWiFiData(Context context) {
        PrintLog.d("getWiFiData");
        List<String> exclusionArrayList = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String s_dns1 = intToIp(dhcpInfo.dns1);
        Log.i(TAG, "dns1: " + s_dns1);

        String s_dns2 = intToIp(dhcpInfo.dns2);
        Log.i(TAG, "dns2: " + s_dns2);

        String s_gateway = intToIp(dhcpInfo.gateway);
        Log.i(TAG, "gateway: " + s_gateway);

        String networkPrefix = intToIp(dhcpInfo.netmask);
        Log.i(TAG, "networkPrefix: " + networkPrefix);

        String proxyHost = "";
        String proxyPort = "";
        String ipAssignmentState = "";
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The proxy fields stay empty when the active network has no HTTP proxy.
            // requireNonNull throws NullPointerException when the active network has no link
            // properties.
            if (Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy() != null) {
                proxyHost = Objects.requireNonNull(Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy()).getHost();
                proxyPort = String.valueOf(Objects.requireNonNull(Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy()).getPort());
                exclusionArrayList = new ArrayList<>(Arrays.asList(Objects.requireNonNull(Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy()).getExclusionList()));
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // Only the saved configuration with the connected network id is inspected. Its
            // toString text is searched for dhcp before static, so the first word found decides;
            // if neither is found, the state stays empty.
            for (WifiConfiguration configuration : list) {
                if (configuration.networkId == wifiInfo.getNetworkId()) {
                    if (configuration.toString().toLowerCase().contains("DHCP".toLowerCase())) {
                        ipAssignmentState = "DHCP";
                        Log.i(TAG, "ipAssignmentState: " + ipAssignmentState);
                        break;
                    } else if (configuration.toString().toLowerCase().contains("STATIC".toLowerCase())) {
                        ipAssignmentState = "Static";
                        Log.i(TAG, "ipAssignmentState: " + ipAssignmentState);
                        break;
                    }
                }
            }

            if (wifiInfo != null) {
                // Formatter.formatIpAddress reads the int with the lowest byte first, the same
                // order as intToIp.
                String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
                String dnsServers = "dns1 " + s_dns1 + " dns2 " + s_dns2;

                JSONObject wifiInfoObject = new JSONObject();
                wifiInfoObject.put(KEY_ACTIVE, "yes");
                wifiInfoObject.put(KEY_NETWORK_TYPE, "WIFI");
                // getSSID wraps names that decode as text in double quotes; trimName removes them.
                wifiInfoObject.put("ssid_name", trimName(wifiInfo.getSSID()));

                wifiInfoObject.put("interface", "wlan0");

                wifiInfoObject.put("ipAddress", ipAddress);
                wifiInfoObject.put("speed", wifiInfo.getLinkSpeed());
                wifiInfoObject.put("rssi", String.valueOf(wifiInfo.getRssi()));
                wifiInfoObject.put("macAddress", getMacAddress("wlan0"));
                // The prefix length is found by matching this address string on wlan0, and is 0
                // when no address matches.
                wifiInfoObject.put("networkPrefixLength", getNetworkPrefixLength(ipAddress, "wlan0"));
                wifiInfoObject.put("ipAssignmentState", ipAssignmentState);
                wifiInfoObject.put("dnsServers", dnsServers);
                wifiInfoObject.put("gateway", s_gateway);
                wifiInfoObject.put("networkPrefix", networkPrefix);

                wifiInfoObject.put("proxyHost", proxyHost);
                wifiInfoObject.put("proxyPort", proxyPort);
                wifiInfoObject.put("proxyExclusion", exclusionArrayList);
                return wifiInfoObject.toString();
            } else {
                return "Failure";
            }
        } catch (JSONException e) {
            String msg = e.getMessage();
            e.printStackTrace();
            return msg;
        }
    }

    /**
     * Converts an int that holds an IPv4 address with the first octet in the lowest byte, as
     * DhcpInfo stores it. For 0x0101A8C0, the bytes from low to high are C0, A8, 01, 01, giving
     * 192.168.1.1. Masking with 0xFF after each shift drops sign bits.
     */
    private String intToIp(int addr) {
        return (addr & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                (addr >> 24 & 0xFF);
    }

    /**
     * Returns the prefix length of the interface address whose text equals the given address; if
     * several match, the last one wins. Any exception, such as getByName returning null for an
     * unknown interface, is printed and gives 0, as does no match.
     */
    private int getNetworkPrefixLength(String iPAddress, String networkInterface) {
        short networkPrefixLength = 0;

        try {
            List<InterfaceAddress> interfaceAddresses = NetworkInterface.getByName(networkInterface).getInterfaceAddresses();

            for (InterfaceAddress ia : interfaceAddresses) {
                String hostAddress = ia.getAddress().getHostAddress();
                if (hostAddress.equals(iPAddress)) {
                    networkPrefixLength = ia.getNetworkPrefixLength();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkPrefixLength;
    }

    /**
     * Builds the Ethernet snapshot. The IP is the first non-loopback IPv4 address across all
     * interfaces, and its prefix length is looked up on eth0, so it is 0 when that address is not
     * on eth0. DNS servers, default gateway and proxy come from the active network's link
     * properties, and the IP assignment state comes from a system property. Any exception is
     * printed and leaves the result empty.
     */
    private String getEthernetInfo(Context context) {
        Log.d(TAG, "Get Ethernet Info");
        String ethernetInfo = "";

        Log.d(TAG, "Case: Get Ethernet Info");

        String proxyHost = "";
        String proxyPort = "";
        List<String> exclusionArrayList = new ArrayList<>();
        List<InetAddress> dnsServers;
        List<String> s_dns = new ArrayList<>();
        String s_gateway;
        String networkPrefix;

        PrintLog.d("getEthernetInfo");

        String ipAddress = getIPAddress(true);// for IPv4
        int networkPrefixLength = getNetworkPrefixLength(ipAddress, "eth0");

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent ethernetIntentAction = new Intent();
        ethernetIntentAction.setAction(this.ACTION_ETH_IP_ASSIGNMENT_STATE);
        // No reply to this broadcast is read here; the assignment state placed in the JSON comes
        // from the system property below.
        context.sendBroadcast(ethernetIntentAction);

        try {
            if (Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy() != null) {
                proxyHost = Objects.requireNonNull(Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy()).getHost();
                proxyPort = String.valueOf(Objects.requireNonNull(Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy()).getPort());
                exclusionArrayList = new ArrayList<>(Arrays.asList(Objects.requireNonNull(Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getHttpProxy()).getExclusionList()));
            }

            dnsServers = Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getDnsServers(); // dns servers
            for (int i = 0; i < dnsServers.size(); i++) {
                s_dns.add(dnsServers.get(i).getHostAddress());
            }

            List<RouteInfo> routes = Objects.requireNonNull(connManager.getLinkProperties(connManager.getActiveNetwork())).getRoutes(); // Routes
            s_gateway = "";
            // The gateway is taken from the first default route whose gateway is IPv4; if there is
            // none, it stays empty.
            for (RouteInfo routeInfo : routes) {
                if (routeInfo.isDefaultRoute() && routeInfo.getGateway() instanceof Inet4Address) {
                    s_gateway = routeInfo.getGateway().getHostAddress();
                    break;
                }
            }

            // Turns the prefix length into a dotted netmask, for example 24 into 255.255.255.0.
            // For 0, the value returned when the address is not found, the table has no entry and
            // the lookup gives null.
            String netmask = PrefixLengthToNetmask.get(networkPrefixLength);  // Subnet

            JSONObject ethernetInfoObject = new JSONObject();

            ethernetInfoObject.put(KEY_ACTIVE, "yes");
            ethernetInfoObject.put(KEY_NETWORK_TYPE, "LAN");
            ethernetInfoObject.put("macAddress", getMacAddress("eth0"));
            ethernetInfoObject.put("ipAddress", ipAddress);
            ethernetInfoObject.put("networkPrefixLength", networkPrefixLength);

            ethernetInfoObject.put("interface", "eth0");

            ethernetInfoObject.put("proxyHost", proxyHost);
            ethernetInfoObject.put("proxyPort", proxyPort);
            ethernetInfoObject.put("proxyExclusion", exclusionArrayList);
            ethernetInfoObject.put("dnsServers", s_dns);
            ethernetInfoObject.put("gateway", s_gateway);

            // readSystemProperty comes from the parent class; its text is passed through as the
            // assignment state.
            String ethernetSettings = readSystemProperty("persist.sys.ethIpState");
            ethernetInfoObject.put("ipAssignmentState",ethernetSettings);
            ethernetInfoObject.put("ipAssignmentState", ethernetSettings);
            ethernetInfoObject.put("proxyExclusion", exclusionArrayList);
            ethernetInfoObject.put("networkPrefix", netmask);
            ethernetInfo = ethernetInfoObject.toString();
            PrintLog.d("ethernet >> " + ethernetInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ethernetInfo;
    }

    /**
     * Removes one pair of surrounding double quotes. A quoted name Office becomes Office, and an
     * unquoted name is returned as is. A lone quote character is kept because the length must be
     * at least 2. Null gives an empty string.
     */
    private String trimName(String ssid) {
        if (ssid == null) {
            PrintLog.e("String parameter cannot be null");
            return "";
        }
        // Trim beginning and end
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * Walks all interfaces and returns the first non-loopback address of the requested family,
     * telling IPv4 from IPv6 by the absence of a colon. An IPv6 result drops any zone suffix after
     * % and is upper-cased, so fe80::1%wlan0 becomes FE80::1. Any exception, or no match, gives an
     * empty string.
     */
    private String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {

                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // for now eat exceptions
        }
        return "";
    }

    /**
     * Formats the hardware address of the named interface, matched ignoring case, as
     * colon-separated upper-case hex pairs. Each byte is written as an unsigned two-digit value
     * followed by a colon, and the last colon is then removed, so bytes 0A, 1B, FF give 0A:1B:FF.
     * A null address gives a fixed text; a missing interface or an exception gives an empty
     * string.
     */
    private String getMacAddress(String iface) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase(iface)) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "mac address empty";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            PrintLog.d("getMacAddress >> " + ex.getMessage());
        }
        return "";
    }

    /**
     * Sends the clear-SSID action as a plain broadcast with no package set, and reads no reply.
     */
    private void cleanUpEloNetworkConfig(Context context) {
        PrintLog.i("Removing Elo network details");
        Intent clearSsidIntentAction = new Intent();
        clearSsidIntentAction.setAction(this.ACTION_WIFI_CLEAR_SSID);
        context.sendBroadcast(clearSsidIntentAction);
    }

    /**
     * Sends the reset-network action the same way, with no reply read.
     */
    private void resetNetworks(Context context) {
        PrintLog.i("Reset Elo Networks");
        Intent resetNetworkCfgIntent = new Intent();
        resetNetworkCfgIntent.setAction(this.ACTION_RESET_NETWORK_CFG);
        context.sendBroadcast(resetNetworkCfgIntent);
    }

    /**
     * Entry point for EST certificate setup. A null context or config is answered with code 35 and
     * Invalid Data; otherwise every field is checked before the request goes out. The token is not
     * checked here, but it is passed to getEloIntent when the request is built.
     */
    public void installCertificate(Context context, String token, ESTConfig estConfig, Handler callBackHandler) {
        if (context != null && estConfig != null) validateConfiguration(context, token, estConfig, callBackHandler);
        else sendMessage(callBackHandler, 35, "Invalid Data");
    }

    /**
     * Checks the fields in order and reports only the first problem, with code 605; for example,
     * an empty url together with an empty port gives Url empty. The certificate file path must end
     * in .pem, a case-sensitive test, and is checked last. Only a config with no problem is sent.
     */
    private void validateConfiguration(Context context, String token, ESTConfig estConfig, Handler callBackHandler) {
        String msg = "";
        String alias = estConfig.getAlias();
        String url = estConfig.getUrl();
        String port = estConfig.getPort();
        String estUsername = estConfig.getEstUsername();
        String estPassword = estConfig.getEstPassword();
        String certData = estConfig.getCertData();
        String certificateFilePath = estConfig.getCertificateFilePath();

        Log.e(TAG, " file path ==>" + certificateFilePath);

        if (TextUtils.isEmpty(alias)) {
            msg = "Alias empty";
        } else if (TextUtils.isEmpty(url)) {
            msg = "Url empty";
        } else if (TextUtils.isEmpty(port)) {
            msg = "Port empty";
        } else if (TextUtils.isEmpty(estUsername)) {
            msg = "Est User empty";
        } else if (TextUtils.isEmpty(estPassword)) {
            msg = "Est Password empty";
        } else if (TextUtils.isEmpty(certData)) {
            msg = "certificate file data empty";
        } else if (!certificateFilePath.endsWith(".pem")) {
            msg = "Invalid file selected";
        }

        if (TextUtils.isEmpty(msg)) {
            setEstConfiguration(context, token, estConfig, callBackHandler);
        } else {
            sendMessage(callBackHandler, SET_EST_CERTIFICATE_CODE, msg);
        }
    }

    /**
     * Packs the EST fields into extras and sends them as an ordered broadcast restricted to
     * holders of the given permission, with estReceiver as the final receiver and RESULT_OK as the
     * initial code. The cert_file extra carries the certificate data, not the file path.
     */
    private void setEstConfiguration(Context context, String token, ESTConfig estConfig, Handler callBackHandler) {
        Intent ackIntentForESTConfig = getEloIntent(context, token, ACTION_SET_EST_REQUEST);
        Bundle extras = new Bundle();
        extras.putString("alias", estConfig.getAlias());
        extras.putString("url", estConfig.getUrl());
        extras.putString("port", estConfig.getPort());
        extras.putString("est_usr", estConfig.getEstUsername());
        extras.putString("est_pwd", estConfig.getEstPassword());
        extras.putString("cert_file", estConfig.getCertData());
        ackIntentForESTConfig.putExtras(extras);

        // Set before sending so that estReceiver has a target; registerInvalidActionReceiver, from
        // the parent class, is given the same handler.
        this.networkHandler = callBackHandler;
        context.sendOrderedBroadcast(ackIntentForESTConfig, "elo.permission.ELO_SECURE", estReceiver, null, Activity.RESULT_OK, null, null);
        registerInvalidActionReceiver(context, networkHandler);
    }

    /**
     * Removes the certificate with the given alias through the service. An empty alias or a null
     * context gets code 35 with Invalid Data, and the handler is stored in both branches.
     */
    public void removeCertificate(Context context, String token, String alias, Handler callBackHandler) {
        if (context != null && !TextUtils.isEmpty(alias)) {
            Intent eloIntentForRemoveETSCert = getEloIntent(context, token, ACTION_REMOVE_CERTIFICATE);
            eloIntentForRemoveETSCert.putExtra("ALIAS", alias);
            this.networkHandler = callBackHandler;
            startService(context, eloIntentForRemoveETSCert, callBackHandler);
        } else {
            this.networkHandler = callBackHandler;
            sendMessage(callBackHandler, 35, "Invalid Data");
        }
    }

    /**
     * Pins the intent to the service class, starts it and registers estRemoveReceiver for the
     * removal reply. Each call registers it again, and unregisterRemoveCertificateAPIListener
     * removes it.
     */
    private void startService(Context context, Intent intent, Handler callBackHandler) {
        if (ELO_SECURE_MODE) {
            intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(intent);

            this.networkHandler = callBackHandler;
            IntentFilter estRemoveIntentFilter = getIntentFilter(RESPONSE_REMOVE_CERTIFICATE);
            context.registerReceiver(estRemoveReceiver, estRemoveIntentFilter);
        }
    }

    /**
     * Same pattern as startService, registering dhcpRecordsReceiver for the DHCP record reply.
     */
    private void startServiceDHCP(Context context, Intent intent, Handler callBackHandler) {
        if (ELO_SECURE_MODE) {
            intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            context.startService(intent);

            this.networkHandler = callBackHandler;
            IntentFilter dhcpIntentFilter = getIntentFilter(RESPONSE_GET_DHCP230_RECORD);
            context.registerReceiver(dhcpRecordsReceiver, dhcpIntentFilter);
        }
    }

    /**
     * Unlike the other helpers, this one registers certificateListener for both install status
     * actions before starting the service, so a reply that arrives at once still finds the
     * receiver.
     */
    private void startServiceCertificate(Context context, Intent intent, Handler callBackHandler) {
        if (ELO_SECURE_MODE) {
            intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
            this.networkHandler = callBackHandler;
            IntentFilter certificateFilter = getIntentFilter(RESPONSE_INSTALL_WIFI_CERTIFICATE);
            certificateFilter.addAction("android.intent.action.ELO_SILENT_CERT_INSTALL_STATUS");
            context.registerReceiver(certificateListener, certificateFilter);
            context.startService(intent);
        }
    }

    /**
     * Requests installation of a certificate file with its path, name, type and password. One
     * path, chosen by isQVal or isQPerf, starts the service and listens through
     * startServiceCertificate. The other sends an ordered broadcast with certificateListener as
     * final receiver and also registers it for the same status actions. A null type leaves the
     * certType extra out, and certificateConfig must not be null.
     */
    public void installLocalCertificate(Context context, String token, CertificateConfig certificateConfig, Handler callBackHandler) {
        Intent eloIntentForInstallCert = getEloIntent(context, token, ACTION_INSTALL_WIFI_CERTIFICATE);
        eloIntentForInstallCert.putExtra("certPath", certificateConfig.getCertPath());
        eloIntentForInstallCert.putExtra("certName", certificateConfig.getCertName());
        if (certificateConfig.getCertType() != null) {
            eloIntentForInstallCert.putExtra("certType", certificateConfig.getCertType().getValue());
        } else {
            PrintLog.d("<<<< Certificate Type null >>>>>>");
        }
        eloIntentForInstallCert.putExtra("userCertPwd", certificateConfig.getUserCertPwd());
        if (isQVal() || isQPerf()) {
            startServiceCertificate(context, eloIntentForInstallCert, callBackHandler);
        } else {
            // Restricted to holders of the given permission. certificateListener gets the final
            // result of this broadcast, and also later status intents once it is registered below.
            context.sendOrderedBroadcast(eloIntentForInstallCert, "elo.permission.ELO_SECURE", certificateListener, null, Activity.RESULT_OK, null, null);
            this.networkHandler = callBackHandler;
            registerInvalidActionReceiver(context, networkHandler);

            IntentFilter certificateFilter = getIntentFilter(RESPONSE_INSTALL_WIFI_CERTIFICATE);
            certificateFilter.addAction("android.intent.action.ELO_SILENT_CERT_INSTALL_STATUS");
            context.registerReceiver(certificateListener, certificateFilter);
        }
    }
}
