/*
 * Bridges calls from page JavaScript into native code. Each method exposed with
 * @JavascriptInterface parses its string argument with VMOSUtils.parseJSON where needed and hands
 * the work to the shared JavaScriptRuntimeAction. It then returns a small JSON string that the
 * page can inspect. For most methods success is the fixed { "success": true } text, while failures
 * are reported to Dynatrace and returned as an escaped error object built by createErrorMessage. A
 * few methods instead return data directly (settings, printer list, app data), a boolean, or
 * nothing. WebView calls these methods on its own background thread, so work that must touch views
 * is posted to the UI thread.
 */
package vmos.vitamojo.common;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.microsoft.appcenter.utils.HandlerUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.exceptions.InvalidOrderException;
import vmos.vitamojo.common.exceptions.ScannerNotConnectedException;
import vmos.vitamojo.common.exceptions.ScannerNotEnabledException;
import vmos.vitamojo.common.payment.JavaScriptRuntimeAction;
import vmos.vitamojo.common.payment.Tim;
import vmos.vitamojo.common.utils.DynatraceWrapper.DTXActionName;
import vmos.vitamojo.common.utils.DynatraceWrapper.DynatraceWrapper;
import vmos.vitamojo.common.utils.VMOSUtils;

/**
 * Interface for communicating from the JavaScript layer to the Native platform layer
 */
public class JavaScriptInterface {
    /**
     * Used only as the context argument for VMOSUtils.parseJSON.
     */
    Context mContext;

    /**
     * Receives every delegated action; the bridge keeps no other state, so all behaviour beyond
     * parsing and result formatting lives behind this object.
     */
    JavaScriptRuntimeAction javaScriptRuntimeAction;

    /**
     * Instantiate the interface and set the context
     */
    public JavaScriptInterface(Activity c, JavaScriptRuntimeAction action) {
        // The Activity is stored as a plain Context because nothing here needs Activity-specific
        // calls.
        mContext = c;
        this.javaScriptRuntimeAction = action;
    }

    @JavascriptInterface
    public String initZalsavel() {
        // Any exception from init becomes a fixed error text for the page, while the underlying
        // exception and its message still go to Dynatrace through createErrorMessage.
        try {
            javaScriptRuntimeAction.getZalsaVel().init();
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("initZalsavel", "Failed to init ZalsaVel", e);
        }
    }

    @JavascriptInterface
    public String initNepting(String signonDataJsonString) {
        try {
            JSONObject signonData = VMOSUtils.parseJSON(mContext, signonDataJsonString);
            // initialize receives the parsed sign-on object, so a parse failure and an
            // initialization failure both land in the same catch.
            javaScriptRuntimeAction.getNepting().initialize(signonData);
            return createSuccessMessage();
        } catch (Exception e) {
            // Unlike most handlers, this returns the exception's own message to the page; when
            // that message is null the page receives the text "null".
            return createErrorMessage("initNepting", e.getMessage(), e);
        }
    }

    /**
     * Save timezone from the JS layer
     */
    @JavascriptInterface
    public String setTimezone(String timeZone) {
        try {
            // The timezone string is passed on as raw text and is not parsed here.
            javaScriptRuntimeAction.saveTimezone(timeZone);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("setTimezone", "Failed to set timezone", e);
        }
    }

    /**
     * Save translations from the JS layer
     */
    @JavascriptInterface
    public String setTranslations(String translations) {
        try {
            // The translations string is passed on as raw text and is not parsed here.
            javaScriptRuntimeAction.saveTranslations(translations);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("setTranslations", "Failed to set translations", e);
        }
    }

