/*
 * Lists the USB devices attached through the system UsbManager and sends one analytics event per
 * device through the owning Printing instance. Each event is tagged with the order serial number
 * taken from a print request.
 */
package vmos.vitamojo.common.printing;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsbDeviceChecker {
    private final Activity activity;
    private final Printing printing;


    public UsbDeviceChecker(Activity activity, Printing printing) {
         this.activity = activity;
         this.printing = printing;
    }

    /**
     * Map keys are device names as returned by getDeviceList.
     */
    public HashMap<String,UsbDevice> getConnectedUsbDevices() {
        // Get the UsbManager service
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        // Get the list of connected USB devices
        return usbManager.getDeviceList();
    }


    public void logConnectedDevices(JSONObject object) {
        // A missing or unreadable serialNumber leaves the order property as an empty string
        // instead of stopping the logging.
        String serialNumber ="";
        try {
          serialNumber = object.getString("serialNumber");
        }catch (Exception ignored){}
        
        for ( UsbDevice device : getConnectedUsbDevices().values()) {
                // Prepare properties to be sent to Analytics
                Map<String, String> properties = new HashMap<>();

                properties.put("Device Name", device.getDeviceName());
                properties.put("order", serialNumber);
                // These device getters can return null, and String.valueOf turns that into the
                // text "null" instead of failing.
                properties.put("ManufacturerName", String.valueOf(device.getManufacturerName()));
                properties.put("ProductName", String.valueOf(device.getProductName()));
                properties.put("SerialNumber", String.valueOf(device.getSerialNumber()));

                // One event per device, so no attached devices means no events are sent.
                logToAnalytics(properties);

        }
    }
    private void logToAnalytics(Map<String, String> properties) {
         printing.trackAnalyticsEvent("USB_Device_Connected", properties);
    }

}
