/*
 * Reads and changes USB port settings on specific device models, and tells the caller about each
 * outcome by sending a result code and text to the caller's Handler. setUSBPorts and getUSBPorts
 * first pass through the inherited verifyToken. They then either start an external API service
 * (when isQPerf or isQVal holds) or send a permission-restricted broadcast. Service replies arrive
 * at peripheralListener, which startService registers. That listener answers through
 * peripheralHandler, so the handler from the latest startService call gets every later service
 * reply. getMaxUSBPort and getMaxExtUSBPort work out port counts locally from Build.MODEL and a
 * secure setting, without contacting the service.
 */
package com.cybetra.homesdk.peripheralManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AccountManager to reuse its token checks, intent builders, intent filter and sendMessage
 * helper; callers reach it through the shared instance field.
 */
public class Peripheral extends AccountManager {
    private static final String ELO_API_PKG = "com.elo.secure";
    private static final String ELO_API_PKG_CLASS = "com.elo.secure.EloAPIService";

    private static final String LOG_TAG = "PeripheralManager";
    private static final String ACTION_GET_DEVICE_PORTS = "com.elo.secure.action.GET_DEVICE_PORTS";
    private static final String ACTION_SET_DEVICE_PORTS = "com.elo.secure.action.SET_DEVICE_PORTS";
    private static final String ACTION_GET_HUB_TYPE = "com.elo.secure.action.GET_HUB_TYPE";
    /**
     * Built from the inherited ACTION prefix. peripheralListener compares incoming actions against
     * these with equalsIgnoreCase, so they must match what the service broadcasts back.
     */
    private static final String RESPONSE_GET_DEVICE_PORTS = ACTION + "RESPONSE_GET_DEVICE_PORTS";
    private static final String RESPONSE_GET_HUB_TYPE = ACTION + "RESPONSE_GET_HUB_TYPE";

    /**
     * Model strings are compared against Build.MODEL, by equals in setDevicePortsJSON but mostly
     * by contains in getMaxUSBPort, where the order of the branches therefore matters.
     */
    private static final String MODEL_VALUE_10 = "10in-I-Series-4-Value";
    private static final String MODEL_VALUE_15 = "15in-I-Series-4-Value";
    private static final String MODEL_VALUE_22 = "22in-I-Series-4-Value";

    private static final String MODEL_PP_13 = "Elo-PP3-13";
    private static final String MODEL_PP_15 = "Elo-PP3-15";

    private static final String ISERIES_2 = "Elo-i3";
    private static final String LINFORD_10 = "Elo-i3-10Lfd";
    private static final String LINFORD_15 = "Elo-i3-15Lfd";

    private static final String PUCK_PANEL = "Elo-i3-Puck";
    private static final String MODEL_PERF_10 = "10in-I-Series-4";
    private static final String MODEL_PERF_15 = "15in-I-Series-4";
    private static final String MODEL_PERF_22 = "22in-I-Series-4";
    private static final String MODEL_PERF_HH = "M50";
    private static final String MODEL_PERF_HHC = "M50C";
    private static final String MODEL_PERF_HHP = "M60-Pay";
    private static final String MODEL_PERF_HHPC = "M60C-Pay";
    private static final String MODEL_PERF_TYPC_15 = "15in-I-Series-4-USB-C";
    private static final String MODEL_PERF_PUCK = "Backpack-4";
    private static final String MODEL_VALUE_PUCK = "Backpack-4-Value";
    private static final String MODEL_VALUE_TYPC_15 = "15in-I-Series-4-USBC-V";

    private final String ACTION_START_USB_MONITOR = ACTION + "START_USB_MONITOR";
    private final String ACTION_STOP_USB_MONITOR = ACTION + "STOP_USB_MONITOR";
    private final String ACTION_GET_MAX_USB_PORTS = ACTION + "GET_MAX_USB_PORTS";


    /**
     * Codes passed to sendMessage so a caller's handler can tell replies apart; 35 is also used
     * below as a fallback code.
     */
    public static final int SET_USB_PORTS_RESULT_CODE = 401;
    public static final int GET_USB_PORTS_RESULT_CODE = 402;
    public static final int START_USB_MONITOR_RESULT_CODE = 403;
    public static final int STOP_USB_MONITOR_RESULT_CODE = 404;
    public static final int MAX_USB_PORTS = 405;