    /**
     * Set the zoom levels from JS
     */
    @JavascriptInterface
    public String setZoomLevel(final String defaultZoomLevels) {
        // @JavascriptInterface methods run on a WebView worker thread, so the parse and the zoom
        // change are posted to the UI thread. The success message is returned before that work
        // runs, so a later failure is never reported to the page.
        HandlerUtils.runOnUiThread(() -> {
                    JSONObject zoomLevelsJson = VMOSUtils.parseJSON(mContext, defaultZoomLevels);
                    // 100 is the fallback for each level. Parsing stops at the first failure, so
                    // {"zoomLevel":"120","textLevel":"x"} ends in setZoomLevel(120, 100).
                    float zoomLevel = 100;
                    float textLevel = 100;
                    try {
                        // Values are read as strings and then parsed, so both a JSON number 120
                        // and a string "120" give 120f.
                        zoomLevel = Float.parseFloat(zoomLevelsJson.getString("zoomLevel"));
                        textLevel = Float.parseFloat(zoomLevelsJson.getString("textLevel"));
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    javaScriptRuntimeAction.setZoomLevel(zoomLevel, textLevel);
                }
        );
        return createSuccessMessage();

    }

    /**
     * Close the application from JS
     */
    @JavascriptInterface
    public String exitApp() {
        // There is no try block, so any exception from exitApp propagates out of the bridge call
        // instead of becoming an error message.
        javaScriptRuntimeAction.exitApp();
        return createSuccessMessage();
    }

    /**
     * Open the wifi settings from JS
     */
    @JavascriptInterface
    public String openWifiSettings() {
        // As with exitApp, exceptions propagate rather than being turned into an error message.
        javaScriptRuntimeAction.openWifiSettings();
        return createSuccessMessage();
    }

    /**
     * Subscribe to push notification from JS
     */
    @JavascriptInterface
    public String subscribeToPushNotifications(String topicInJSON) {
        try {
            // The topic string is passed on as raw text and is not parsed here.
            javaScriptRuntimeAction.subscribeToPushNotifications(topicInJSON);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("subscribeToPushNotifications", "Failed to subscribe", e);
        }
    }

    /**
     * Clear push notification subscription from JS
     */
    @JavascriptInterface
    public String clearPushNotificationSubscription() {
        try {
            javaScriptRuntimeAction.clearPushNotificationSubscription();
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("clearPushNotificationSubscription", "Failed to clear subscriptions", e);
        }
    }

    /**
     * Pass the payment info to the ZalsaVel native module
     */
    @JavascriptInterface
    public String payWithZalsavel(String orderInJSON) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderInJSON);
            // Only InvalidOrderException is turned into an error message; any other exception
            // thrown while parsing or charging propagates out of the bridge call.
            javaScriptRuntimeAction.getZalsaVel().charge(orderObject);
            return createSuccessMessage();
        } catch (InvalidOrderException e) {
            return createErrorMessage("payWithZalsavel", "Failed to parse order object", e);
        }
    }

    /**
     * Pass the refund info to the ZalsaVel native module
     */
    @JavascriptInterface
    public String refundWithZalsavel(String orderInJSON) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderInJSON);
            // Same narrow catch as payWithZalsavel: only InvalidOrderException becomes an error
            // message.
            javaScriptRuntimeAction.getZalsaVel().refund(orderObject);
            return createSuccessMessage();
        } catch (InvalidOrderException e) {
            return createErrorMessage("refundWithZalsavel", "Failed to parse order object", e);
        }
    }

    /**
     * Pass the payment info to the Nepting native module
     */
    @JavascriptInterface
    public String payWithNepting(String orderInJSON) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderInJSON);
            // Same narrow catch as the other charge handlers.
            javaScriptRuntimeAction.getNepting().charge(orderObject);
            return createSuccessMessage();
        } catch (InvalidOrderException e) {
            return createErrorMessage("payWithNepting", "Failed to parse order object", e);
        }
    }

    /**
     * Pass the cancel info to the Nepting native module
     */
    @JavascriptInterface
    public void cancelNepting() {
        // Returns void, so the page gets neither a success nor an error result, and exceptions
        // from cancel propagate.
        javaScriptRuntimeAction.getNepting().cancel();
    }

    /**
     * Call TiM from JS
     */
    @JavascriptInterface
    public String timAction(String type) {
        try {
            // A null type falls back to "login".
            if (type == null) {
                type = "login";
            }
            // The getter's return value is not used; the action itself is dispatched through the
            // static Tim.action with the chosen type.
            javaScriptRuntimeAction.getTim();
            Tim.action(type);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("timAction", "Failed to make an action", e);
        }
    }

    /**
     * Call TiM for card payment charge
     */
    @JavascriptInterface
    public String payWithTim(String orderInJSON) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderInJSON);
            // Only InvalidOrderException is caught here, unlike timAction, which catches every
            // exception.
            javaScriptRuntimeAction.getTim().charge(orderObject);
            return createSuccessMessage();
        } catch (InvalidOrderException e) {
            return createErrorMessage("payWithTim", "Failed to parse order object", e);
        }
    }

    /**
     * Call Elavon from JS
     */
    @JavascriptInterface
    public String elavonAction(String orderObjectString) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderObjectString);
            // Catches every exception, unlike chargeElavon, which catches only
            // InvalidOrderException.
            javaScriptRuntimeAction.getElavon().action(orderObject);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("elavonAction", "Failed to make an action", e);
        }
    }

    /**
     * Call Elavon for card payment charge
     */
    @JavascriptInterface
    public String chargeElavon(String orderInJSON) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderInJSON);
            // Only InvalidOrderException becomes an error message; other exceptions propagate.
            javaScriptRuntimeAction.getElavon().charge(orderObject);
            return createSuccessMessage();
        } catch (InvalidOrderException e) {
            return createErrorMessage("chargeElavon", "Failed to parse order object", e);
        }
    }

    @JavascriptInterface
    public String initAdyenLocal(String initData) {
        try {
            JSONObject jsonInput = VMOSUtils.parseJSON(mContext, initData);
            // Any failure, including one thrown inside init, is reported with the same login-data
            // parse text.
            javaScriptRuntimeAction.getAdyenLocal().init(jsonInput);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("initAdyenLocal", "Failed to parse login data object", e);
        }
    }

    @JavascriptInterface
    public String payWithAdyenLocal(String orderInJSON) {
        try {
            JSONObject orderObject = VMOSUtils.parseJSON(mContext, orderInJSON);
            // Same narrow catch as the other charge handlers: only InvalidOrderException is
            // converted.
            javaScriptRuntimeAction.getAdyenLocal().charge(orderObject);
            return createSuccessMessage();
        } catch (InvalidOrderException e) {
            return createErrorMessage("payWithAdyenLocal", "Failed to parse order object", e);
        }
    }

    @JavascriptInterface
    public String cancelAdyenLocal() {
        // There is no error handling, so exceptions from cancelAdyenLocal propagate to the bridge
        // call.
        javaScriptRuntimeAction.getAdyenLocal().cancelAdyenLocal();
        return createSuccessMessage();
    }

    @JavascriptInterface
    public String getAdyenLocalDisplayNotification(String notificationDataJsonString) {
        try {
            JSONObject notificationData = VMOSUtils.parseJSON(mContext, notificationDataJsonString);
            // Any failure, including one inside getDisplayNotification, is reported with the same
            // parse-failure text.
            javaScriptRuntimeAction.getAdyenLocal().getDisplayNotification(notificationData);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("getAdyenLocalDisplayNotification", "Failed to parse order object", e);
        }
    }

    @JavascriptInterface
    public String valreFenAction(String json) {
        try {
            JSONObject jsonObject = VMOSUtils.parseJSON(mContext, json);
            // Both parse errors and failures inside action share the single error text.
            javaScriptRuntimeAction.getValreFen().action(jsonObject);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("valreFenAction", "Failed to parse ValreFen object", e);
        }
    }

    @JavascriptInterface
    public String chargeValreFen(String json) {
        try {
            JSONObject jsonObject = VMOSUtils.parseJSON(mContext, json);
            // Both parse errors and failures inside charge share the single error text.
            javaScriptRuntimeAction.getValreFen().charge(jsonObject);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("chargeValreFen", "Failed to parse ValreFen charge object", e);
        }
    }

    /**
     * Print a customer receipt
     *
     * @param textObjectString
     * @return error/success message
     */
    @JavascriptInterface
    public String printRaw(String textObjectString) {
        System.out.println("JS printRaw");
        JSONObject textObject = VMOSUtils.parseJSON(mContext, textObjectString);
        String text = null;
        String serialNumber = null;
        // A missing "text" key leaves text null; serialNumber is read only when the key is
        // present, so its absence is not an error.
        try {
            text = textObject.getString("text");
            if (textObject.has("serialNumber")) {
                serialNumber = textObject.getString("serialNumber");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // orderNo stays "N/A" whenever extraction below fails.
        String orderNo = "N/A";
        try {
            // Takes 13 characters starting at whichever label is present, so "... Order: 123456
            // ..." yields "Order: 123456". A missing label makes indexOf return -1 and substring
            // throw, text that ends too soon also throws, and a null text throws on contains. Each
            // case is swallowed and leaves "N/A".
            if (!text.contains("Order No")) {
                orderNo = text.substring(text.indexOf("Order: "), text.indexOf("Order: ") + 13);
            } else {
                orderNo = text.substring(text.indexOf("Order No"), text.indexOf("Order No") + 13);
            }
        } catch (Exception ignored) {

        }
        try {
            // An explicit serialNumber wins; otherwise the extracted order label, or "N/A", is
            // written into the object sent to the printer.
            textObject.put("serialNumber",serialNumber==null ? orderNo : serialNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("orderNo", orderNo);
        try {
            // The whole augmented textObject goes to printCustomerReceipt, not just the text.
            javaScriptRuntimeAction.printCustomerReceipt(textObject);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("printRaw", "Failed to print", e);
        }
    }

    /**
     * Save settings from JS
     *
     * @param settingsObj JSON as string
     * @return error/success message
     */
    @JavascriptInterface
    public String updateSettings(String settingsObj) {
        try {
            // The settings string is stored as given and is not parsed here.
            javaScriptRuntimeAction.saveWebSettings(settingsObj);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("updateSettings", "Failed to update settings", e);
        }
    }

    /**
     * Start barcode scanning from JS
     *
     * @param textObjectString
     * @return error/success message
     */
    @JavascriptInterface
    public String startBarcodeScan(String textObjectString) {
        try {
            JSONObject textObject = VMOSUtils.parseJSON(mContext, textObjectString);
            // The two scanner exceptions are caught before the general one, so each gets its own
            // error text; anything else also prints to standard output.
            javaScriptRuntimeAction.getScannerManager().startEloScanner(textObject);
            return createSuccessMessage();
        } catch (ScannerNotConnectedException e) {
            return createErrorMessage("startBarcodeScan", "Unable to connect to scanner", e);
        } catch (ScannerNotEnabledException e) {
            return createErrorMessage("startBarcodeScan", "Unable to enable scanner", e);
        } catch (Exception e) {
            System.out.println("Failed to scan. " + e.getMessage());
            return createErrorMessage("startBarcodeScan", "Failed to scan", e);
        }
    }

    /**
     * Get settings from JS
     *
     * @return error/success message
     */
    @JavascriptInterface
    public String getSettings() {
        // Returns the runtime action's string directly with no try block, so the page gets raw
        // settings rather than a success wrapper, and any exception propagates.
        return javaScriptRuntimeAction.getWebSettings();
    }

    @JavascriptInterface
    public void requestPrinterPermission() {
        // Returns void, so the page learns nothing here about whether permission was granted.
        javaScriptRuntimeAction.getPrinterUtils().requestRuntimePermission();
    }

    /**
     * Start the discovery for printers
     *
     * @param textObjectString
     * @return error/success message
     */
    @JavascriptInterface
    public String startPrinterDiscovery(String textObjectString) {
        try {
            JSONObject textObject = VMOSUtils.parseJSON(mContext, textObjectString);
            // All five keys are required. getInt and getString throw JSONException when a key is
            // missing, and the catch turns that into an error message without starting discovery.
            int portType = textObject.getInt("portType");
            int deviceModel = textObject.getInt("model");
            // JSON key "filter" feeds epsonFilter, "type" feeds deviceType, and "mask" feeds
            // broadcast.
            int epsonFilter = textObject.getInt("filter");

            int deviceType = textObject.getInt("type");
            String broadcast = textObject.getString("mask");


            javaScriptRuntimeAction.getPrinterUtils().startDiscovery(portType, deviceModel, epsonFilter, deviceType, broadcast);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("startPrinterDiscovery", "Failed to start printer discovery", e);
        }
    }

    /**
     * Stop printer discovery from JS
     *
     * @return error/success message
     */
    @JavascriptInterface
    public String stopPrinterDiscovery() {
        try {
            // Exceptions from stopDiscovery are converted to an error message, so the page can
            // tell a failed stop from a successful one.
            javaScriptRuntimeAction.getPrinterUtils().stopDiscovery();
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("stopPrinterDiscovery", "Failed to stop printer discovery", e);
        }
    }

    /**
     * Get printer list from JS
     *
     * @return printer list or error/success message
     */
    @JavascriptInterface
    public String getPrinterList() {
        try {
            // On success the page receives the printer list string itself rather than the success
            // wrapper, so callers must tell the two shapes apart by content.
            return javaScriptRuntimeAction.getPrinterUtils().getPrinterList();
        } catch (Exception e) {
            return createErrorMessage("getPrinterList", "Failed to get printer list", e);
        }
    }

    /**
     * Play the desired sound
     *
     * @return error/success message
     */
    @JavascriptInterface
    public String playSound(String sound) {
        try {
            // The sound name is passed through unchanged to the runtime action.
            javaScriptRuntimeAction.playSound(sound);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("playSound", "Error while playing the sound", e);
        }
    }

    /**
     * Play the default sound
     *
     * @return error/success message
     */
    @JavascriptInterface
    public String playSound() {
        try {
            // Delegates to the same playSound as the one-argument version, passing an empty sound
            // name.
            javaScriptRuntimeAction.playSound("");
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("playSound", "Error while playing the sound", e);
        }
    }

    /**
     * Get information about host app
     *
     * @return error/success message
     */
    @JavascriptInterface
    public String getAppData() {
        try {
            return javaScriptRuntimeAction.getAppData();
        } catch (Exception e) {
            return createErrorMessage("getAppData", "Failed to get app data", e);
        }
    }

    /**
     * Open cash drawer manually
     *
     * @param textObjectString
     * @return error/success message
     */
    @JavascriptInterface
    public String kickDrawer(String textObjectString) {
        try {
            // The textObjectString argument is ignored; the drawer is kicked with no parameters
            // from the page.
            javaScriptRuntimeAction.runKickDrawer();
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("kickDrawer", "Failed to run KickDrawer", e);
        }
    }

    /**
     * Update the display orientation from web
     *
     * @param rotationTypeFromWeb
     * @return error/success message
     */
    @JavascriptInterface
    public String updateOrientation(String rotationTypeFromWeb) {
        try {
            // The raw rotation string goes straight to the orientation handler, and the error text
            // includes the exception message.
            javaScriptRuntimeAction.getOrientationHandler().handleOrientationUpdate(rotationTypeFromWeb);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("updateOrientation", "Failed to update orientation: " + e.getMessage(), e);
        }
    }

    /**
     * Restart the host app manually
     *
     * @return error/success message
     */
    @JavascriptInterface
    public String restartApplication() {
        try {
            javaScriptRuntimeAction.restartApplication();
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("restartApplication", "Failed to restart the application " + e.getMessage(), e);
        }
    }

    /**
     * Set offline mode manually
     *
     * @return error/success message
     */
    public String setOfflineStatus(final Boolean offlineMode) {
        // This method has no @JavascriptInterface annotation, so on API 17 and later WebView does
        // not expose it to page JavaScript; only native callers can reach it.
        try {
            javaScriptRuntimeAction.setOfflineStatus(offlineMode);
            return createSuccessMessage();
        } catch (Exception e) {
            return createErrorMessage("setOfflineStatus", "Failed to set offline mode " + e.getMessage(), e);
        }
    }

    /**
     * Enable scanning or switch it to manual
     *
     * @param textObjectString
     * @return result of the scanner manager, false on failure
     */
    @JavascriptInterface
    public boolean enableScanning(String textObjectString) {
        try {
            JSONObject textObject = VMOSUtils.parseJSON(mContext, textObjectString);

            // getBoolean accepts a JSON boolean or the strings "true" and "false"; a missing
            // "enable" or "success" key throws and falls through to return false.
            boolean enable = textObject.getBoolean("enable");
            String successMessage = textObject.getString("success");

            // The scanner manager's own boolean is returned as is, so false can mean either a
            // caught failure or that manager's result.
            return javaScriptRuntimeAction.getScannerManager().enableScanning(enable, successMessage);
        } catch (Exception e) {
            System.out.println("Failed to scan. " + e.getMessage());
        }
        return false;
    }

    /**
     * Set the POS version
     */
    @JavascriptInterface
    public String changePosVersion(String version) {
        try {
            // The version string is passed through unchanged; failures are printed and also
            // reported through createErrorMessage.
            javaScriptRuntimeAction.setPosVersion(version);
            return createSuccessMessage();
        } catch (Exception e) {
            System.out.println("Failed to set pos version " + e.getMessage());
            return createErrorMessage("changePosVersion", "Failed to set pos version " + e.getMessage(), e);
        }
    }

    /**
     * Fixed text, returned unchanged by every successful bridge call that uses it.
     */
    private String createSuccessMessage() {
        return "{ \"success\": true }";
    }

    private String createErrorMessage(String action, String message, Exception e) {
        // Each failure is reported as one Dynatrace action carrying the method name, the
        // page-facing message, the exception's own message and the exception itself, and the
        // action is then closed. A null message becomes the JSON string "null" through
        // String.valueOf.
        DynatraceWrapper.getInstance()
                .enterAction(DTXActionName.JAVASCRIPT_INTERFACE.getAction())
                .reportValue("method", action)
                .reportValue("message", message)
                .reportValue("exceptionMessage", e.getMessage())
                .reportError("exception", e)
                .leaveAction();

        // Escape the message so the result stays valid JSON
        return "{ \"error\": " + JSONObject.quote(String.valueOf(message)) + " }";
    }

}
