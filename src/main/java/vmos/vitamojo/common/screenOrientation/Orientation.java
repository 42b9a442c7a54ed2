package vmos.vitamojo.common.screenOrientation;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.objects.Configuration;
import vmos.vitamojo.common.payment.JavaScriptRunner;

public class Orientation {

    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_ERROR = "error";

    private final Configuration configuration;
    private final Activity activity;
    private JavaScriptRunner javaScriptRunner;

    public Orientation(Activity activity, JavaScriptRunner javaScriptRunner, Configuration configuration) {
        this.activity = activity;
        this.javaScriptRunner = javaScriptRunner;
        this.configuration = configuration;

        applyInitialOrientation();
    }

    /**
     * Apply the orientation setting from the configuration during initialization.
     */
    private void applyInitialOrientation() {
        String orientation = configuration.getWebSettings().getOrientation();

        if (orientation != null) {
            setOrientation(orientation);
        } else {
            Log.d(KEY_ORIENTATION, "Orientation setting is null, applying default.");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Handle the update from the JavaScript interface for orientation changes.
     *
     * @param data JSON string containing orientation data and callbacks.
     */
    public void handleOrientationUpdate(String data) {
        String errorHandler = "";

        try {
            // Parse the JSON data into a JSONObject
            JSONObject jsonObject = new JSONObject(data);

            // Extract data from JSONObject
            String orientation = jsonObject.getString(KEY_ORIENTATION);
            String successHandler = jsonObject.optString(KEY_SUCCESS);
            errorHandler = jsonObject.optString(KEY_ERROR);
            // Apply the new orientation
            if (!setOrientation(orientation)) {
                triggerErrorHandler(errorHandler, "Invalid orientation value");
            } else {
                triggerSuccessHandler(successHandler);
            }

        } catch (JSONException e) {
            // JSON is invalid
            String errorMessage = "Invalid JSON data: " + e.getMessage();
            triggerErrorHandler(errorHandler, errorMessage);
        } catch (Exception e) {
            // Handle other errors
            String errorMessage = "Error processing orientation update: " + e.getMessage();
            triggerErrorHandler(errorHandler, errorMessage);
        }
    }

    /**
     * Set the orientation of the activity based on the given string.
     *
     * @param orientation The orientation string ("LANDSCAPE", "PORTRAIT", etc.).
     */
    private boolean setOrientation(String orientation) {

        switch (orientation) {
            case "LANDSCAPE":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return true;
            case "REVERSE_LANDSCAPE":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                return true;
            case "PORTRAIT":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            case "REVERSE_PORTRAIT":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                return true;
            default:
                Log.d(KEY_ORIENTATION, "Unexpected orientation setting: " + orientation);
                return false;
        }

    }

    /**
     * Trigger the success handler for orientation change.
     *
     * @param successHandler The success handler function name.
     */
    private void triggerSuccessHandler(String successHandler) {
        if (successHandler != null && !successHandler.isEmpty()) {
            String javascript = successHandler + "(\"Orientation updated successfully\")";
            javaScriptRunner.evaluateJavascript(javascript, true, "Orientation updated successfully");
        }
    }

    /**
     * Trigger the error handler for orientation change.
     *
     * @param errorHandler The error handler function name.
     * @param errorMessage The error message to pass to the handler.
     */
    private void triggerErrorHandler(String errorHandler, String errorMessage) {
        if (errorHandler != null && !errorHandler.isEmpty()) {
            // Quote and escape the message so it stays a valid JavaScript string literal
            String javascript = errorHandler + "(" + JSONObject.quote(errorMessage) + ")";
            javaScriptRunner.evaluateJavascript(javascript, false, errorMessage);
        }
    }
}
