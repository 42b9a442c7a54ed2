/*
 * Base for the key-management client. Every constructor runs a class-wide probe once, which sets
 * the device name and protocol level. Subclasses then send packed requests through dispatch to a
 * system binder service looked up by name. The probe asks the service for its library version, up
 * to ten times, and picks dispatchVersion from the version text; keyBoard is read again on every
 * construction. A static wait/notify lock lets one caller at a time hold the PIN pad, and static
 * helpers pack and unpack the big-endian integers used by every request and reply layout.
 */
package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2API;
import android.binder.aidl.IKMS2Callback;
import android.binder.aidl.IKMS2Remote;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

class CtKMS2Object {
    private static final String TAG = "CtKMS2Object";
    static final String SERVICE_NAME = "android.binder.kms2";
    static final String CALLBACK_SERVICE_NAME = "android.binder.kms2callback";

    private static final String jarVersion = "CTOS.CtKMS2_3.2.0";
    /**
     * Shared by all instances; set once by the probe in init.
     */
    protected static String deviceName = "";
    protected static final String device_Saturn1000P = "S1P";
    protected static final String device_Saturn1000L = "Saturn1000_Lane";
    protected static final String device_Saturn1000KC = "Saturn1000KC";
    protected static final String device_1000TR = "1000TR";
    protected static final String device_400TR = "400TR";
    protected static final String device_KI1 = "KI1";
    protected static final String device_Saturn = "Saturn";

    /**
     * Re-evaluated on every construction, after the one-time probe.
     */
    protected static boolean keyBoard;

    private static Object pinpadToken = new Object();
    /**
     * Guarded by pinpadToken's monitor in pinpadLocker and pinpadUnlocker.
     */
    private static boolean pinpadLock = false;

    /**
     * Levels rise in this order; -1 means the probe has not run.
     */
    protected static final int dispatch_20180428 = 0;
    protected static final int dispatch_20180718 = 1;
    protected static final int dispatch_20180815 = 2;
    protected static final int dispatch_full = 10;
    protected static int dispatchVersion = -1;

    /**
     * Number of version requests the probe makes before giving up.
     */
    private static final int maxInit = 10;


    /**
     * Function IDs are written as the first 2 bytes of a request via toByteArray_USHORT.
     */
    protected static final int ID_GetLibVersion = 0;
    protected static final int ID_GetLog = 2;
    protected static final int ID_KeyGetInfo = 4;
    protected static final int ID_RSAGetPublicKey = 5;
    protected static final int ID_RSAKeyEncrypt = 6;
    protected static final int ID_MultipleCMD = 7;
    protected static final int ID_KMS2Init = 8;
    protected static final int ID_KeyCheckAll = 9;
    protected static final int ID_KeyCheck = 10;
    protected static final int ID_KeyDeleteAll = 11;
    protected static final int ID_KeyDelete = 12;
    protected static final int ID_DUKPTGetKSN = 13;
    protected static final int ID_KeySwap = 14;
    protected static final int ID_UserDataWrite = 15;
    protected static final int ID_UserDataRead = 16;
    protected static final int ID_KeyWriteByTR31 = 17;
    protected static final int ID_KeyWriteByCKBB = 18;
    protected static final int ID_MAC_DEPRECATED = 19;
    protected static final int ID_DataEncrypt_DEPRECATED = 20;
    protected static final int ID_DataDecrypt_DEPRECATED = 21;
    protected static final int ID_KeyCheckGetResult = 22;
    protected static final int ID_RSAKeyPairGenerate = 23;
    protected static final int ID_CipherDatebyFixedKey = 24;
    protected static final int ID_CipherDatebyMKSK = 25;
    protected static final int ID_CipherDatebyDUKPT = 26;
    protected static final int ID_CipherDatebyAESDUKPT = 27;
    protected static final int ID_KeyDeleteOthers = 28;
    protected static final int ID_RSAGetCSR = 29;
    protected static final int ID_ECKeyPairGenerate = 31;
    protected static final int ID_ECGetPublicKey = 32;
    protected static final int ID_ECDH = 33;
    protected static final int ID_ECDSASign = 34;
    protected static final int ID_ECDSAVerify = 35;

