/*
 * Static helpers: a timestamped session label, a random alphanumeric session id, JSON parsing that
 * reports failure with a toast, and a red bold toast shown at the top left.
 */
package vmos.vitamojo.common.utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VMOSUtils {

    public static String getSessionHash(String version) {
        // Pattern MM-dd/HH:mm:ss with the UK locale gives month-day and 24-hour time with seconds
        // but no year, so the result is the version, an underscore and that stamp.
        String currentDateTime = new SimpleDateFormat("MM-dd/HH:mm:ss", Locale.UK).format(new Date());
        return version + "_" + currentDateTime;
    }

    public static String generateRandomSessionId(int length) {
        // Create a string containing lowercase and uppercase letters, and digits
        String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        // Lengths below 1 throw IllegalArgumentException. Each character is drawn independently
        // from the 62 letters and digits, so length 8 gives 62^8, about 2.18e14, possible ids.
        if (length < 1) throw new IllegalArgumentException();

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int randomIndex = random.nextInt(characters.length());
            sb.append(characters.charAt(randomIndex));
        }
        return sb.toString();
    }

    /**
     * Returns null when the string is not valid JSON, after printing the stack trace and showing a
     * toast, so callers must check for null.
     */
    public static JSONObject parseJSON(Context context, String jsonString) {
        JSONObject json = null;

        try {
            json = new JSONObject(jsonString);

            System.out.println();

        } catch (JSONException e) {
            e.printStackTrace();
            showToast(context, "Oops, something went wrong");

        }
        return json;
    }

    /**
     * The message is placed inside font and bold tags before Html.fromHtml parses it, so any
     * markup within the message is interpreted as HTML too.
     */
    public static void showToast(Context context, String message) {
        //add html font style and bold
        Spanned outputString = Html.fromHtml("<font color='#FF0000' ><b>" + message + "</b></font>");
        //show toast with html font style
        Toast toast = Toast.makeText(context, outputString, Toast.LENGTH_LONG);
        // TOP|LEFT gravity with zero offsets pins the toast to the top-left corner.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.show();
    }

}
