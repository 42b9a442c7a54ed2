/*
 * Builds JSON records for attached USB devices by matching each device's vendor, product and
 * device ids against lines of a .usblist.txt file on external storage, where each line gives a
 * port number for an id pair. Devices with no positive port are left out, and the rest are sorted
 * by port. Class codes of each device and its interfaces become readable names through
 * classDeviceMap, which the constructor fills. Matching keeps state in the static fields
 * deviceIds, mDevices and hubType, so each call of getPortNumberFromVidPid depends on what earlier
 * calls recorded and on getAttachedUSBDetails clearing that state first. On models where
 * isValueDevice is true, addDetailsFor1502L may first append lines to the list file, and
 * getAttachedPeripheralDetail returns the contents of a second file instead of scanning.
 */
package com.cybetra.homesdk.systemManager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.homesdk.accountManager.AccountManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbPortInfo extends AccountManager {

    /**
     * Hold the device ids and the (port, vendor id, product id) triples already given a port
     * during one scan on value devices. getPortNumberFromVidPid skips lines these claim, so two
     * devices with the same id pair land on different lines. Both fields are static and shared by
     * all instances.
     */
    public static final ArrayList<Integer> deviceIds = new ArrayList<Integer>();
    public static final ArrayList<Triple<Integer, Integer, Integer>> mDevices = new ArrayList<Triple<Integer, Integer, Integer>>();

    private static final String CLASS = "class";
    private static final String SUBCLASS = "subclass";
    private static final String ATTACH_WITH = "attachedWith";
    private static final String VERSION = "version";
    private static final String PRODUCT = "product";
    private static final String DEVICE_PROTOCOL = "deviceProtocol";
    private static final String MANUFACTURER_NAME = "manufacturerName";
    private static final String DEVICE_NAME = "deviceName";
    private static final String PRODUCT_NAME = "productName";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String VENDOR_ID = "vendorId";
    private static final String DEVICE_ID = "deviceID";
    private static final String USB_PORT = "usbPort";
    private static final String USB = "usb";
    public static final String PERIPHERAL_DEVICE = "peripheral_device";
    private static final String HUB = "hubType";

    private static final String INTERFACE_TYPE = "interfaceType";

    private static final String I_DESCRIBE_CONTENTS = "describeContents";
    private static final String I_ID = "interfaceId";
    private static final String I_NAME = "name";
    private static final String I_ALTERNATE_SETTING = "alternateSetting";
    private static final String I_INTERFACE_CLASS = "interfaceClass";
    private static final String I_INTERFACE_PROTOCOL = "interfaceProtocol";
    private static final String I_INTERFACE_SUBCLASS = "interfaceSubclass";
    private static final String KEY_INTERFACE_CLASS = "interfaceClass";
    public static final String KEY_HUB_TYPE = "HUB_TYPE";

    /**
     * Holds the fourth field of the file line last read by getPortNumberFromVidPid on value
     * devices, or null. After a match it belongs to the matched line, because the scan breaks
     * right after setting it.
     */
    private static String hubType;

    /**
     * Holds the interface-type text of the device most recently built by getAttachedUSBJson; each
     * new device overwrites it.
     */
    public static String interfacetype;

    /**
     * A port number above this value marks the device as attached through a hub.
     */
    public static final int HUB_PORT = 10;

    public int deviceClass = -1;

    static final String TAG = UsbPortInfo.class.getName();

    /**
     * Maps class codes to readable names. The map is static but is filled by the constructor, so
     * lookups made before the first instance is built return null.
     */
    private static final HashMap<Integer, String> classDeviceMap = new HashMap<Integer, String>();


    /**
     * Returns a new array ordered by ascending usbPort, so ports 12, 3, 1 become 1, 3, 12. If an
     * element cannot be read as a JSONObject, the input array is returned unsorted.
     */
    private static JSONArray sortedPortJsonArray(JSONArray jsonArray) {
        JSONArray output;
        try {
            List<JSONObject> jsonList = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++)
                jsonList.add(jsonArray.getJSONObject(i));
            Collections.sort(jsonList,
                    (json1, json2) -> {
                        int portNo1;
                        int portNo2;
                        // A pair where either element lacks an integer usbPort compares as equal.
                        try {
                            portNo1 = json1.getInt(USB_PORT);
                            portNo2 = json2.getInt(USB_PORT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return 0;
                        }
                        return Integer.compare(portNo1, portNo2);
                    });
            output = new JSONArray(jsonList);
        } catch (JSONException e) {
            e.printStackTrace();
            output = jsonArray;
        }
        return output;
    }


    /**
     * Pairs a class code and subclass with a readable name. The name is null for codes missing
     * from classDeviceMap. As an inner class, each instance is tied to an enclosing UsbPortInfo.
     */
    public class USBClassNameInfo {
        private int classVal;
        private int subClassVal;
        private String interfaceType;

        public USBClassNameInfo(int classVal, int subClassVal, String interfaceType) {
            this.classVal = classVal;
            this.subClassVal = subClassVal;
            this.interfaceType = interfaceType;
        }

        public String getInterfaceType() {
            return interfaceType;
        }

        public void setInterfaceType(String interfaceType) {
            this.interfaceType = interfaceType;
        }

        public int getClassVal() {
            return classVal;
        }

        public void setClassVal(int classVal) {
            this.classVal = classVal;
        }

        public int getSubClassVal() {
            return subClassVal;
        }

        public void setSubClassVal(int subClassVal) {
            this.subClassVal = subClassVal;
        }
    }

    /**
     * Runs on every construction; putting the same entries again leaves the map unchanged. Codes
     * not listed here, such as 4, map to null.
     */
    UsbPortInfo()
    {
        // USB class code to readable class name
        classDeviceMap.put(1, "Audio");
        classDeviceMap.put(2, "Communication");
        classDeviceMap.put(3, "HID");
        classDeviceMap.put(5, "Physical");
        classDeviceMap.put(6, "Image");
        classDeviceMap.put(7, "Printer");
        classDeviceMap.put(8, "Mass storage");
        classDeviceMap.put(0x0A, "CDC data");
        classDeviceMap.put(0x0B, "Smart card");
        classDeviceMap.put(0x0D, "Content security");
        classDeviceMap.put(0x0E, "Video");
        classDeviceMap.put(0xE0, "Wireless controller");
        classDeviceMap.put(0xEF, "Miscellaneous");
        classDeviceMap.put(0xFE, "Application specific");
        classDeviceMap.put(0xFF, "Vendor specific");
        classDeviceMap.put(9, "HUB");
        classDeviceMap.put(0x0F, "Health care");
        classDeviceMap.put(0x10, "Audio Video");
        classDeviceMap.put(0x11, "Billboard");
        classDeviceMap.put(0x12, "USB Type-C");
        classDeviceMap.put(0xDC, "Diagnostic");
    }
    private static final int AUDIO_VIDEO_DEVICE = 0x10;
    private static final int HEALTH_CARE_DEVICE = 0x0F;
    private static final int BILLBOARD_DEVICE = 0x11;
    private static final int USB_TYPE_C_DEVICE = 0x12;
    private static final int DIAGNOSTIC_DEVICE = 0xDC;

    /**
     * Produces one JSON object per interface, in interface order. An interface whose fields throw
     * while being put is left out, because the array put comes last in the try.
     */
    private static JSONArray getAttachedUsbInterfaceJson(UsbDevice usbDevice) {
        JSONArray interfaceArray = new JSONArray();
        for (int j = 0; j < usbDevice.getInterfaceCount(); j++) {
            UsbInterface usbInterface = usbDevice.getInterface(j);

            JSONObject interfaceObject = new JSONObject();
            try {
                interfaceObject.put(I_DESCRIBE_CONTENTS, usbInterface.describeContents());
                interfaceObject.put(I_ID, usbInterface.getId());
                interfaceObject.put(I_NAME, usbInterface.getName());
                interfaceObject.put(I_ALTERNATE_SETTING, usbInterface.getAlternateSetting());
                interfaceObject.put(I_INTERFACE_CLASS, usbInterface.getInterfaceClass());
                interfaceObject.put(I_INTERFACE_PROTOCOL, usbInterface.getInterfaceProtocol());
                interfaceObject.put(I_INTERFACE_SUBCLASS, usbInterface.getInterfaceSubclass());
                interfaceArray.put(interfaceObject);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        Log.d(TAG, "getAttachedUsbInterfaceJson >> " + interfaceArray);
        return interfaceArray;
    }

    /**
     * Each line replaces the previous result, so the object parsed from the last line is returned.
     * A missing file or an unparsable line stops the reading and returns the last good object, or
     * an empty one if none was parsed.
     */
    private static JSONObject readJsonObjectFromFile() {
        JSONObject res = new JSONObject();
        File root = Environment.getExternalStorageDirectory();
        File usbListInfoFile = new File(root + "/elo/.usblistinfo.txt");

        try (BufferedReader br = new BufferedReader(new FileReader(usbListInfoFile))) {
            String line;

            while ((line = br.readLine()) != null) {
                res = new JSONObject(line);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return res;
    }

    /**
     * Returns null when there is no context. Otherwise it clears the shared match state, lets
     * value devices append missing lines to the list file, turns each device into a record while
     * skipping those with no port, and sorts the records by port.
     */
    public JSONArray getAttachedUSBDetails(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is required.");
            return null;
        }
        String ACTION_USB_PERMISSION = context.getPackageName() + ".action.USB_PERMISSION";
        int flag = 0;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), flag);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        JSONArray usbInfoArray = new JSONArray();
        deviceIds.clear();
        mDevices.clear();
        if (deviceList != null) {
            // Runs before the loop so that any lines it appends are seen when the devices are
            // matched. It clears the shared lists again when it finishes.
            if(isValueDevice()){
                addDetailsFor1502L(deviceList);
            }
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                // Asks for access to each device and then builds its record straight away, without
                // waiting for the answer.
                usbManager.requestPermission(usbDevice, pi);
                JSONObject usbObject = getAttachedUSBJson(usbDevice);
                if (usbObject != null) usbInfoArray.put(usbObject);
            }
        }
        return sortedPortJsonArray(usbInfoArray);
    }

    /**
     * Adds the device's own class when it is above 0, then one entry for each distinct interface
     * class, in HashSet order. Every interface entry reuses baseSubClass rather than the
     * interface's own subclass. Example: base class 0 with interfaces of class 3, 3 and 8 gives
     * two entries, 3 "HID" and 8 "Mass storage".
     */
    public List<USBClassNameInfo> getUserFriendlyDeviceName(JSONArray interfaceArray, int baseUsbClass, int baseSubClass) {
        List<USBClassNameInfo> classNameInfoList = new ArrayList<>();
        if (interfaceArray == null || interfaceArray.length() < 0) return classNameInfoList;
        if (baseUsbClass > 0)
            classNameInfoList.add(new USBClassNameInfo(baseUsbClass, baseSubClass, classDeviceMap.get(baseUsbClass)));
        // Collapses repeated interface classes. An entry without an integer interfaceClass is
        // skipped.
        Set<Integer> set = new HashSet<Integer>();
        for(int i =0; i< interfaceArray.length(); i++) {
            try {
                JSONObject obj = interfaceArray.getJSONObject(i);
                int interfaceClass = obj.getInt("interfaceClass");
                set.add(interfaceClass);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for(int usbClassValue: set)
            classNameInfoList.add(new USBClassNameInfo(usbClassValue, baseSubClass, classDeviceMap.get(usbClassValue)));
        return classNameInfoList;
    }

    /**
     * Returns null when the device has no positive port in the list file, or when building the
     * record throws.
     */
    private JSONObject getAttachedUSBJson(UsbDevice usbDevice) {
        try {
            // On value devices this call also records the device in deviceIds and mDevices, and it
            // sets hubType for the hub check below.
            int usbPortNumber = getPortNumberFromVidPid(usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceId());
            Log.d(TAG, "portno:" + usbPortNumber);
            if (usbPortNumber > 0) {//Listing the device only if port number>0
                JSONArray interfaceArray = getAttachedUsbInterfaceJson(usbDevice);
                List<USBClassNameInfo> userFriendlyDeviceNames = getUserFriendlyDeviceName(interfaceArray, usbDevice.getDeviceClass(), usbDevice.getDeviceSubclass());

                JSONObject usbJsonObject = new JSONObject();
                usbJsonObject.put(DEVICE_NAME, usbDevice.getDeviceName());
                usbJsonObject.put(SERIAL_NUMBER, usbDevice.getSerialNumber());
                usbJsonObject.put(MANUFACTURER_NAME, usbDevice.getManufacturerName());
                usbJsonObject.put(PRODUCT, usbDevice.getProductId());
                usbJsonObject.put(PRODUCT_NAME, usbDevice.getProductName());
                usbJsonObject.put(VERSION, usbDevice.getVersion());
                usbJsonObject.put(VENDOR_ID, usbDevice.getVendorId());
                usbJsonObject.put(DEVICE_ID, usbDevice.getDeviceId());
                usbJsonObject.put(DEVICE_PROTOCOL, usbDevice.getDeviceProtocol());
                //creating device class and sub class using default values
                String deviceClass = String.valueOf(usbDevice.getDeviceClass());
                String deviceSubClass = String.valueOf(usbDevice.getDeviceSubclass());
                String interfaceType = "";
                // Each list starts with the device's own value and gains one item per class entry.
                // Example: a device of class 9 and subclass 0 with one interface of class 9 gives
                // class "9, 9, 9", subclass "0, 0, 0" and interface type "HUB, HUB".
                for (USBClassNameInfo nameInfo : userFriendlyDeviceNames) {
                    deviceClass = deviceClass.concat(", " + nameInfo.getClassVal());
                    deviceSubClass = deviceSubClass.concat(", " + nameInfo.getSubClassVal());
                    // A null name is written as the text null, so a class-4 entry adds "null" to
                    // the interface type.
                    if (TextUtils.isEmpty(interfaceType))
                        interfaceType = String.valueOf(nameInfo.getInterfaceType());
                    else
                        interfaceType = interfaceType.concat(", " + nameInfo.getInterfaceType());
                }
                interfacetype = interfaceType;
                Log.d(TAG, "interface type:" + interfaceType);
                usbJsonObject.put(CLASS, deviceClass);
                usbJsonObject.put(SUBCLASS, deviceSubClass);
                usbJsonObject.put(INTERFACE_TYPE, interfaceType);
                usbJsonObject.put(USB_PORT, usbPortNumber);
                Log.d(TAG, "device class" + usbDevice.getDeviceClass());
                // Marks the device as behind a hub on the listed models, on ports above HUB_PORT,
                // or on value devices whose matched line has a fourth field.
                if (isDeviceISeries15TypeC() || isHandHeldDevice() ||
                        usbPortNumber > HUB_PORT || (isValueDevice() && getHubType() != null)) {
                    usbJsonObject.put(ATTACH_WITH, HUB);
                }
                Log.d(TAG, "usbJsonObject " + usbJsonObject);
                return usbJsonObject;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e(TAG, "Exception >> getAttachedUSB: " + exception.getMessage());
            return null;
        }
        return null;
    }


    /**
     * Scans the list file for a line matching the ids and returns its port. It returns -1 when no
     * line matches or the file cannot be read. Lines read port,vendor,product, with an optional
     * fourth field. Vendor and product go through Integer.decode, so both hex such as 0x04E7 and
     * decimal parse, while the port must be decimal. A line that fails to parse is skipped.
     */
    private int getPortNumberFromVidPid(int vId, int pId, int dId) {
        int port_no = -1;
        File root = Environment.getExternalStorageDirectory();
        File usbListFile = new File(root + "/elo/.usblist.txt");
        Log.d(TAG, "VENDORID" + vId);
        Log.d(TAG, "PRODUCTID" + pId);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(usbListFile));
            String line;

            while ((line = br.readLine()) != null) {
                String[] values = line.split(",");
                try {
                    String portNo = values[0];
                    Log.d(TAG, "PORTID:" + portNo);
                    int vid = Integer.decode(values[1]);
                    Log.d(TAG, "vendor:" + vid);
                    int pid = Integer.decode(values[2]);
                    Log.d(TAG, "product:" + pid);
                    // On value devices the fourth field is a hub type; on other models it is read
                    // further down as a device id.
                    if (isValueDevice() && values.length == 4) {
                        hubType = values[3];
                        Log.d(TAG, "hubType:" + hubType);
                    } else {
                        hubType = null;
                    }
                    // Value devices match on vendor and product only. They take the first line
                    // whose port triple is not yet claimed, and only while this device id is
                    // unclaimed. Example: two devices with the same pair, ids 5 and 6, and lines
                    // for ports 1 and 2. Id 5 takes port 1; id 6 then skips port 1's claimed line
                    // and takes port 2.
                    if (isValueDevice() && vid == vId && pid == pId) {
                            // 1502 L has different type of devices connected to 2 ports.
                       if((!deviceIds.contains(dId))&& (!mDevices.contains(new Triple<Integer, Integer, Integer>(Integer.parseInt(portNo), vId, pId)))){ // deviceId not added then its a new device, else skipping it.
                           port_no = Integer.parseInt(portNo);
                           break;
                       }


                    } else if (!isValueDevice() && ((Integer.decode(values[3]) == dId) &&
                            (vid == vId) && (pid == pId))) {
                        // checking for dids for all devices except 1502. BD has same vid & pid for 2 diff
                        // devices but ids are diff.
                        port_no = Integer.parseInt(portNo);
                        // On other models a match also needs the decoded fourth field to equal the
                        // device id. A line with only three fields throws inside the inner try and
                        // is skipped.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "getPortNumberFromVidPid: port number = " + port_no);
        // Claims the match, so the next lookup with the same pair moves to another line. A second
        // lookup of this same device id returns -1.
        if(isValueDevice() && port_no !=-1) {
            deviceIds.add(dId);
            mDevices.add(new Triple<Integer, Integer, Integer>(port_no, vId, pId));
        }
        return port_no;
    }

    private String getHubType() {
        return hubType;
    }

    /**
     * Maps the integer secure setting to a hub name. Values with no branch, such as 1 or 7, give
     * null. It throws SettingNotFoundException when the setting is absent.
     */
    private String getHub(Context context) throws Settings.SettingNotFoundException {
        int hubValue = Settings.Secure.getInt(context.getContentResolver(), "elo_hub_type");
        String hub = null;
        if (hubValue == 0)
            hub = "unknown";
        else if (hubValue == 2)
            hub = "pos_hub";
        else if (hubValue == 3)
            hub = "iohub";
        else if (hubValue == 4)
            hub = "pos_cfd";
        else if (hubValue == 5)
            hub = "pos_nocfd";
         else if(hubValue == 6 || hubValue == 9)
            hub = "flip_stand";
         else if (hubValue < 0)
            hub = "nohub";
        return hub;
    }


    /**
     * Value devices get the second file's JSON unchanged, with no scan. Other devices get
     * {peripheral_device: {usb: [...], hubType: name}}. When the setting is missing, hub stays
     * null, and org.json's put drops a null value, so the hubType key is absent.
     */
    public JSONObject getAttachedPeripheralDetail(Context context) {
        if(isValueDevice())
            return readJsonObjectFromFile();
        try {
            JSONObject response = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            String hub = null;
            try {
                hub = getHub(context);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            jsonObject.put(USB, getAttachedUSBDetails(context));
            jsonObject.put(HUB, hub);
            response.put(PERIPHERAL_DEVICE, jsonObject);
            Log.d(TAG, "getAttachedPeripheralDetail:  " + response);
            return response;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Captures the live device ids of a keyboard, a hub and a pointing device by their id pairs.
     * When the hub has a port in the list file, it appends a line giving the keyboard, and then
     * the pointing device, the hub's port, each only if it is not already listed. Once a line is
     * appended, later calls find it and write nothing. The lookups here claim entries in the
     * shared lists, which is why those lists are cleared at the end for the main scan.
     */
    private void addDetailsFor1502L(HashMap<String, UsbDevice> deviceList){// Adding details for those devices which are not recognised by kernel in 1502 L.
            // This is not a solution but a work around to add info in .usblist file for this particular model during runtime.
            int mouseVendorId = 1255,mouseProductId = 10499,mouseDeviceId =0,hubVendorId = 1507,hubProductId = 1552,hubDeviceId=0,keyboardDeviceId =0;
        try{
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                // Pairs with no matching branch leave the defaults in place. So when no pointing
                // device is attached, the first pointing-device pair is looked up and written.
                if(usbDevice.getProductId() == 1547 && usbDevice.getVendorId() == 11205){
                    keyboardDeviceId =  usbDevice.getDeviceId();
                }
                else if(usbDevice.getVendorId() == hubVendorId && usbDevice.getProductId() == 1552){
                    hubDeviceId = usbDevice.getDeviceId();
                    hubProductId = 1552;}
                else if(usbDevice.getVendorId() == hubVendorId && usbDevice.getProductId() == 1544){
                    hubDeviceId = usbDevice.getDeviceId();
                    hubProductId = 1544;}

                else if(usbDevice.getVendorId() == 1255 && usbDevice.getProductId() == 10499){
                    mouseDeviceId = usbDevice.getDeviceId();
                    mouseProductId = usbDevice.getProductId();
                    mouseVendorId = usbDevice.getVendorId();}
                else if(usbDevice.getVendorId() == 1003 && usbDevice.getProductId() == 35438){
                    mouseDeviceId = usbDevice.getDeviceId();
                    mouseProductId = usbDevice.getProductId();
                    mouseVendorId = usbDevice.getVendorId();}
            }

            // The keyboard and pointing-device lines are added only when the hub itself is listed
            // with a positive port.
            int portNo = getPortNumberFromVidPid(hubVendorId,hubProductId,hubDeviceId);
            if(portNo >0) {
               int keyboardPortNo =  getPortNumberFromVidPid(11205,1547,keyboardDeviceId);
                if(keyboardPortNo <=0) {
                    File root = Environment.getExternalStorageDirectory();
                    File usbListFile = new File(root + "/elo/.usblist.txt");
                    FileOutputStream outputStream = new FileOutputStream(usbListFile, true);
                    // The hex values are the keyboard pair searched on the line above, written in
                    // a form Integer.decode reads back. The new line has no fourth field, so on
                    // value devices its hubType is null.
                    String val = portNo + "," + "0x2BC5" + "," + "0x060B" + "\n"; // writing keyboard
                    outputStream.write(val.getBytes());
                    outputStream.close();
                }

                // An absent keyboard and an absent pointing device share device id 0.
                deviceIds.clear();
                int mousePortNo = getPortNumberFromVidPid(mouseVendorId, mouseProductId, mouseDeviceId);
                if (mousePortNo <= 0) {
                    File root = Environment.getExternalStorageDirectory();
                    File usbListFile = new File(root + "/elo/.usblist.txt");
                    FileOutputStream outputStream = new FileOutputStream(usbListFile, true);
                    // Writes the line for whichever pointing-device pair was captured; each string
                    // holds that pair's values in hex.
                    if (mouseVendorId == 1255 && mouseProductId == 10499){
                    String val = portNo + "," + "0x04E7" + "," + "0x2903" + "\n"; // writing mouse
                    outputStream.write(val.getBytes());}
                    else if(mouseVendorId == 1003 && mouseProductId == 35438){
                        String val = portNo + "," + "0x03EB" + "," + "0x8A6E" + "\n"; // writing touch device
                        outputStream.write(val.getBytes());}
                    outputStream.close();

            }}

        } catch(Exception e){
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so getAttachedUSBDetails always starts matching with
            // empty lists.
            deviceIds.clear();
            mDevices.clear();
        }

    }


    /**
     * True when the model name contains M50 or M60, in upper or lower case; getAttachedUSBJson
     * uses it to mark every device as behind a hub.
     */
    public boolean isHandHeldDevice() {
        String model = Build.MODEL;
        boolean isHandHeld = false;
        if (model.contains("M50") || model.contains("M60") || model.contains("m50") ||
                model.contains("m60"))
            isHandHeld = true;
        return isHandHeld;
    }

    /**
     * Matches the model name exactly. The second name also satisfies isValueDevice, because it
     * contains usbc-v once lowercased.
     */
    public boolean isDeviceISeries15TypeC() {
        String model = Build.MODEL;
        boolean isiSeries15TypeC = false;
        if (model.equals("15in-I-Series-4-USB-C") || model.equals("15in-I-Series-4-USBC-V"))
            isiSeries15TypeC = true;

        return isiSeries15TypeC;
    }

    /**
     * Lowercases the model name with the English locale, so the substring test does not depend on
     * the device's locale.
     */
    public boolean isValueDevice(){
        String model = Build.MODEL;
        boolean isValue = false;
        if (model.toLowerCase(Locale.ENGLISH).contains("val") || model.toLowerCase(Locale.ENGLISH).contains("usbc-v"))
            isValue = true;

        return isValue;
    }
}