    /**
     * These IDs also fit in 16 bits, so they use the same 2-byte header.
     */
    protected static final int ID_VirtualGetPIN_DEPRECATED = 0xFF02;
    protected static final int ID_VirtualGetPINbyFixedKey = 0xFF03;
    protected static final int ID_VirtualGetPINbyMKSK = 0xFF04;
    protected static final int ID_VirtualGetPINbyDUKPT = 0xFF05;
    protected static final int ID_VirtualGetPINbyAESDUKPT = 0xFF06;
    protected static final int ID_GetPINFromKBDbyFixedKey = 0xFF07;
    protected static final int ID_GetPINFromKBDbyMKSK = 0xFF08;
    protected static final int ID_GetPINFromKBDbyDUKPT = 0xFF09;
    protected static final int ID_GetPINFromKBDbyAESDUKPT = 0xFF0A;
    protected static final int ID_GetPinFromKBD_DEPRECATED = 0xFF0B;
    protected static final int ID_SwipeGetPIN_DEPRECATED = 0xFF10;
    protected static final int ID_SwipeGetPINbyFixedKey = 0xFF0C;
    protected static final int ID_SwipeGetPINbyMKSK = 0xFF0D;
    protected static final int ID_SwipeGetPINbyDUKPT = 0xFF0E;
    protected static final int ID_SwipeGetPINbyAESDUKPT = 0xFF0F;


    /**
     * Blocks while pinpadLock is true, then sets it under the same lock, so two callers never both
     * take the free pad. An interrupt is only logged, and waiting resumes.
     */
    protected static void pinpadLocker() {
        synchronized (pinpadToken) {
            while (pinpadLock) {
                try {
                    pinpadToken.wait();
                } catch (InterruptedException e) {
                    CtKMS2Log.d(TAG, e.toString());
                }
            }
            pinpadLock(true);
        }
    }

    protected static void pinpadLock(boolean lock) {
        // Writes the flag with no lock of its own; the locker and unlocker call it while holding
        // pinpadToken.
        pinpadLock = lock;
    }

    /**
     * Clears the flag, then wakes a single waiter.
     */
    protected static void pinpadUnlocker() {
        synchronized (pinpadToken) {
            pinpadLock(false);
            pinpadToken.notify();
        }
    }

    private void init() {
        byte[] BufInput = new byte[0];
        int nCount = 0;
        // Class-level lock so concurrent first constructions probe only once.
        synchronized (CtKMS2Object.class) {
        if (dispatchVersion == -1) {
            deviceName = "Saturn";
            // Defaults stay if every attempt fails, and since the level is no longer -1, later
            // instances do not probe again.
            dispatchVersion = dispatch_20180428;
            CtKMS2Log.d(TAG, "Start get deviceName");
            // Matches against the text of all system properties; the first matching constant wins,
            // so the check order matters.
            String properties = System.getProperties().toString();

            CtKMS2Log.d(TAG, "properties: " + properties);
            if (properties.contains(device_400TR))
                deviceName = device_400TR;
            else if (properties.contains(device_KI1))
                deviceName = device_KI1;
            else if (properties.contains(device_Saturn1000KC))
                deviceName = device_Saturn1000KC;
            else if (properties.contains(device_Saturn1000P))
                deviceName = device_Saturn1000P;

            nCount = maxInit;
            // Stops at the first success; each failure logs and sleeps 500 ms, so up to about 5
            // seconds of waiting.
            while (nCount > 0) {
                CtKMS2Log.d(TAG, "Start getVersion: " + nCount);
                nCount--;
                try {
                    BufInput = dispatch(toByteArray_USHORT(ID_GetLibVersion), 128);

                    // Reply is a 2-byte length, then that many version text bytes.
                    String version = new String(BufInput, 2, toShort16(BufInput, 0));

                    CtKMS2Log.d(TAG, "version: " + version);
                    // More than two dash-separated parts means full support. Otherwise the second
                    // part is read as yyyyMMdd: "x-20190101" is before 20200430 but not before
                    // 20180815, so dispatch_20180815. Dates before 20180718 keep
                    // dispatch_20180428, and a missing or unparsable date throws and is retried.
                    String[] versionSplit = version.split("-");
                    if (versionSplit.length > 2) {
                        CtKMS2Log.d(TAG, "target: " + versionSplit[2]);
                        dispatchVersion = dispatch_full;
                    } else {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                        Date LibDate = format.parse(versionSplit[1]);
                        Date Thres_open = format.parse("20200430");
                        Date Thres_20180815 = format.parse("20180815");
                        Date Thres_20180718 = format.parse("20180718");
                        Date Thres_20201216 = format.parse("20201216");

                        if (LibDate.compareTo(Thres_open) >= 0) {
                            dispatchVersion = dispatch_full;
                            // The lane device constant with a library date before 20201216 stays
                            // at dispatch_20180815.
                            if (properties.contains(device_Saturn1000L) && LibDate.compareTo(Thres_20201216) < 0) {
                                CtKMS2Log.d(TAG, "device: " + device_Saturn1000L);
                                dispatchVersion = dispatch_20180815;
                            }
                        } else if (LibDate.compareTo(Thres_20180815) >= 0) {
                            dispatchVersion = dispatch_20180815;
                        } else if (LibDate.compareTo(Thres_20180718) >= 0) {
                            dispatchVersion = dispatch_20180718;
                        }
                    }
                    break;
                } catch (Exception e) {
                    CtKMS2Log.e(TAG, "init failed" + e.toString());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ee) {
                    }
                }
            }
            Log.d(TAG, "jarVersion: " + jarVersion);
            Log.d(TAG, "deviceName: " + deviceName);
            Log.d(TAG, "dispatchVersion: " + dispatchVersion);
        }
        }
        // getBoolean falls back to false on any reflection failure.
        keyBoard = getBoolean("persist.vendor.dev.Keyboard", false);

