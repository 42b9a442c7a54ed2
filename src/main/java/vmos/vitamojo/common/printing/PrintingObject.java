/*
 * Holds one print request from the page: the constructor reads serialNumber, text, success and
 * error as required strings, failing on the first missing key, and keeps the original JSONObject
 * and printer settings. toMap flattens these values with the settings for analytics events.
 */
package vmos.vitamojo.common.printing;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import vmos.vitamojo.common.objects.WebSettings;

public class PrintingObject {
    private final String printerErrorHandler;
    private final String printerSuccessHandler;
    private final WebSettings.PrinterSettings settings;
    private final String ticket;
    private final String serialNumber;
    private final JSONObject json;
    public PrintingObject(JSONObject object, WebSettings.PrinterSettings settings) throws  Exception {
                // getString throws JSONException when a key is missing, so no partly built object
                // is returned.
                serialNumber = object.getString("serialNumber");
                ticket = object.getString("text");
                printerSuccessHandler = object.getString("success");
                printerErrorHandler = object.getString("error");
                this.settings=settings;
                json=object;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    public String getTicket() {
        return ticket;
    }
    public String getPrinterSuccessHandler() {
        return printerSuccessHandler;
    }
    public String getPrinterErrorHandler() {
        return printerErrorHandler;
    }
    public WebSettings.PrinterSettings getPrinterSettings() {
        return settings;
    }

    public JSONObject getJson() {
        return json;
    }
    
    /**
     * Returns a new map on each call, so printFailure can add entries without affecting this
     * object. The settings entries are added last, so a settings key equal to one of the four
     * names above replaces that value.
     */
    public Map<String, String> toMap() {
    	return new HashMap<>() {
            {
                put("serialNumber", serialNumber);
                put("ticket", ticket);
                put("printerSuccessHandler", printerSuccessHandler);
                put("printerErrorHandler", printerErrorHandler);
                putAll(settings.toMap());
            }
        };
    }
    
    }
