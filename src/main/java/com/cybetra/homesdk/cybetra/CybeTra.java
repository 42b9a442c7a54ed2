package com.cybetra.homesdk.cybetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;
import com.cybetra.homesdk.common.PrintLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The <code>CybeTra API</code> class
 *
 */


public class CybeTra extends AccountManager{
    /**
     * Shared instance created when the class loads; the waiting response handlers and the receiver
     * registration below belong to whichever object the calls are made on.
     */
    public static CybeTra instance = new CybeTra();
    private static final String TAG = "CybeTra API";
    public static final int OFFLINE_PLAY_CONTENT_CODE =1001;
    public static final int QS_WIFI_RESPONSE_CODE =339;
    public static final int QS_BT_RESPONSE_CODE =340;
    public static final int SWITCH_TO_ANDROID_HOME_RESPONSE_CODE =341;
    public static final int DEVICE_CLOUD_STATUS_CODE =50000;
    private static final String ELO_HOME_QUICK_CONTROLLER_API_PKG_CLASS="com.elotouch.ic.quicksettingscontroller.QuickSettingsControllerService";
    private static final String ELO_API_PKG_CLASS="com.elo.secure.EloAPIService";
    private static final String ELO_API_PKG ="com.elo.secure";
    private static final String ELO_HOME_PKG  ="com.elotouch.home";
    /**
     * The handlers of the requests still waiting for a reply, oldest first, by reply action. An
     * action is a key while cybeTraListener is registered for it.
     */
    private final Map<String, Queue<Handler>> eloViewhandlers = new HashMap<>();
    public static final String ACTION_SET_OFFLINE_PLAY_CONTENT="com.elotouch.ic.athens.SET_OFFLINE_PLAY_CONTENT";
    public static final String ACTION_GET_PLAY_CONTENT = "com.elotouch.ic.athens.GET_PLAY_CONTENT";
    public static final String ACTION_GET_PLAY_CONTENT_STATUS = "com.elotouch.ic.athens.GET_PLAY_CONTENT_STATUS";
    public static final String ACTION_GET_DEVICE_CLOUD_STATUS= "com.elotouch.ic.athens.GET_DEVICE_CLOUD_STATUS";
    public static final String ACTION_STICKY_ANDROID_HOME_MODE= ACTION + "STICKY_ANDROID_HOME_MODE";
    private final String ACTION_ENABLE_QS_WIFI=ACTION + "ACTION_ENABLE_QS_WIFI";
    private final String ACTION_DISABLE_QS_WIFI=ACTION + "ACTION_DISABLE_QS_WIFI";
    private final String ACTION_ENABLE_QS_BT=ACTION + "ACTION_ENABLE_QS_BT";
    private final String ACTION_DISABLE_QS_BT=ACTION + "ACTION_DISABLE_QS_BT";
    public static final String RESPONSE_OFFLINE_PLAY_CONTENT="com.elotouch.ic.athens.RESPONSE_OFFLINE_PLAY_CONTENT";
    public static final String RESPONSE_GET_DEVICE_CLOUD_STATUS="com.elotouch.ic.athens.RESPONSE_DEVICE_CLOUD_STATUS";
    /** This <code>BroadcastReceiver</code> is used to receive the response
     * to requests made from {@link CybeTra}.
     * Response will be <code>RESPONSE_OFFLINE_PLAY_CONTENT</code> or <code>RESPONSE_GET_DEVICE_CLOUD_STATUS</code>
     * with response message as <code>RESPONSE_VALUE</code>.
     */
    private final BroadcastReceiver cybeTraListener = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received response for set offline play content from elohome app");
            // Each reply goes to the oldest request still waiting for its action. The listener
            // unregisters itself once no request waits any more; the next request registers it again.
            Queue<Handler> waiting = eloViewhandlers.get(intent.getAction());
            Handler eloViewhandler = waiting == null ? null : waiting.poll();
            if (eloViewhandlers.values().stream().allMatch(Queue::isEmpty)) {
                context.unregisterReceiver(cybeTraListener);
                eloViewhandlers.clear();
            }
            if(intent.getAction()!=null){
                if(intent.getAction().equals(RESPONSE_OFFLINE_PLAY_CONTENT)){
                    // A missing or null RESPONSE_VALUE is reported as an empty string.
                    String response="";
                    if(intent.hasExtra("RESPONSE_VALUE")){
                        response=intent.getStringExtra("RESPONSE_VALUE");
                    }
                    if(response == null){
                        response="";
                    }
                    // Responses are dropped when no request waits for them.
                    if(eloViewhandler!=null)
                        sendMessage(eloViewhandler,OFFLINE_PLAY_CONTENT_CODE,response);
                }else if(intent.getAction().equals(RESPONSE_GET_DEVICE_CLOUD_STATUS)){
                    // Unlike the play content branch, a null extra value is passed to the handler
                    // as null.
                    String response="";
                    if(intent.hasExtra("RESPONSE_VALUE")){
                        response=intent.getStringExtra("RESPONSE_VALUE");
                    }
                    if(eloViewhandler!=null)
                        sendMessage(eloViewhandler,DEVICE_CLOUD_STATUS_CODE,response);
                }
            }else{
                Log.e(TAG,"Received null action");
            }
        }
    };

    /**
     * This <code>setOfflinePlayContent</code> is used to set the offline play content application.
     * Only works in CybeTra control mode and only for a package installed on the device.
     * @param SecretKey The cybeTra Secret Key
     * @param packageName package name of the application to be set as offline play content
     * @param responseHandler if responseHandler is present it will receive <code>OFFLINE_PLAY_CONTENT_CODE</code>
     * for all kinds of response messages.
     */
    public void setOfflinePlayContent(Context context, String SecretKey, String packageName, Handler responseHandler){
        // All request steps run inside the verifyToken callback; the token argument is not used
        // here.
        verifyToken(context, SecretKey,responseHandler, token -> {
            String eloTouchMode = readSystemProperty("persist.sys.devicemode");
            // The mode match ignores case, so "Control" is accepted as well.
            if(eloTouchMode.equalsIgnoreCase("control")){
                // Null and empty package names are rejected before the package lookup.
                if(packageName!=null && !packageName.isEmpty()){
                    if(isPackageInstalled(context,packageName)){
                        Log.d(TAG,packageName+" is installed on the device");
                        Intent intent = getEloIntentWithFlag(context, SecretKey,ACTION_SET_OFFLINE_PLAY_CONTENT);
                        intent.putExtra("PKG_NAME",packageName);
                        context.sendBroadcast(intent);
                        IntentFilter intentFilter = getIntentFilter("");
                        // The response action is added to the filter returned by
                        // getIntentFilter("").
                        intentFilter.addAction(RESPONSE_OFFLINE_PLAY_CONTENT);
                        waitForResponse(context, intentFilter, RESPONSE_OFFLINE_PLAY_CONTENT, responseHandler);
                    }else{
                        sendMessage(responseHandler,OFFLINE_PLAY_CONTENT_CODE,"Given package is not installed on the device.");
                    }
                }else{
                    sendMessage(responseHandler,OFFLINE_PLAY_CONTENT_CODE,"Please enter a package name.");
                }
            }else{
                sendMessage(responseHandler,OFFLINE_PLAY_CONTENT_CODE,"This API only works in CybeTra control mode.");
            }
        });
    }


    /**
     *  This <code>getPlayContent</code> is used to request the play content from the Elo home app.
     *  Only works in CybeTra control mode.
     * @param SecretKey The cybeTra Secret Key
     * @param responseHandler if responseHandler is present it will receive <code>OFFLINE_PLAY_CONTENT_CODE</code>
     *                        for all kinds of response messages.
     */
    public void getPlayContent(Context context, String SecretKey,Handler responseHandler){
        verifyToken(context, SecretKey,responseHandler, token -> {
            String eloTouchMode = readSystemProperty("persist.sys.devicemode");
            if(eloTouchMode.equalsIgnoreCase("control")){
                Intent intent = getEloIntentWithFlag(context, SecretKey,ACTION_GET_PLAY_CONTENT);
                context.sendBroadcast(intent);
                IntentFilter intentFilter = getIntentFilter("");
                // Play content replies arrive under the offline play content action, so they are
                // reported with OFFLINE_PLAY_CONTENT_CODE.
                intentFilter.addAction(RESPONSE_OFFLINE_PLAY_CONTENT);
                waitForResponse(context, intentFilter, RESPONSE_OFFLINE_PLAY_CONTENT, responseHandler);
            }else{
                sendMessage(responseHandler,OFFLINE_PLAY_CONTENT_CODE,"This API only works in CybeTra control mode.");
            }
        });
    }

    /**
     * This <code>getPlayContentStatus</code> is used to request the play content status from the Elo home app.
     * Only works in CybeTra control mode.
     * @param SecretKey The cybeTra Secret Key
     * @param responseHandler if responseHandler is present it will receive <code>OFFLINE_PLAY_CONTENT_CODE</code>
     *                        for all kinds of response messages.
     */
    public void getPlayContentStatus(Context context, String SecretKey,Handler responseHandler){
        verifyToken(context, SecretKey,responseHandler, token -> {
            String eloTouchMode = readSystemProperty("persist.sys.devicemode");
            if(eloTouchMode.equalsIgnoreCase("control")){
                Intent intent = getEloIntentWithFlag(context, SecretKey,ACTION_GET_PLAY_CONTENT_STATUS);
                context.sendBroadcast(intent);
                IntentFilter intentFilter = getIntentFilter("");
                // Status replies also arrive under RESPONSE_OFFLINE_PLAY_CONTENT and are reported
                // with OFFLINE_PLAY_CONTENT_CODE.
                intentFilter.addAction(RESPONSE_OFFLINE_PLAY_CONTENT);
                waitForResponse(context, intentFilter, RESPONSE_OFFLINE_PLAY_CONTENT, responseHandler);
            }else{
                sendMessage(responseHandler,OFFLINE_PLAY_CONTENT_CODE,"This API only works in CybeTra control mode.");
            }
        });
    }

    /**
     * Call this method to unregister the <code>cybeTraListener</code>
     */
    public void unregisterCybeTraAPIListener(Context context){
        // The requests still waiting get no reply.
        eloViewhandlers.clear();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. That
        // includes one that already unregistered itself after its last response. The exception is
        // caught and printed so it does not reach the caller.
        try{
            context.unregisterReceiver(cybeTraListener);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Registers <code>cybeTraListener</code> with intentFilter unless it is registered for
     * responseAction already, and queues responseHandler behind the handlers still waiting for
     * that action's replies.
     */
    private void waitForResponse(Context context, IntentFilter intentFilter, String responseAction, Handler responseHandler){
        if(!eloViewhandlers.containsKey(responseAction))
            context.registerReceiver(cybeTraListener, intentFilter);
        eloViewhandlers.computeIfAbsent(responseAction, action -> new LinkedList<>()).add(responseHandler);
    }

    /**
     * This method is used to verify the package installation.
     * @param uri package name to look up
     * @return true if the package is installed
     */
    private boolean isPackageInstalled(Context context,String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // With flags 0 this throws NameNotFoundException when the package is absent; any
            // normal return counts as installed.
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            PrintLog.e("error finding CybeTra SDK"+e);
        }
        return installed;
    }


    /**
     * Get Cybetra Device cloud status. Only supported in CybeTra connect or control mode.
     * @param SecretKey The cybeTra Secret Key
     * @param responseHandler if responseHandler is present it will receive
     * DEVICE_CLOUD_STATUS_CODE for all kinds of response messages.
     */
    public void getDeviceCloudStatus(Context context,String SecretKey, Handler responseHandler) {
        verifyToken(context, SecretKey,responseHandler, token -> {
            String eloTouchMode = readSystemProperty("persist.sys.devicemode");
            // This mode check is case-sensitive, unlike the other methods: only exactly "connect"
            // or "control" pass.
            if(eloTouchMode.equals("connect") || eloTouchMode.equals("control")){
                Intent intent = getEloIntentWithFlag(context, SecretKey,ACTION_GET_DEVICE_CLOUD_STATUS);
                context.sendBroadcast(intent);
                Log.d(TAG,"triggered get device online status");
                IntentFilter intentFilter = getIntentFilter("");
                intentFilter.addAction(RESPONSE_GET_DEVICE_CLOUD_STATUS);
                waitForResponse(context, intentFilter, RESPONSE_GET_DEVICE_CLOUD_STATUS, responseHandler);
            }else{
                sendMessage(responseHandler,DEVICE_CLOUD_STATUS_CODE,"Only Supported in CybeTra Mode");
            }
        });
    }




    /**
     * Turn On/Off the Wifi from Quick Settings
     *
     * @param enable Flag to control enable Wifi
     * @param SecretKey The cybeTra Secret Key
     * @param resultHandler if resultHandler is present it will receive <code>QS_WIFI_RESPONSE_CODE</code> with
     * "Quick settings wifi option is already (enabled || disabled)"
     * "Quick settings Wi-Fi enabled"
     * "Quick settings Wi-Fi disabled"
     */
    public void toggleWifi(Context context, String SecretKey, Handler resultHandler, boolean enable){
        verifyToken(context, SecretKey,resultHandler, token -> {
            // The target is set by class name below, and the request travels in extras, so no
            // action string is needed.
            Intent intent = getEloIntent(context, SecretKey,"");
            intent.putExtra("ENABLE_QS_WIFI", enable);
            // The result comes back through this receiver on resultHandler's thread, not through
            // cybeTraListener.
            intent.putExtra("RESULT_RECEIVER",getResultReceiverParcel(new QuickSettingResultReceiver(resultHandler)));
            intent.setClassName(ELO_HOME_PKG, ELO_HOME_QUICK_CONTROLLER_API_PKG_CLASS);
            context.startService(intent);
            registerInvalidActionReceiver(context, resultHandler);

            PrintLog.d("Enabling/Disabling Quick settings Wi-Fi: " +enable);
        });
    }

    /**
     * Restart the device with the Android home default mode. Only works from CybeTra
     * core, control or connect mode on supported Android versions.
     *
     * @param SecretKey The cybeTra Secret Key
     * @param resultHandler if resultHandler is present it will receive <code>SWITCH_TO_ANDROID_HOME_RESPONSE_CODE</code> with
     * "Switching to android home mode only works from CybeTra mode" - not in CybeTra mode
     */
    public void switchToAndroidHomeMode(Context context, String SecretKey,Handler resultHandler) {
        verifyToken(context, SecretKey,resultHandler, token -> {
            // When neither check passes the method returns without messaging resultHandler, so the
            // caller gets no response.
            if(!isQVal()&&!isQPerf()) {
                    PrintLog.e("setMultiClientIME" + " - Operation is not supported in this Android version");
                    return;
                }
                String eloTouchMode= readSystemProperty("persist.sys.devicemode");
                // Core mode is accepted here in addition to control and connect, and the match
                // ignores case.
                if(eloTouchMode.equalsIgnoreCase("core") || eloTouchMode.equalsIgnoreCase("control") || eloTouchMode.equalsIgnoreCase("connect")){
                    Intent intent =  getEloIntentWithFlag(context,SecretKey, ACTION_STICKY_ANDROID_HOME_MODE);
                    // Both extras are set to true; the request asks for a reboot into Android home
                    // mode.
                    intent.putExtra("reboot_device",true);
                    intent.putExtra("android_home",true);
                    intent.setClassName(ELO_API_PKG,ELO_API_PKG_CLASS);
                    Log.d(TAG, "Switching to Android Home Mode");
                    IntentFilter iFilter = getIntentFilter("");
                    // The listener is registered before the service starts. No handler is queued,
                    // so a reply reaches no handler.
                    context.registerReceiver(cybeTraListener,iFilter);
                    context.startService(intent);
                }else{
                    // Only this path reports to resultHandler directly; a successful switch sends
                    // no message from this method.
                    if(resultHandler!=null)sendMessage(resultHandler,SWITCH_TO_ANDROID_HOME_RESPONSE_CODE,"Switching to android home mode only works from CybeTra mode");
                }
        });
    }

    /**
     * Turn ON/OFF the Bluetooth from Quick Settings
     *
     * @param SecretKey The cybeTra Secret Key
     * @param responseHandler if responseHandler is present it will receive <code>QS_BT_RESPONSE_CODE</code> with
     * "Quick settings bluetooth option is already (enabled || disabled)"
     * "Quick settings Bluetooth enabled"
     * "Quick settings Bluetooth disabled"
     */
    public void toggleBT(Context context, String SecretKey, Handler responseHandler, boolean enable){
        verifyToken(context, SecretKey,responseHandler, token -> {
            Intent intent = getEloIntent(context, SecretKey,"");
            intent.putExtra("ENABLE_QS_BT", enable);
            // As in toggleWifi, the quick settings result is delivered through
            // QuickSettingResultReceiver with QS_BT_RESPONSE_CODE.
            intent.putExtra("RESULT_RECEIVER",getResultReceiverParcel(new QuickSettingResultReceiver(responseHandler)));
            intent.setClassName(ELO_HOME_PKG, ELO_HOME_QUICK_CONTROLLER_API_PKG_CLASS);
            context.startService(intent);

            registerInvalidActionReceiver(context, responseHandler);
            PrintLog.d("Enabling/Disabling Quick settings Bluetooth: " + enable);
        });
    }

    // Copies the receiver through a Parcel so only the generic ResultReceiver is sent to the other process
    private ResultReceiver getResultReceiverParcel(ResultReceiver receiver) {
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        // Rewinding is required; reading from the end of the written data would fail.
        parcel.setDataPosition(0);
        ResultReceiver receiverForSending = ResultReceiver.CREATOR.createFromParcel(parcel);
        // The copy keeps only the binder reference, so the parcel can be recycled at once.
        parcel.recycle();
        return receiverForSending;
    }
}
