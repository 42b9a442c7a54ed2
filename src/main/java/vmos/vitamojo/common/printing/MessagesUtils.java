package vmos.vitamojo.common.printing;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Text for the printer's job result codes and for the exceptions of printer calls, as Printing and
 * PrinterUtils report them to the page and the logs.
 */
public class MessagesUtils {

    /**
     * Codes 0 and 32 are the printer's success results. Printing puts the decoded printer status
     * (statusMessage) after this text itself.
     */
    public static String getCodeResult(int code, String statusMessage, Context context) {
        if (code == 0 || code == 32) {
            return "Printed (code " + code + ")";
        }
        return "Print failed (code " + code + ")";
    }

    /**
     * Names the printer call that failed, with the printer's error status for printer errors.
     */
    public static String createExceptionMessage(Exception e, String method, Context context) {
        if (e instanceof Epos2Exception) {
            return method + " failed: printer error status " + ((Epos2Exception) e).getErrorStatus();
        }
        return method + " failed: " + e;
    }
}
