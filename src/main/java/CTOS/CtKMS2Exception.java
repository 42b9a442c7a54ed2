/*
 * Carries a KMS2 status code and message. The single-code constructor sets a fixed message for
 * four library-side codes. For any other code it asks the KMS2 service for log text through a
 * dispatch call reached by reflection, keeping a fallback message if that fails. The other
 * constructors take the message or an error block ID from the caller and skip the service call.
 */
package CTOS;

import android.binder.aidl.IKMS2API;
import android.os.IBinder;

import java.lang.reflect.Method;

public class CtKMS2Exception extends Exception {
    private static final String TAG = "CtKMS2Exception";
    public static final int OK = 0;
    public static final int INVALID_PARA = 10497;
    public static final int FAIL = 10498;
    public static final int SYSTEM_ERROR = 10499;
    public static final int NOT_OWNER = 10500;
    public static final int KEY_NOT_EXIST = 10501;
    public static final int KEYTYPE_INCORRECT = 10502;
    public static final int KEY_NOT_ALLOWED = 10503;
    public static final int KEY_VERIFY_INCORRECT = 10504;
    public static final int NOT_SUPPORTED = 10505;
    public static final int INSUFFICIENT_BUFFER = 10509;
    public static final int DUKPT_KEY_NOT_GENERATED = 10510;
    public static final int GET_PIN_ABORT = 10511;
    public static final int GET_PIN_TIMEOUT = 10512;
    public static final int GET_PIN_NULL_PIN = 10513;
    public static final int KEY_VALUE_NOT_UNIQUE = 10515;
    public static final int KEY_TYPE_NOT_MATCH = 10516;
    public static final int DUKPT_KEY_EXPIRED = 10517;
    public static final int PURPOSE_NOT_UNIQUE = 10518;
    public static final int PINPAD_WIDTH_HEIGHT_NULL = 10519;
    public static final int MULTIPLECMD_ID_ERROR = 10522;
    public static final int MULTIPLECMD_CLASS_ERROR = 10523;
    public static final int MULTIPLECMD_CMD_FAIL = 10524;
    public static final int JAVAKMS_INVALID = 10672;
    public static final int GETIKMS2API_FAIL = 10673;
    public static final int GETIKMS2REMOTE_FAIL = 10674;
    public static final int JAR_ERROR = 10675;
    public static final int PERMISSION_DENIED = 10676;
    /**
     * Returned by getMessage and toString in place of Throwable's own detail message, which is
     * never set.
     */
    private String msg;
    private int istatus;
    /**
     * Set only by the two-int constructor; zero otherwise.
     */
    private int errorBlock_ID;
    static final String SERVICE_NAME = "android.binder.kms2";

    public CtKMS2Exception(int _istatus) {
        this.msg = "";
        this.istatus = _istatus;
        if ((_istatus == JAVAKMS_INVALID || _istatus == GETIKMS2API_FAIL
                || _istatus == GETIKMS2REMOTE_FAIL || _istatus == JAR_ERROR)) {
            this.msg = "kms jar is incorrect";
        }
        // An empty message here means the code was not one of the four library codes.
        if (this.msg.equals("")) {
            this.msg = "not supported GetLog function";
            try {
                byte[] got = new byte[2048];
                int[] lGot = new int[1];

                // Request {0, 2} fills got with a big-endian two-byte length followed by the text
                // from offset 2. If the service is absent, getIKMS2API returns null and the
                // resulting exception is caught, leaving the fallback message. A length of 0x8000
                // or more turns negative after the short cast and is caught the same way.
                this.getIKMS2API().dispatch(new byte[] { 0, 2 }, got, lGot);
                this.msg = new String(got, 2, (short) (((got[0] & 0xff) << 8) | (got[1] & 0xff)));
            } catch (Exception e) {
                CtKMS2Log.e("CtKMS2Exception", e.toString());

            }
        }
        CtKMS2Log.e("CtKMS2Exception", "[" + _istatus + ", 0x" + Integer.toHexString(_istatus).toUpperCase() + "]: " + this.msg);
    }

    /**
     * Records the block ID with an empty message, and does no logging or service call.
     */
    public CtKMS2Exception(int _istatus, int errorBlockID) {
        this.msg = "";
        this.istatus = _istatus;
        this.errorBlock_ID = errorBlockID;
    }

    public CtKMS2Exception(int _istatus, String _msg) {
        this.istatus = _istatus;
        this.msg = _msg;
        CtKMS2Log.e("CtKMS2Exception_", "[" + _istatus + ", 0x" + Integer.toHexString(_istatus).toUpperCase() + "]: " + this.msg);
    }

    @Deprecated
    public void showStatus() {
        CtKMS2Log.e("CtKMS2Exception", "KMS2 Exception Default");
    }

    public int getErrorCode() {
        return this.istatus;
    }

    @Deprecated
    public int getError() {
        return this.getErrorCode();
    }

    public int getErrorBlockId() {
        return this.errorBlock_ID;
    }

    public String getMessage() {
        return this.msg;
    }

    public String toString() {
        return "CTOS.CtKMS2Exception: " + this.getMessage();

    }

    @Deprecated
    public String log() {
        return this.getMessage();

    }

    /**
     * Reaches ServiceManager.getService by reflection. The method is static, so the Object passed
     * as receiver is ignored. Returns null when the service is missing or the lookup throws.
     */
    private IKMS2API getIKMS2API() {
        try {
            Method method = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
            IBinder s = (IBinder) method.invoke(new Object(), new String("android.binder.kms2"));
            if (s != null) {
                return IKMS2API.Stub.asInterface(s);
            }
        } catch (Exception e) {
            CtKMS2Log.e("CtKMS2Exception", e.toString());
        }
        CtKMS2Log.e("CtKMS2Exception", "KMS2API is null");
        return null;
    }
}