    public static final int GET_HUB_TYPE_RESULT_CODE = 406;

    /**
     * Written by setDevicePortsJSON each time it parses input successfully.
     */
    Context mCtx;
    String mAccessToken;
    JSONObject modelObj;
    Handler mHandler;

    /**
     * Set by every startService call and read by peripheralListener, so overlapping requests with
     * different handlers share whichever handler was stored last.
     */
    private Handler peripheralHandler;

    /**
     * Created eagerly when the class loads; the field is public and not final.
     */
    public static Peripheral instance = new Peripheral();

    /**
     * Method to set USB Ports
     *
     * @param context     calling context
     * @param accessToken access token
     * @param usbjson     USB ports JSON object, wrapped per device model and hub type
     * @param handler     handler that receives the result
     */
    public void setUSBPorts(final Context context, final String accessToken, final String usbjson, Handler handler) {
        // The message reports only whether setDevicePortsJSON built and sent the request, not
        // whether the device applied it; on the service path the service's own reply arrives later
        // through peripheralListener.
        super.verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String token) {
                Log.d("ContentValues", "SDK setUSBPorts" + usbjson);
                String message = "Failure";
                if (setDevicePortsJSON(context, accessToken, usbjson, handler)) {
                    message = "Success";
                }
                // Registered whether the dispatch succeeded or failed, and before the result
                // message is sent.
                registerInvalidActionReceiver(context, handler);
                sendMessage(handler, SET_USB_PORTS_RESULT_CODE, message);

            }
        });
    }

    /**
     * Method to get USB Ports status of the device
     *
     * @param context     calling context
     * @param accessToken access token
     * @param handler     handler that receives the result
     */
    public void getUSBPorts(Context context, String accessToken, Handler handler) {
        super.verifyToken(context, accessToken, handler, new TokenListener() {
            @Override
            public void onSuccess(String token) {
                // Two delivery paths: starting the service directly, or sending an ordered
                // broadcast whose final result is collected by USBPortsStatusReceiver.
                if (isQPerf() || isQVal()) {
                    Intent i = getEloIntentWithFlag(context, accessToken, ACTION_GET_DEVICE_PORTS);
                    i.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
                    // The reply comes back as RESPONSE_GET_DEVICE_PORTS and is forwarded by
                    // peripheralListener with GET_USB_PORTS_RESULT_CODE.
                    startService(context, i, handler);
                } else {
                    Intent intent = getEloIntent(context, accessToken, ACTION_GET_DEVICE_PORTS);
                    // Ordered broadcast with initial code RESULT_OK and null result data; after
                    // every permitted receiver has run, the result receiver reads whatever data
                    // they set.
                    context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE",
                            new Peripheral.USBPortsStatusReceiver(handler),
                            null, Activity.RESULT_OK, null, null);
                    registerInvalidActionReceiver(context, handler);
                }
            }
        });
    }

    /**
     * Wraps the caller's JSON under a key chosen from the model, optionally adds it again under a
     * hub-type key, stamps rev and version, then sends it. Returns false for empty input, an
     * unsupported model or any exception; true only means the request was sent.
     */
    private boolean setDevicePortsJSON(Context context, String accessToken, String usbjson, Handler handler) {
        String model = Build.MODEL;

        Log.i(LOG_TAG, "Inside setDevicePortsJSON model:= " + model);

        // Null or empty input is rejected before parsing, so nothing is sent.
        if (TextUtils.isEmpty(usbjson)) {
            Log.e(LOG_TAG, "Invalid JSON");
            return false;
        }

        try {
            JSONObject json = new JSONObject();
            // Malformed input throws JSONException here, which is caught below and returns false.
            modelObj = new JSONObject(usbjson);
            mCtx = context;
            mAccessToken = accessToken;
            mHandler = handler;

            Log.d("ContentValues", "check models");
            // Exact model match. For example, Build.MODEL "Elo-i3-10Std" yields {"iseries2":
            // <input>}. Models with no branch here, such as MODEL_PP_13 or the handhelds, fall to
            // the else branch and send nothing.
            if (MODEL_PP_15.equals(model)) {
                json.put("paypoint2", modelObj);
            } else if ("Elo-i3-10Std".equals(model) || "Elo-i3-15Std".equals(model) || "Elo-i3-22Std".equals(model)) {
                json.put("iseries2", modelObj);
            } else if ("Elo-i3-10Val".equals(model) || "Elo-i3-15Val".equals(model)) {
                json.put("iseries2val", modelObj);
            } else if (PUCK_PANEL.equals(model)) {
                json.put("puckpanel", modelObj);
            } else if (MODEL_PERF_10.equals(model) || MODEL_PERF_15.equals(model) || MODEL_PERF_22.equals(model)) {
                json.put("iseries4perf", modelObj);
            } else if (MODEL_PERF_PUCK.equals(model)) {
                json.put("backpackperf", modelObj);
            } else if (MODEL_VALUE_10.equals(model) || MODEL_VALUE_15.equals(model) || MODEL_VALUE_22.equals(model)) {
                Log.d("ContentValues", "value device");
                json.put("iseries4val", modelObj);
            } else if (MODEL_VALUE_PUCK.equals(model)) {
                json.put("backpackval", modelObj);
            } else {
                Log.e(LOG_TAG, "Opertaion is not support in this device model ");
                return false;
            }
            // Read with a default of -1 so that a missing setting does not throw; any value other
            // than 2–6 adds no hub key. For example, hub type 3 on MODEL_PERF_10 gives both
            // "iseries4perf" and "iohub" pointing at the same parsed object.
            int hubtype = Settings.Secure.getInt(context.getContentResolver(), "elo_hub_type", -1);
            Log.d("ContentValues", "hubtype" + hubtype);
            if (hubtype == 2) {
                json.put("pos_hub", modelObj);
            } else if (hubtype == 3) {
                json.put("iohub", modelObj);
            } else if (hubtype == 4) {
                json.put("pos_cfd", modelObj);
            } else if (hubtype == 5) {
                json.put("pos_nocfd", modelObj);
            } else if ((hubtype == 6)) {
                json.put("flip_stand", modelObj);
            }

            // The current time in milliseconds, as a string, gives each payload a new rev value.
            json.put("rev", Long.toString(System.currentTimeMillis()));
            json.put("version", "application/vnd.com.elotouch.ic.deviceports.1.20.json");
            Log.d("ContentValues", "json hub vaue" + json);

            // The service path also registers peripheralListener through startService; the
            // broadcast path sends the same "JSON" string inside a Bundle and registers no reply
            // listener here.
            if (isQVal() || isQPerf()) {
                //for qperf
                Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_DEVICE_PORTS);
                intent.putExtra("JSON",json.toString());
                intent.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
                startService(context, intent, handler);
            } else {
                //for other devices
                Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_SET_DEVICE_PORTS);
                Bundle bundle = new Bundle();
                bundle.putString("JSON",json.toString());
                intent.putExtras(bundle);
                context.sendBroadcast(intent, "elo.permission.ELO_SECURE");
                Log.d("ContentValues", "sending broadcast");
            }
            return true;

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Inside setDevicePortsJSON - JSONException" + e);
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Inside setDevicePortsJSON - Exception");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The first matching branch wins, and most tests use contains. For example, "Backpack-4-Value"
     * contains MODEL_PERF_PUCK and returns 5 in the perf-puck branch before the value-puck branch
     * is reached. A model that matches no branch returns 0.
     */
    public int getMaxUSBPort() {

        int maxPortCount = 0;
        String model = Build.MODEL;

        Log.d("ContentValues", "model" + model);
        // Only MODEL_PP_15 is matched here; MODEL_PP_13 matches no branch and yields 0.
        if (Build.MODEL.contains(MODEL_PP_15)) {
            maxPortCount = 6;
            Log.e(LOG_TAG, "Device is Paypoint 3.0 and model is :" + Build.MODEL);
        } else if (Build.MODEL.contains(PUCK_PANEL)) {
            maxPortCount = 2;
            Log.e(LOG_TAG, "Device is Puck Panel and model is :" + Build.MODEL);
        } else if (Build.MODEL.contains(ISERIES_2) && !Build.MODEL.contains(LINFORD_10) && !Build.MODEL.contains(LINFORD_15)) {
            if (!Build.MODEL.endsWith("Val")) {
                // value editions are recognised by the "Val" suffix
                maxPortCount = 5;
                Log.e(LOG_TAG, "Device is I-Series and model is :" + Build.MODEL);
            } else {
                maxPortCount = 1;
                Log.e(LOG_TAG, "Device is I-Series Value edition and model is :" + Build.MODEL);
            }
        } else if (Build.MODEL.contains(LINFORD_10) || Build.MODEL.contains(LINFORD_15)) {
            maxPortCount = 3;
            Log.e(LOG_TAG, "Device is Linford and model is :" + Build.MODEL);
        } else if(!model.equals(MODEL_VALUE_TYPC_15) && !model.equals(MODEL_PERF_TYPC_15) && (model.contains(MODEL_PERF_10) || model.contains(MODEL_PERF_15) || model.contains(MODEL_PERF_22))){
            maxPortCount = 6;
            Log.e(LOG_TAG, "Device is iseries4perf and model is :" + Build.MODEL);
        } else if (MODEL_PERF_HH.equals(model) ||
                MODEL_PERF_HHC.equals(model) ||
                MODEL_PERF_HHP.equals(model) ||
                MODEL_PERF_HHPC.equals(model) ||
                MODEL_PERF_TYPC_15.equals(model)) {
            maxPortCount = 1;
            Log.e(LOG_TAG, "Device is perfhandheld and model is :" + Build.MODEL);
        } else if (Build.MODEL.contains(MODEL_PERF_PUCK)) {
            maxPortCount = 5;
            Log.e(LOG_TAG, "Device is perfpuck and model is :" + Build.MODEL);
        } else if (Build.MODEL.contains(MODEL_VALUE_10) ||
                Build.MODEL.contains(MODEL_VALUE_15) ||
                Build.MODEL.contains(MODEL_VALUE_22)) {
            maxPortCount = 6;
            Log.e(LOG_TAG, "Device is value and model is :" + Build.MODEL);
        } else if (Build.MODEL.contains(MODEL_VALUE_TYPC_15)) {
                maxPortCount = 1;
                Log.e(LOG_TAG, "Device is valuetypc and model is :" + Build.MODEL);
            } else if (Build.MODEL.contains(MODEL_VALUE_PUCK)) {
                    maxPortCount = 5;
                    Log.e(LOG_TAG, "Device is valuepuck and model is :" + Build.MODEL);
                 } else {
                    Log.e(LOG_TAG, "Device type is :" + Build.MODEL);
                }
        return maxPortCount;
    }

    /**
     * Reads the setting without a default, so a missing setting throws SettingNotFoundException;
     * that is caught and -1 is returned. Hub types 0, 1 or above 6 also return -1, while negative
     * values return 0.
     */
    public int getMaxExtUSBPort(Context context) {

        int maxPortCount = -1;
        try {
            int hubtype = Settings.Secure.getInt(context.getContentResolver(), "elo_hub_type");
            Log.d("ContentValues", "hubtype" + hubtype);
            if (hubtype == 2 || hubtype == 3) {
                maxPortCount = 4;
            } else if (hubtype == 4 ) {
                maxPortCount = 5;
            } else if (hubtype == 5) {
                maxPortCount = 6;
            } else if (hubtype == 6){
                maxPortCount = 4;
            } else if (hubtype < 0){
                Log.d("ContentValues", "NO hubs attached");
                maxPortCount = 0;
            }
            } catch(Settings.SettingNotFoundException e){
                e.printStackTrace();
            }
        return maxPortCount;
    }

    /**
     * No token verification is done here, and the success message is sent right after the service
     * start request rather than after a reply.
     */
    public void startUsbMonitoring(Context context, String accessToken, Handler handler) {
        PrintLog.d("startUsbMonitoring");
        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_START_USB_MONITOR);
        startService(context, intent, handler);
        super.sendMessage(handler, START_USB_MONITOR_RESULT_CODE, ("Service started successfully"));
    }

    /**
     * Mirrors startUsbMonitoring with the stop action; success is again reported without waiting
     * for the service.
     */
    public void stopUsbMonitoring(Context context, String accessToken, Handler handler) {
        PrintLog.d("stopUsbMonitoring");
        Intent intent = getEloIntentWithFlag(context, accessToken, ACTION_STOP_USB_MONITOR);
        startService(context, intent, handler);
        super.sendMessage(handler, STOP_USB_MONITOR_RESULT_CODE, ("Service stopped successfully"));
    }


    /**
     * Starts the API service and then registers peripheralListener for the inherited filter plus
     * both response actions; unregisterPeripheralAPIListener is the matching cleanup.
     */
    private void startService(Context context, Intent i, Handler handler) {
        i.setClassName(ELO_API_PKG, ELO_API_PKG_CLASS);
        context.startService(i);
        // Stored before the listener is registered, so any reply to this request goes to this
        // handler.
        this.peripheralHandler = handler;


        //Register listener
        IntentFilter filter = getIntentFilter("");
        filter.addAction(RESPONSE_GET_DEVICE_PORTS);
        filter.addAction(RESPONSE_GET_HUB_TYPE);
        context.registerReceiver(peripheralListener, filter);
    }

    public void unregisterPeripheralAPIListener(Context context) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException on
            // Android; it is caught and printed here.
            context.unregisterReceiver(peripheralListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This listener provides responses related to peripheral management access
     */
    private final BroadcastReceiver peripheralListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "peripheralListener - onReceive " + action);

            // Only actions accepted by the inherited isValidTokenAction are processed, and intents
            // without extras are ignored entirely.
            if (isValidTokenAction(action, peripheralHandler)) {
                Bundle bundle = intent.getExtras();
                String data = "";
                if (bundle != null) {
                    // Fallback code for accepted actions that are neither response action.
                    int resultCode = 35;
                    //GET_DEVICE_PORTS response
                    if (RESPONSE_GET_DEVICE_PORTS.equalsIgnoreCase(action)) {
                        resultCode = GET_USB_PORTS_RESULT_CODE;
                    }
                    //GET Hub response
                    else if (RESPONSE_GET_HUB_TYPE.equalsIgnoreCase(action)) {
                        resultCode = GET_HUB_TYPE_RESULT_CODE;
                    }
                    PrintLog.d("RESULT_CODE : " + resultCode);
                    // Maps the service's status code to text; for example, 1 becomes the reboot
                    // notice and any code outside 1 to -2 becomes "Unknown Error".
                    if (bundle.containsKey("RESPONSE_CODE")) {
                        int RESPONSE_CODE = bundle.getInt("RESPONSE_CODE", 0);
                        PrintLog.d("RESPONSE_CODE: " + RESPONSE_CODE);
                        switch (RESPONSE_CODE) {
                            case 1:
                                data = "Success, Reboot device to reflect changes.";
                                break;
                            case 0:
                                data = "Property already set";
                                break;
                            case -1:
                                data = "Failure, Available in AndroidHomeMode only";
                                break;
                            case -2:
                                data = "Failure invalid value";
                                break;
                            default:
                                data = "Unknown Error";
                                break;
                        }
                    }
                    // When both keys are present, RESPONSE_VALUE replaces the text derived from
                    // RESPONSE_CODE.
                    if (bundle.containsKey("RESPONSE_VALUE")) {
                        data = bundle.getString("RESPONSE_VALUE", "");
                        PrintLog.d("RESPONSE_VALUE > " + data);
                    }
                    // If sending fails, a second message with the same code carries the exception
                    // text.
                    try {
                        if (peripheralHandler != null) {
                            sendMessage(peripheralHandler, resultCode, data);
                        }
                    } catch (Exception e) {
                        PrintLog.e("peripheralListener - Exception:" + e);
                        if (peripheralHandler != null) {
                            sendMessage(peripheralHandler, resultCode, "peripheralListener - Exception:\n" + e.getMessage());
                        }
                    }
                }
            }
        }
    };


    // Receiver Classes =====================================================

    // USB Port status receiver ..............................................
    private class USBPortsStatusReceiver extends BroadcastReceiver {
        private final Handler handler;

        public USBPortsStatusReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "USB Ports status - onReceive()");
            // Result data set by earlier receivers in the ordered chain; it stays null if none set
            // it, which leads to code 35.
            String data = getResultData();
            if (data != null) {
                if (handler != null) {
                    sendMessage(handler, GET_USB_PORTS_RESULT_CODE, data);
                } else {
                    PrintLog.e("USBPortsStatusListener - INVALID TOKEN");
                }
            } else {
                PrintLog.e("USBPortsStatusListener - data null");
                if (handler != null) {
                    sendMessage(handler, 35, "USB ports data null");
                }
            }
        }
    }


}
