package com.cybetra.homesdk.otaManager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.common.PrintLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * OTAUtils provides API support for the device's OS OTA update.
 * It starts and binds to the Elo OTA Update service and exchanges
 * requests and responses with it through Messengers, forwarding
 * status updates to the caller's handler.
 */
public class OTAUtils {
    private static final String TAG = "EloOTAUtils";

    private static final boolean DEBUG = true;
    /**
     * Command to the OTA Update Service: Register a client Messenger.
     */
    private static final int MSG_REGISTER_CLIENT = 1;

    /**
     * Verify OTA metadata
     */
    private static final int MSG_VERIFY_OTA_METADATA = 2;

    /**
     * Command to the OTA Update Service: Precheck before OTA
     */
    private static final int MSG_PRE_OTA_VERIFICATION = 3;

    /**
     * Command to the OTA Update Service: Apply OTA
     */
    private static final int MSG_APPLY_OTA = 4;

    /**
     * Command to the OTA Update Service: Unregister a client Messenger.
     */
    private static final int MSG_UNREGISTER_CLIENT = 5;

    /**
     * Message: OTA Status Update from OTA Update Service to the Client
     */
    private static final int OTA_STATUS_UPDATE = 6;

    /**
     * Message: OTA Progress Update from OTA Update Service to the Client
     */
    private static final int OTA_PROGRESS_UPDATE = 7;

    /**
     * Message: OTA Complete status code from OTA Update Service to the Client
     */
    private static final int OTA_COMPLETE_STATUS_CODE = 8;

    /**
     * Message: OTA Error status code from OTA Update Service to the Client
     */
    private static final int OTA_ERROR_STATUS = 9;

    /**
     * Message: OTA Current State from OTA Update Service to the Client
     */
    private static final int OTA_CURRENT_STATE = 10;

    /**
     * SUCCESS
     */
    private static final String SUCCESS = "SUCCESS";

    /**
     * FAILURE
     */
    public static final String FAILURE = "FAILURE";

    /**
     * DEVICE_UPTO_DATE
     */
    private static final int DEVICE_UPTO_DATE = 103;

    /**
     * OTA Completed Successfully. Device Needs Reboot and Update
     */
    private static final int UPDATED_NEED_REBOOT = 52;

    /**
     * OTA is failed.Can not downgrade to previous version
     */
    private static final int OTA_ERROR_CAN_NOT_DOWNGRADE_CODE = 105;

    private static final int successCode = 0;

    /**
     * Initialise Set with default success code.
     */
    private static final Set<Integer> SUCCEEDED_COMPLETION_CODES =
            new HashSet<>(Arrays.asList(successCode, UPDATED_NEED_REBOOT));


    public static String otaConfigUrl = "";
    public static String otaPackageUrl = "";
    private static Messenger mService = null;
    private static OTAUtils instance = null;
    private static Handler uiStatusHandler = null;
    private static boolean eloOTAServiceStatus = false; //by default, the service is not started
    private static boolean otaSuccessNeedReboot = false; //by default, the ota is not complete yet
    private static boolean onOTAFailure = false;

    private static String status = "";
    private static int data = -1;
    private final Context mContext;

    private OTAUtils(Context context, String configUrl, String packageUrl,
                     Handler handler) {
        mContext = context;
        // The URLs and handler are static, so they outlive the instance and carry over into the
        // next getInstance call.
        if (!TextUtils.isEmpty(configUrl)) {
            otaConfigUrl = configUrl;
        }
        if (!TextUtils.isEmpty(packageUrl)) {
            otaPackageUrl = packageUrl;
        }
        if (null != handler) {
            uiStatusHandler = handler;
        }
        if (DEBUG) {
            Log.d(TAG, "ota config url: " + otaConfigUrl +
                    " ota package url:" + otaPackageUrl);
        }
    }

