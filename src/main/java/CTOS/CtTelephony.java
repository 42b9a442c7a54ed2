/*
 * Wraps a telephony binder service found by name through CtTelephonyBinder and forwards each query
 * to it. The constructor tries one lookup. Each public method first calls initCheck, which reuses
 * the proxy or, if init_flag is false, retries the lookup up to 20 more times a second apart; if
 * that still fails, the method returns its default of null, -1 or false. A DeadObjectException
 * triggers one fresh lookup and a repeat of the same call, while any other RemoteException becomes
 * a RuntimeException.
 */
package CTOS;

import android.binder.aidl.ITelephonyService;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.UiccCardInfo;
import android.util.Log;

import java.util.List;

public class CtTelephony {
    /*************************************************************/
    /**			Constant declaration							**/
    /*************************************************************/
    private final static String _VERSION = "0.0.8";
    /*************************************************************/
    /***				Private Variable declaration				**/
    /*************************************************************/
    private static final String TAG = "CtTelephony SDK";
    private static final String SERVICE_NAME = "android.binder.TelephonyService";

    private android.content.Context mContext = null;
    private android.binder.aidl.ITelephonyService mService = null;
    private CtTelephonyBinder ctBinder = new CtTelephonyBinder();
    /**
     * Set true only when a binder is found and cast; initService leaves it unchanged when a found
     * binder casts to null.
     */
    private boolean init_flag = false;

    public CtTelephony(Context context) {
        Log.d(TAG, "version : " + _VERSION);
        // times 0 means a single lookup with no waiting, so construction does not block when the
        // service is absent.
        initService(0);
    }

    /**
     * Looks up the service with times retries and casts the binder to the interface; returns 0 on
     * success and -1 on either failure.
     */
    private int initService(int times) {
        if(ctBinder.getAPIService(SERVICE_NAME, times) == 0) {
            mService = android.binder.aidl.ITelephonyService.Stub.asInterface(ctBinder.getBinder());
            if(mService != null) {
                init_flag = true;
                return 0;
            }
        }
        else {
            init_flag = false;
            Log.d(TAG, "init timeout");
        }
        return -1;
    }

    private int initCheck(String tag) {
        Log.d(TAG, "Call " + tag);
        if(init_flag == false) {
            Log.d(TAG, "Check service");
            // 20 means up to 21 lookups and about 20 seconds of sleep before giving up.
            return initService(20);
        }
        else
            return 0;
    }

    public String getDeviceId(int slotIndex) {
        String deviceId = null;
        try {
            if(initCheck("getDeviceId") == 0)
                deviceId = mService.getDeviceId(slotIndex);
        } catch (DeadObjectException e) {
            // DeadObjectException extends RemoteException, so it must be caught first or this path
            // would never run. After one fresh lookup the call repeats itself; if that lookup
            // failed, init_flag is false and the repeat's initCheck waits for the service. It
            // returns only once a call ends without DeadObjectException.
            initService(0);
            return getDeviceId(slotIndex);
        } catch (RemoteException e) {
            // Other remote failures are not retried.
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return deviceId;
    }

    public String getImei() {
        String imei = null;
        try {
            // Asks the service for its own slot index first, so two remote calls are made; a
            // DeadObjectException from either restarts both.
            if(initCheck("getImei") == 0)
                imei = mService.getImei(mService.getSlotIndex());
        } catch (DeadObjectException e) {
            initService(0);
            return getImei();
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return imei;
    }

    public String getImei(int slotIndex) {
        String imei = null;
        try {
            if(initCheck("getImei") == 0)
                imei = mService.getImei(slotIndex);
        } catch (DeadObjectException e) {
            initService(0);
            return getImei(slotIndex);
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return imei;
    }

    public String getSubscriberId() {
        String imsi = null;
        try {
            if(initCheck("getSubscriberId") == 0) {
                // Goes through the public getSlotIndex and subscription lookup, each with its own
                // initCheck and recovery; a slot with no active subscription leaves the result
                // null.
                SubscriptionInfo subInfo = getActiveSubscriptionInfoForSimSlotIndex(getSlotIndex());
                if(subInfo != null) {
                    int subId = subInfo.getSubscriptionId();
                    imsi = mService.getSubscriberId(subId);
                }
            }
        } catch (DeadObjectException e) {
            initService(0);
            return getSubscriberId();
        } catch (RemoteException e) {
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return imsi;
    }

    public String getSubscriberId(int subId) {
        String imsi = null;
        try {
            if(initCheck("getSubscriberId") == 0)
                imsi = mService.getSubscriberId(subId);
        } catch (DeadObjectException e) {
            initService(0);
            return getSubscriberId(subId);
        } catch (RemoteException e) {
            // Here and in the methods below, the lookup is redone before throwing, so the next
            // call starts with a fresh proxy if the service is present, or waits in initCheck if
            // it is not.
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return imsi;
    }

    public int getSlotIndex() {
        int slot = -1;
        try {
            // slot stays -1 when the service cannot be reached.
            if(initCheck("getSlotIndex") == 0)
                slot = mService.getSlotIndex();
        } catch (DeadObjectException e) {
            initService(0);
            return getSlotIndex();
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return slot;
    }

    public List<UiccCardInfo> getUiccCardsInfo() {
        List<UiccCardInfo> cardInfos = null;
        try {
            if(initCheck("getUiccCardsInfo") == 0)
                cardInfos = mService.getUiccCardsInfo();
        } catch (DeadObjectException e) {
            initService(0);
            return getUiccCardsInfo();
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return cardInfos;
    }

    public SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slot) {
        SubscriptionInfo info = null;
        try {
            if(initCheck("getActiveSubscriptionInfoForSimSlotIndex") == 0)
                info = mService.getActiveSubscriptionInfoForSimSlotIndex(slot);
        } catch (DeadObjectException e) {
            initService(0);
            return getActiveSubscriptionInfoForSimSlotIndex(slot);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return info;
    }

    public String sendATCommand(String cmd, int subId) {
        String info = null;
        try {
            if(initCheck("sendATCommand") == 0)
                info = mService.sendATCommand(cmd, subId);
        } catch (DeadObjectException e) {
            initService(0);
            return sendATCommand(cmd, subId);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return info;
    }

    public boolean setPreferredNetworkType(int NetworkType, int subId) {
        boolean flag = false;
        try {
            if(initCheck("setPreferredNetworkType") == 0)
                flag = mService.setPreferredNetworkType(NetworkType, subId);
        } catch (DeadObjectException e) {
            initService(0);
            return setPreferredNetworkType(NetworkType, subId);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return flag;
    }

    public int getPreferredNetworkType(int subId) {
        int retVal = -1;
        try {
            if(initCheck("getPreferredNetworkType") == 0)
                retVal = mService.getPreferredNetworkType(subId);
        } catch (DeadObjectException e) {
            initService(0);
            return getPreferredNetworkType(subId);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return retVal;
    }

    public int setDataPreferrence(int enable) {
        int retval = -1;
        try {
            // Returns -1 when the service cannot be reached; any other value comes from the
            // service.
            if(initCheck("setDataPreferrence") == 0)
                retval = mService.setDataPreferrence(enable);

        } catch (DeadObjectException e) {
            initService(0);
            return setDataPreferrence(enable);
        } catch (RemoteException e) {
            initService(0);
            throw new RuntimeException("Failed to call telephony manager", e);
        }
        return retval;
    }
}
