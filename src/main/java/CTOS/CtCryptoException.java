/*
 * Unchecked exception carrying a crypto status code: the constructor maps the two known codes to
 * fixed text, logs any other code and gives it a generic text. showStatus logs that text, and
 * getError returns the raw code.
 */
package CTOS;

import android.util.Log;

public class  CtCryptoException extends Exception {
    public static final int OK = 0;

    /**
     * Both error codes sit in the 0x800 range, so INVALID_PARA is 0x801 and HALT_FAULT is 0x802.
     */
    public static final int Crypto_INVALID_PARA = 0x800 + 0x01;

    public static final int Crypto_HALT_FAULT = 0x800 + 0x02;

    private int istatus;
    private String status;

    private static final String TAG = "CtCryptoException";

    public CtCryptoException( int iRet ) {
        istatus = iRet;

        switch( iRet ) {
            case Crypto_INVALID_PARA:
                status = "Crypto INVALID PARA";
                break;
            case Crypto_HALT_FAULT:
                status = "Crypto HALT FAULT";
                break;
            default:
                Log.e(TAG, String.format("ret = %d", iRet));
                status = "Crypto Exception Default";
        }
    }

    public void showStatus() {
        Log.e(TAG, status);
    }

    public int getError() {
        return istatus;
    }
}
