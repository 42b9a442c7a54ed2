/*
 * Client for a cradle control service reached as a binder by name. The constructor blocks, polling
 * every 500 ms until the service is registered, then wraps the binder in the ICtCradle interface
 * that every other method uses. Replies from the service are mostly strings: an empty string means
 * success, and any other text is an error message that most methods rethrow as a plain Exception.
 * getEthernetInfo merges two maps returned by the service into an EthernetConfiguration, and
 * setEthernetInfo chooses the DHCP or static call from that object's DHCP flag.
 */
package CTOS;

import android.binder.ctcradle.ICtCradle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class CtCradle {

    private String TAG = "CtCradle SDK";
    private final static String SERVICE_NAME = "android.binder.ctcradle";
    /**
     * Written by getAPIService on each lookup attempt and read once by initialize to build
     * iCtCradle.
     */
    private IBinder binder = null;
    /**
     * Assigned only in initialize. Every public method calls through it without a null check.
     */
    private ICtCradle iCtCradle;

    public CtCradle() {
        initialize();
        Log.e(TAG, "version : "+"0.0.5");
    }

    private void initialize(){
        // blocks until the cradle service is registered
        while(getAPIService(SERVICE_NAME) != 0){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        iCtCradle = ICtCradle.Stub.asInterface(binder);
    }

    /**
     * Returns 0 when binder is non-null after the attempt, and -1 otherwise. A reflection
     * exception leaves binder unchanged.
     */
    private int getAPIService(String srvname)
    {
        try
        {
            // ServiceManager is hidden API, so it is reached through reflection
            Class serviceManagerClass;
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            Object tempObject = new Object();
            binder = (IBinder)getService.invoke(tempObject, new String(srvname));
        }
        catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }

        if(binder != null) {
            Log.d(TAG, "Find Cradle Binder " + srvname);
            return 0;
        }

        Log.d(TAG, "Cradle Service is null " + srvname);
        return -1;
    }

    /**
     * The service reply is a string: "true" or "false" become the matching boolean, and any other
     * text is thrown as the Exception message.
     */
    public boolean connect(int portId) throws Exception {
        String value = iCtCradle.connectCradle(portId);

        if (value.equals("true") || value.equals("false")){
            return Boolean.valueOf(value);
        }else {
            throw new Exception(value);
        }
    }

    /**
     * Fetches the Ethernet map and the version map. Each must carry an "exception" entry, where an
     * empty string means that call succeeded.
     */
    public EthernetConfiguration getEthernetInfo() throws Exception {

        EthernetConfiguration cradleConfig = new EthernetConfiguration();
        HashMap cradleInfoMap = (HashMap) iCtCradle.getCradleEthInfo();
        HashMap cradleVal = (HashMap) iCtCradle.getCradleVersion();

        String cradleEthErrInfo = (String) cradleInfoMap.get("exception");
        String cradleVerErrInfo = (String) cradleVal.get("exception");

        // Both entries must be empty to build the result. If the Ethernet entry is empty and the
        // version entry holds "x", the throw below uses "x"; if the Ethernet entry is non-empty,
        // its text is thrown instead.
        if(cradleEthErrInfo.equals("") && cradleVerErrInfo.equals("")){
            // DHCP counts as on only when the trimmed "dhcp" value equals "enable". Any other
            // value, including "enabled", gives false.
            cradleConfig.setDhcp(((String) cradleInfoMap.get("dhcp")).trim().equals("enable"));
            cradleConfig.setIp((String) cradleInfoMap.get("ip"));
            cradleConfig.setGateWay((String) cradleInfoMap.get("gateway"));
            cradleConfig.setNetMask((String) cradleInfoMap.get("netmask"));
            cradleConfig.setMacAddress((String) cradleInfoMap.get("mac"));
            cradleConfig.setDns((String) cradleInfoMap.get("dns"));
            cradleConfig.setDns2((String) cradleInfoMap.get("dns2"));
            // The flag is true exactly when the trimmed "isEthDhcpDns" value is "0".
            cradleConfig.setEthernetDhcpDns(((String) cradleInfoMap.get("isEthDhcpDns")).trim().equals("0"));
            cradleConfig.setPassword((String) cradleInfoMap.get("password"));
            // The version comes from the "rootfs" entry of the version map, not from the Ethernet
            // map.
            cradleConfig.setVersion((String) cradleVal.get("rootfs"));
            return cradleConfig;
        }else {
            throw new Exception(cradleEthErrInfo.equals("") ? cradleVerErrInfo : cradleEthErrInfo);
        }
    }

    public boolean setEthernetInfo(EthernetConfiguration ethernetInfo) throws Exception {
        String errorMessage;
        // In DHCP mode only the DNS flag is sent. In static mode the IP, net mask, gateway and
        // both DNS entries are sent, and the other fields are ignored.
        if (ethernetInfo.isDhcp()){
            errorMessage = iCtCradle.setCradleDhcpEth2(ethernetInfo.isEthernetDhcpDns());
        }else {
            errorMessage = iCtCradle.setCradleStaticEth(ethernetInfo.getIp(),
                    ethernetInfo.getNetMask(),
                    ethernetInfo.getGateWay(),
                    ethernetInfo.getDns(),
                    ethernetInfo.getDns2());
        }
        // An empty reply means success. Any other reply becomes the Exception message, so this
        // method never returns false.
        if (errorMessage.equals("")){
            return true;
        }else{
            throw new Exception(errorMessage);
        }
    }

    /**
     * Unlike setEthernetInfo, a non-empty error reply is only logged and reported as false rather
     * than thrown.
     */
    public boolean setCradlePassword(String password) throws Exception {
        String errorMessage = iCtCradle.setCradlePassword(password);
        if (errorMessage.equals("")){
            return true;
        }else {
            Log.e("CtCradle", errorMessage);
            return false;
        }
    }

    public String getCradleHostname() throws Exception {
        return iCtCradle.getCradleHostname();
    }

    public boolean setCradleHostname(String hostname) throws Exception {
        return iCtCradle.setCradleHostname(hostname);
    }

    public boolean hideCradleWifi(boolean stealth) throws Exception {
        return iCtCradle.hideCradleWifi(stealth);
    }

    public String getCradleWifiChannel() throws Exception {
        return iCtCradle.getCradleWifiChannel();
    }

    public boolean setCradleWifiChannel(String channelNumber) throws Exception {
        return iCtCradle.setCradleWifiChannel(channelNumber);
    }

    /**
     * Returns true only when the service replies with an empty string. If the call throws,
     * errorMessage stays null and "".equals(null) is false.
     */
    public boolean close() {
        String errorMessage = null;
        try {
            errorMessage = iCtCradle.closeCradle();
        } catch (Exception e) {
            // a failed call is reported as false
        }
        if ("".equals(errorMessage))
            return true;
        else
            return false;
    }
}