    /**
     * Get available instance of OTAUtils.
     * @param context context of caller
     * @param otaConfigUrl ota configure url
     * @param otaPackageUrl ota package url
     * @param handler message handler from caller
     * @return OTAUtils
     */
    public static OTAUtils getInstance(Context context,
                                       String otaConfigUrl, String otaPackageUrl,
                                       Handler handler) {
        // A new instance replaces the old one whenever the service is not marked bound. An empty
        // URL or a null handler keeps the previous static value, because the constructor only
        // overwrites non-empty arguments.
        if (instance == null || !eloOTAServiceStatus) {
            Log.d(TAG, "getInstance: NULL CREATE ONE");
            instance = new OTAUtils(context, otaConfigUrl, otaPackageUrl,
                    handler);
        } else {
            Log.e(TAG, "getInstance: SERVICE RUNNING");
        }
        return instance;
    }

    /**
     * send Request to Server with data if any
     *
     * @param msg  Request to send
     * @param data data to send else null
     */
    private static void sendOTARequestToServer(int msg, Bundle data) {
        try {
            Message mesg = Message.obtain(null, msg);
            // An empty bundle is not attached, so the service sees a message with no data.
            if (null != data && !data.isEmpty()) {
                mesg.setData(data);
            }
            // With no bound Messenger the request is dropped without any error to the caller.
            if (null != mService) {
                if (DEBUG) {
                    Log.d(TAG, "Sending Request to OTA Server:-" + " Msg:" + msg
                            + "Data:" + data);
                }
                mService.send(mesg);
            }
        } catch (RemoteException e) {
            // A RemoteException means the service process is gone. Clearing mService turns every
            // later request into a no-op until the service is bound again.
            mService = null;
        }
    }