        // These two device constants force keyBoard on, whatever the property says.
        if (deviceName.equals(device_Saturn1000P) || deviceName.equals(device_Saturn1000KC)) {
            keyBoard = true;
        }

        Log.d(TAG, "KeyBoard : " + (keyBoard ? "USE" : "NOT SUPPORTED"));
    }

    CtKMS2Object() {
        init();
    }

    private static boolean getBoolean(String key, boolean def) {
        // Reads android.os.SystemProperties.getBoolean by reflection; any exception returns def.
        boolean ret = def;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getBoolean", String.class, boolean.class);
            ret = (Boolean) get.invoke(null, key, def);
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting system property: ", e);
            ret = def;
        }
        return ret;
    }

    protected byte[] dispatch(byte[] baInBuf, int OutputSize) throws CtKMS2Exception {
        // The service fills a buffer of OutputSize bytes, and the whole buffer is returned
        // whatever Outlen reports.
        byte[] baOutBuf = new byte[OutputSize];
        int result = 0;
        int[] Outlen = new int[1];

        // buffers may carry key material, so only their sizes are logged
        CtKMS2Log.d("CtKMS2Object", "baInBuf: " + baInBuf.length + " bytes");
        try {
            // SecurityException maps to PERMISSION_DENIED and any other failure, including service
            // lookup, to GETIKMS2API_FAIL; a nonzero result becomes the thrown error code.
            result = getIKMS2API().dispatch(baInBuf, baOutBuf, Outlen);
        } catch (SecurityException e) {
            throw new CtKMS2Exception(CtKMS2Exception.PERMISSION_DENIED, "insufficient permissions");
        } catch (Exception e) {
            CtKMS2Log.e(TAG, "dispatch: " + e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, e.toString());
        }

        if (result == 0) {
            CtKMS2Log.d("CtKMS2Object", "baOutBuf: " + baOutBuf.length + " bytes");
            return baOutBuf;
        } else {
            throw new CtKMS2Exception(result);
        }
    }

    protected void dispatch(byte[] inbuf) throws CtKMS2Exception {
        // For requests that expect no output bytes.
        dispatch(inbuf, 0);
    }

    protected void setCallbacktoS(IKMS2Callback cb) throws CtKMS2Exception {
        try {
            // Any failure is rethrown as GETIKMS2REMOTE_FAIL.
            getIKMS2Remote().setCallback(cb);
        } catch (Exception e) {
            CtKMS2Log.e(TAG, "setCallbacktoS_I: " + e.toString());
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2REMOTE_FAIL, "KMS2Remote is incorrect");
        }
    }

    protected void setCallbacktoS(CtKMS2Callback cb) {
        try {
            // Tries setCallback2 first; any return other than 0x12345678 falls back to registering
            // the older callback.
            int success = getIKMS2Remote().setCallback2(cb.getCallback2());
            if (success != 0x12345678) {
                getIKMS2Remote().setCallback(cb.getCallback());
            }
        } catch (Exception e) {
            // Failures here are only logged; the caller gets no exception.
            CtKMS2Log.e(TAG, "setCallbacktoS_C: " + e.toString());
            try {
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2REMOTE_FAIL, "KMS2Remote is incorrect");
            } catch (Exception ee) {
            }
        }
    }

    protected IKMS2API getIKMS2API() throws Exception {
        Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
        Method getServiceBinder = ServiceManager.getMethod("getService", String.class);
        // The service is looked up again on every call. getService is static, so the receiver
        // passed to invoke is ignored.
        IBinder binder = (IBinder) getServiceBinder.invoke(new Object(), new String(SERVICE_NAME));

        if (binder == null) {
            throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL, "KMS2API is null");
        } else {
            return IKMS2API.Stub.asInterface(binder);
        }
    }

    protected IKMS2Remote getIKMS2Remote() throws CtKMS2Exception {
        try {
            Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
            Method getServiceBinder = ServiceManager.getMethod("getService", String.class);
            // A null binder or any lookup exception ends in GETIKMS2REMOTE_FAIL.
            IBinder binder = (IBinder) getServiceBinder.invoke(new Object(), new String(CALLBACK_SERVICE_NAME));

            if (binder != null)
                return IKMS2Remote.Stub.asInterface(binder);
        } catch (Exception e) {
            CtKMS2Log.e(TAG, "getIKMS2Remote: " + e.toString());
        }
        throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2REMOTE_FAIL, "KMS2Remote is null");
    }

    protected static Activity getActivity() throws CtKMS2Exception {
        Activity result = null;
        try {
            // Reads ActivityThread's private mActivities map by reflection; when several records
            // are not paused, the last one iterated wins.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null);

            Field activitiesField = Class.forName("android.app.ActivityThread").getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object map = activitiesField.get(activityThread);
            Collection values = ((ArrayMap) map).values();

            for (Object activityRecord : values) {
                Field pausedField = activityRecord.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecord.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    result = (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            CtKMS2Log.e(TAG, "getActivity: " + e.toString());
        }

        if (result != null) {
            return result;
        } else {
            // No match or any reflection failure gives JAR_ERROR.
            throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR, "getActivity is null");
        }
    }

    protected String getHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte value : b) {
            int v = value & 0xFF;
            // Adding 256 forces three hex digits, and substring drops the leading 1: 0x0A becomes
            // 266, "10a", "0a", then "0A".
            String hv = Integer.toString(v + 256, 16).substring(1);
            sb.append(hv);
        }
        return sb.toString().toUpperCase();
    }

    static byte[] toByteArray_USHORT(int n) {
        byte[] b = new byte[2];
        // Big-endian low 16 bits; 0x1234 gives {0x12, 0x34}, and higher bits drop, so 70000
        // encodes as 0x1170.
        b[0] = (byte) ((n >> 8) & 0xff);
        b[1] = (byte) (n & 0xff);

        return b;
    }

    static byte[] toByteArray_UINT(int n) {
        byte[] b = new byte[4];
        // Big-endian, most significant byte first.
        b[0] = (byte) ((n >> 24) & 0xff);
        b[1] = (byte) ((n >> 16) & 0xff);
        b[2] = (byte) ((n >> 8) & 0xff);
        b[3] = (byte) (n & 0xff);

        return b;
    }

    static int toInt(byte[] b, int index) {
        // Inverse of toByteArray_UINT; needs index + 3 inside the array.
        return (((b[index + 3] & 0xff) << 0) |
                ((b[index + 2] & 0xff) << 8) |
                ((b[index + 1] & 0xff) << 16) |
                ((b[index] & 0xff) << 24));
    }

    static short toShort16(byte[] b, int index) {
        // Big-endian and signed: bytes 0x80 0x00 give -32768, so lengths of 0x8000 and up come
        // back negative.
        return (short) (((b[index] & 0xff) << 8) | (b[index + 1] & 0xff));
    }

    static byte toBYTE(int n) {
        return (byte) (n & 0xff);
    }
}
