/*
 * Carries the outcome of a quick settings Wi-Fi or Bluetooth toggle back to the app. CybeTra's
 * toggleWifi and toggleBT wrap the caller's handler in this receiver and send it in the service
 * intent. When the service reports back, onReceiveResult reads the result and action from the
 * Bundle and posts one message to that handler.
 */
package com.cybetra.homesdk.cybetra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.cybetra.homesdk.common.PrintLog;

/**
 * Turns the quick settings service's result Bundle into a handler message for Wi-Fi or Bluetooth,
 * using the response codes defined in CybeTra.
 */
class QuickSettingResultReceiver extends ResultReceiver {
    public static final String TAG = "CybeTra API";
    private final Handler handler;
    private static final String RESULT = "Result";
    private static final String ACTION = "Action";
    /**
     * ACTION_SUCCEED is compared with the result code, while the four values below it are compared
     * with the Result entry of the Bundle.
     */
    private static final int ACTION_SUCCEED = 0;
    private static final int QS_BT_WIFI_ENABLE = 1;
    private static final int QS_BT_WIFI_DISABLE = 2;
    private static final int QS_BT_WIFI_ALREADY_ENABLE = 3;
    private static final int QS_BT_WIFI_ALREADY_DISABLE = 4;
    private static final String ENABLE_DISABLE_QS_WIFI = "ENABLE_QS_WIFI";
    private static final String ENABLE_DISABLE_QS_BT = "ENABLE_QS_BT";


    /**
     * The same handler both runs onReceiveResult, since ResultReceiver posts to it, and receives
     * the message built there.
     */
    public QuickSettingResultReceiver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        Log.d(TAG, "onReceiveResult: resultCode :- " + resultCode + " resultData:- " + resultData);
        // Any other result code, or a missing Bundle, produces no message, so the caller hears
        // nothing.
        if(resultCode == ACTION_SUCCEED && resultData != null){
            // A missing Result reads as 0, which matches none of the named values and falls to the
            // final else; for example a Bluetooth action with no Result reports "Quick settings
            // Bluetooth disabled".
            int result = resultData.getInt(RESULT, 0);
            String action = resultData.getString(ACTION);
            // A null action also produces no message.
            if(action != null){
                Log.d(TAG, "onReceiveResult: action :- " + action + " result:- " + result);
                // Any action other than ENABLE_QS_BT, not only ENABLE_QS_WIFI, is reported with
                // the Wi-Fi code.
                if (action.equals(ENABLE_DISABLE_QS_BT)){
                    if(result == QS_BT_WIFI_ALREADY_ENABLE){
                        sendMessage(handler, CybeTra.QS_BT_RESPONSE_CODE, "Quick settings bluetooth option is already enabled");
                    }else if(result == QS_BT_WIFI_ALREADY_DISABLE){
                        sendMessage(handler, CybeTra.QS_BT_RESPONSE_CODE, "Quick settings bluetooth option is already disabled");
                    }else if(result == QS_BT_WIFI_ENABLE){
                        sendMessage(handler, CybeTra.QS_BT_RESPONSE_CODE, "Quick settings Bluetooth enabled");
                    }else{
                        sendMessage(handler, CybeTra.QS_BT_RESPONSE_CODE, "Quick settings Bluetooth disabled");
                    }
                }else {
                    if(result == QS_BT_WIFI_ALREADY_ENABLE){
                        sendMessage(handler, CybeTra.QS_WIFI_RESPONSE_CODE, "Quick settings wifi option is already enabled");
                    }else if(result == QS_BT_WIFI_ALREADY_DISABLE){
                        sendMessage(handler, CybeTra.QS_WIFI_RESPONSE_CODE, "Quick settings wifi option is already disabled");
                    }else if(result == QS_BT_WIFI_ENABLE){
                        sendMessage(handler, CybeTra.QS_WIFI_RESPONSE_CODE, "Quick settings Wi-Fi enabled");
                    }else{
                        sendMessage(handler, CybeTra.QS_WIFI_RESPONSE_CODE, "Quick settings Wi-Fi disabled");
                    }
                }
            }
        }
    }

    /**
     * With a null handler nothing is sent and only an error is logged.
     */
    protected void sendMessage(Handler handler, int what, String msg) {
        if (handler != null) {
            Message msgObj = handler.obtainMessage();
            msgObj.what = what;
            Bundle b = new Bundle();
            // The text is keyed by the code as a decimal string, for example "340" for Bluetooth,
            // so a handler reads it with getString(String.valueOf(msg.what)).
            b.putString(Integer.toString(what), msg);
            msgObj.setData(b);
            handler.sendMessage(msgObj);
        } else {
            PrintLog.e("sendMessage : Handler is null");
        }

    }

}