    /**
     * @param serviceName Service String that need to be compared
     * @param context     Context of caller
     * @return true is serviceName is Running else false
     */
    public static boolean isServiceRunning(String serviceName,
                                           final Context context) {
        boolean serviceRunning = false;
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service
                : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Only the class name is compared, not the package.
            if (serviceName.equals(service.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }

        if (DEBUG) {
            Log.v(TAG, "isServiceRunning serviceName [" + serviceName + "] - "
                    + (serviceRunning ? "TRUE" : "FALSE"));
        }

        return serviceRunning;
    }

    //UI communication
    protected void sendMessage(Handler uiHandler, int msg, String data) {
        if (uiHandler != null) {
            Message message = uiHandler.obtainMessage();
            message.what = msg;
            Bundle bundle = new Bundle();
            // The bundle key is the message code as a decimal string, e.g. code 31 is stored under
            // "31".
            bundle.putString(Integer.toString(msg), data);
            message.setData(bundle);
            uiHandler.sendMessage(message);
        } else {
            PrintLog.e("sendMessage : Handler is null");
        }
    }

    private boolean isUpdateSucceeded(int completionCode) {
        return SUCCEEDED_COMPLETION_CODES.contains(completionCode);
    }

    /**
     * Start EloOTAService
     */
    public void startOtaService() {
        Intent intent = new Intent();
        intent.setClassName(PKG_NAME_OTA_SERVICE, CMP_NAME_OTA_SERVICE);
        // The service is started only when not already running, but binding is attempted every
        // time. The started state keeps the service alive after this client unbinds.
        if (!isEloOTAServiceAlive(mContext)) {
            mContext.startService(intent);
        }
        bindOtaService();
    }

    private final String PKG_NAME_OTA_SERVICE = "com.elo.otaupdater";
    private final String CMP_NAME_OTA_SERVICE =
            "com.elo.otaupdater.EloOTAService";

    /**
     * ServiceConnection: Connection between Client and Server.
     */
    private final ServiceConnection mOTAConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.i(TAG, "EloOTAService - Connected()");
            // A null binder is taken to mean an OTA is already in progress, so this client gives
            // up the connection.
            if (service == null) {
                Log.d(TAG, "OTA is in progress, Can not bound service");
                if (null != mContext) {
                    unbindOtaService(mContext);
                }
                return;
            }

            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                // Replies arrive on EloOTAUtilsHandler, which uses the looper of the thread that
                // runs onServiceConnected.
                msg.replyTo = new Messenger(new EloOTAUtilsHandler());
                Bundle bundle = new Bundle();
                bundle.putString("CLIENT_PKG", "");
                msg.setData(bundle);
                mService.send(msg);
                Log.d(TAG, "Sending Message to Register Client");
                // The bound flag is set only after the register request was sent. It stops
                // bindOtaService from binding twice and makes getInstance keep returning this
                // instance.
                eloOTAServiceStatus = true;
            } catch (RemoteException e) {
                Log.e(TAG, "MSG_REGISTER_CLIENT - RemoteException", e);
            } catch (Exception e) {
                Log.e(TAG, "MSG_REGISTER_CLIENT - Exception", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "EloOTAService - Disconnected()");
            resetOTAStatus();
        }
    };

    /**
     * bindOtaService():Establish connection with the Elo OTA Service
     */
    private void bindOtaService() {
        Log.i(TAG, "bind EloOTAService");

        if (eloOTAServiceStatus) {
            Log.i(TAG, "Elo OTA Client is already bound to EloOTAService");
            return;
        }

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PKG_NAME_OTA_SERVICE,
                CMP_NAME_OTA_SERVICE));
        mContext.bindService(intent, mOTAConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregister this client from the OTA service, asking it to reboot and
     * update if the OTA succeeded and needs a reboot, then unbind.
     */
    public void unbindOtaService(Context context) {
        Log.i(TAG, "unbind EloOTAService");
        try {
            Message msg;
            if (null != mService) {
                msg = Message.obtain(null, MSG_UNREGISTER_CLIENT);
                Bundle bundle = new Bundle();
                bundle.putString("CLIENT_PKG", "");
                // The service is asked to reboot and update only when a status of 52 or a
                // succeeding completion code was seen.
                if (otaSuccessNeedReboot) {
                    bundle.putBoolean("REBOOT_AND_UPDATE", true);
                }
                msg.setData(bundle);
                mService.send(msg);
            }

            // If the unregister send throws, the unbind and the state reset are done in the catch below.
            context.unbindService(mOTAConnection);
            resetOTAStatus();
        } catch (RemoteException e) {
            Log.e(TAG, "unbindOtaService() - RemoteException", e);
            try {
                context.unbindService(mOTAConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            resetOTAStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param context caller context
     * @return true if EloOTA service is running else false
     */
    public boolean isEloOTAServiceAlive(Context context) {

        if (null == context) {
            Log.e(TAG, "isEloOTAServiceAlive: Context is null. Sending " +
                    "false");
            return false;
        }
        return isServiceRunning("com.elo.otaupdater.EloOTAService", context);
    }

    /**
     * Reset eloOTAServiceStatus, otaSuccessNeedReboot, onOTAFailure, mService and instance
     */
    private void resetOTAStatus() {
        eloOTAServiceStatus = false;
        otaSuccessNeedReboot = false;
        onOTAFailure = false;
        mService = null;
        // Clearing instance makes the next getInstance build a fresh object.
        instance = null;
    }

    /**
     * Message handler
     */
    class EloOTAUtilsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle dataBundle = msg.getData();

            // status and data are static and only overwritten by a non-empty bundle. After an
            // empty bundle, logs and forwarded text still show the previous response's values.
            if (dataBundle != null && !dataBundle.isEmpty()) {
                status = dataBundle.getString("STATUS", "");
                data = dataBundle.getInt("DATA", -1);
            } else if (dataBundle == null) {
                dataBundle = new Bundle();
            }

            Log.i(TAG, "Response From Elo OTA Server:");
            Log.i(TAG, "Response From Elo OTA Server:");
            Log.i(TAG, "Command: " + " " + msg.what + "Status: " + status +
                    "Status Code: " + data);
            // 31 and 35 are the message codes used towards the UI handler
            switch (msg.what) {
                // Each reply triggers the next request: register, then verify metadata with both
                // URLs, then pre-verification, then apply. The returned status is logged but never
                // checked, so the chain continues regardless.
                case MSG_REGISTER_CLIENT:
                    Log.i(TAG, "MSG_REGISTER_CLIENT Response: " + status);
                    // The reply bundle is reused as the request payload, so any keys the service
                    // sent are passed back along with the URLs.
                    dataBundle.putString("OTA_CONFIG_URL", otaConfigUrl);
                    dataBundle.putString("OTA_PACKAGE_URL", otaPackageUrl);
                    sendOTARequestToServer(MSG_VERIFY_OTA_METADATA,
                            dataBundle);
                    break;
                case MSG_VERIFY_OTA_METADATA:
                    Log.i(TAG, "MSG_VERIFY_OTA_METADATA Response: " + status);
                    sendOTARequestToServer(MSG_PRE_OTA_VERIFICATION, null);
                    break;
                case MSG_PRE_OTA_VERIFICATION:
                    Log.i(TAG, "MSG_PRE_OTA_VERIFICATION Response: " + status);
                    sendOTARequestToServer(MSG_APPLY_OTA, null);
                    OTAUtils.this.sendMessage(uiStatusHandler, OTA_CURRENT_STATE, status);
                    break;
                case OTA_STATUS_UPDATE:
                    Log.d(TAG, "OTA_STATUS_UPDATE - status=" + status + "/" + data);
                    // Code 52 marks a finished update that needs a reboot; the session is closed
                    // after the switch.
                    if (data == UPDATED_NEED_REBOOT) {
                        otaSuccessNeedReboot = true;
                    }
                    OTAUtils.this.sendMessage(uiStatusHandler, 31,
                            "Status update: Progress: " + data +
                            "/status: " + status);
                    break;
                case OTA_PROGRESS_UPDATE:
                    Log.d(TAG, "OTA_PROGRESS_UPDATE - Progress: " + data + "/status: " + status);
                    // Only forward progress while downloading.
                    if (status.equals("DOWNLOADING")) {
                        OTAUtils.this.sendMessage(uiStatusHandler, 31,
                                "progress update: Progress: " + data);
                    }
                    break;
                case OTA_ERROR_STATUS:
                    // An error message whose code is 0 or 52 counts as success and leads to a
                    // reboot request on unbind.
                    if (isUpdateSucceeded(data)) {
                        OTAUtils.this.sendMessage(uiStatusHandler, 35,
                                "Error Status: " + status + "/status code: " + data);
                        otaSuccessNeedReboot = true;
                        Log.d(TAG, "OTA_ERROR_STATUS: Success");
                    } else {
                        OTAUtils.this.sendMessage(uiStatusHandler, 35,
                                "Error Status: " + status + "/status code: " + data);
                        Log.d(TAG, "OTA_ERROR_STATUS - Error Status: " + status + "/status code: " + data);
                        onOTAFailure = true;
                    }
                    break;
                case OTA_COMPLETE_STATUS_CODE:
                    Log.d(TAG, "OTA_COMPLETE_STATUS_CODE - Status: " + status + "/status code: " + data);
                    OTAUtils.this.sendMessage(uiStatusHandler, 35,
                            "complete status code: Error Status: " + status + "/status code: " + data);
                    break;
                default:
                    Log.d(TAG, "Default case : handleMessage() called with: msg = [" + msg + "]");
                    super.handleMessage(msg);
            }
            // Any message that sets success-needs-reboot or failure ends the session: unbind sends
            // the reboot flag if set, then all state is reset.
            if (mContext != null && (otaSuccessNeedReboot || onOTAFailure)) {
                unbindOtaService(mContext);
            }
        }
    }

    public void getCurrentOTAState() {
        // A reply with code 10 has no case of its own in the handler and goes to the default
        // branch.
        sendOTARequestToServer(OTA_CURRENT_STATE, null);
    }
}
