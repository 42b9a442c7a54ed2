/*
 * Stand-in for the Castles terminal's settings service ("android.binder.ctsettings"), the device side
 * of CTOS.CtSettings. It keeps the APNs set on it per SIM slot (with the selected one) and every other
 * setting it is given, and reads them back; it changes nothing on this machine.
 */
package ctos.device;

import android.binder.ctsettings.ICtSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TerminalSettingsService extends ICtSettings.Stub {
    public static final String SERVICE_NAME = "android.binder.ctsettings";

    private static final String[] APN_KEYS = {"name", "apn", "user", "password", "server", "authtype", "type", "mcc", "mnc"};
    private static final String[] APN3_KEYS = {"name", "apn", "user", "password", "server", "authtype", "type", "mcc", "mnc",
            "proxy", "port", "mmsc", "mmsproxy", "mmsport", "protocol", "roaming_protocol", "carrier_enabled", "bearer",
            "mvno_type", "mvno_match_data"};

    /** APNs by SIM slot, each by name. */
    private final Map<Integer, Map<String, HashMap<String, String>>> apns = new HashMap<>();
    private final Map<Integer, String> selectedApn = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();


    private void store(String key, Object... settingValues) {
        values.put(key.toLowerCase(), settingValues.length == 1 ? settingValues[0] : Arrays.asList(settingValues));
    }

    private Object read(String key, Object defaultValue) {
        Object value = values.get(key.toLowerCase());
        return defaultValue.getClass().isInstance(value) ? value : defaultValue;
    }

    private Map<String, HashMap<String, String>> apnsOf(int simslot) {
        Map<String, HashMap<String, String>> slot = apns.get(simslot);
        if (slot == null) {
            slot = new LinkedHashMap<>();
            apns.put(simslot, slot);
        }
        return slot;
    }

    private int putApn(int simslot, String[] keys, String... fields) {
        HashMap<String, String> apn = new HashMap<>();
        for (int i = 0; i < keys.length; i++) apn.put(keys[i], fields[i]);
        apnsOf(simslot).put(fields[0], apn);
        return 0;
    }

    @Override public synchronized String setApn(String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) {
        putApn(0, APN_KEYS, name, apn, user, password, server, authtype, type, mcc, mnc);
        return "";
    }

    @Override public synchronized String getApn(String apn, String mvnotype) {
        for (HashMap<String, String> entry : apnsOf(0).values()) {
            if (apn.equals(entry.get("apn")) && (mvnotype == null || mvnotype.isEmpty() || mvnotype.equals(entry.get("mvno_type")))) {
                return entry.get("name");
            }
        }
        return "";
    }

    @Override public synchronized int setApn2(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) {
        return putApn(simslot, APN_KEYS, name, apn, user, password, server, authtype, type, mcc, mnc);
    }

    @Override public synchronized Map getApn2(int simslot, String name) {
        return apnsOf(simslot).get(name);
    }

    @Override public synchronized int setApn3(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc, String proxy, String port, String mmsc, String mmsProxy, String mmsPort, String apnProtocol, String apnRoamingProtocol, String apnSwitch, String bearer, String mvnoType, String mvnoValue) {
        return putApn(simslot, APN3_KEYS, name, apn, user, password, server, authtype, type, mcc, mnc, proxy, port, mmsc,
                mmsProxy, mmsPort, apnProtocol, apnRoamingProtocol, apnSwitch, bearer, mvnoType, mvnoValue);
    }

    @Override public synchronized Map getApn3(int simslot, String name) {
        return apnsOf(simslot).get(name);
    }

    @Override public synchronized int deleteApn(String name) {
        boolean removed = false;
        for (Map<String, HashMap<String, String>> slot : apns.values()) removed |= slot.remove(name) != null;
        return removed ? 0 : -1;
    }

    @Override public synchronized Map getCurrentApnContent(int simslot) {
        return apnsOf(simslot).get(selectedApn.get(simslot));
    }

    @Override public synchronized List<String> getApnList(int simslot) {
        return new ArrayList<>(apnsOf(simslot).keySet());
    }

    @Override public synchronized boolean selectApn(int simslot, String name) {
        if (!apnsOf(simslot).containsKey(name)) return false;
        selectedApn.put(simslot, name);
        return true;
    }

    @Override public synchronized void getBluetoothState() { }
    @Override public synchronized void openBluetooth() { store("openBluetooth", true); }
    @Override public synchronized void closeBluetooth() { store("closeBluetooth", true); }
    @Override public synchronized String bondBtDevice(String address) { store("bondBtDevice", address); return ""; }
    @Override public synchronized String connectBtDevice(String address, String profile) { store("connectBtDevice", address, profile); return ""; }
    @Override public synchronized String disConnectBtDevice() { store("disConnectBtDevice", true); return ""; }
    @Override public synchronized void setBluetoothBle(boolean enable) { store("BluetoothBle", enable); }
    @Override public synchronized void setBluetoothJustwork(boolean enable) { store("BluetoothJustwork", enable); }
    @Override public synchronized String getSystemTime() { return (String) read("SystemTime", ""); }
    @Override public synchronized String setSystemTime(int year, int month, int day, int hour, int minute, int second) { store("SystemTime", year, month, day, hour, minute, second); return ""; }
    @Override public synchronized String getSystemZone() { return (String) read("SystemZone", ""); }
    @Override public synchronized String setSystemZone(String zone) { store("SystemZone", zone); return ""; }
    @Override public synchronized String set24HourFormat(boolean format) { store("24HourFormat", format); return ""; }
    @Override public synchronized String setAutoRebootTime(int hour, int minute) { store("AutoRebootTime", hour, minute); return ""; }
    @Override public synchronized int getBrightness() { return (Integer) read("Brightness", 0); }
    @Override public synchronized String setBrightness(int brightness) { store("Brightness", brightness); return ""; }
    @Override public synchronized int getScreenTimeout() { return (Integer) read("ScreenTimeout", 0); }
    @Override public synchronized String setScreenTimeOut(int timeout) { store("ScreenTimeOut", timeout); return ""; }
    @Override public synchronized String setNavigation(boolean bar, boolean home, boolean back) { store("Navigation", bar, home, back); return ""; }
    @Override public synchronized int getMediaVolume() { return (Integer) read("MediaVolume", 0); }
    @Override public synchronized void setMediaVolume(int volume) { store("MediaVolume", volume); }
    @Override public synchronized int getRingVolume() { return (Integer) read("RingVolume", 0); }
    @Override public synchronized void setRingVolume(int volume) { store("RingVolume", volume); }
    @Override public synchronized int getAlarmVolume() { return (Integer) read("AlarmVolume", 0); }
    @Override public synchronized void setAlarmVolume(int volume) { store("AlarmVolume", volume); }
    @Override public synchronized int getNotificationVolume() { return (Integer) read("NotificationVolume", 0); }
    @Override public synchronized void setNotificationVolume(int volume) { store("NotificationVolume", volume); }
    @Override public synchronized void openWifi() { store("openWifi", true); }
    @Override public synchronized void closeWifi() { store("closeWifi", true); }
    @Override public synchronized String setDhcpWifi(String ssid, String password, int isHidden) { store("DhcpWifi", ssid, password, isHidden); return ""; }
    @Override public synchronized String setDhcpWifi2(String ssid, String password, String name, int isHidden) { store("DhcpWifi2", ssid, password, name, isHidden); return ""; }
    @Override public synchronized String setStaticWifi(String ssid, String password, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) { store("StaticWifi", ssid, password, isHidden, ipAddress, prefix, gateway, dns1, dns2); return ""; }
    @Override public synchronized String setStaticWifi2(String ssid, String password, String name, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) { store("StaticWifi2", ssid, password, name, isHidden, ipAddress, prefix, gateway, dns1, dns2); return ""; }
    @Override public synchronized Map getWifiConfig() { return (Map) read("WifiConfig", new HashMap<String, String>()); }
    @Override public synchronized void setHostname(String name) { store("Hostname", name); }
    @Override public synchronized String getHostname() { return (String) read("Hostname", ""); }
    @Override public synchronized String setEth(int state) { store("Eth", state); return ""; }
    @Override public synchronized int setDHCPEth(String ethName) { store("DHCPEth", ethName); return 0; }
    @Override public synchronized int setStaticEth(String ethName, String ipAddress, String prefix, String gateway, String dns1, String dns2) { store("StaticEth", ethName, ipAddress, prefix, gateway, dns1, dns2); return 0; }
    @Override public synchronized Map getEthConfig() { return (Map) read("EthConfig", new HashMap<String, String>()); }
    @Override public synchronized boolean getDebugModeState() { return (Boolean) read("DebugModeState", false); }
    @Override public synchronized String setDebugModeState(boolean enable) { store("DebugModeState", enable); return ""; }
    @Override public synchronized int getBatteryThreshold() { return (Integer) read("BatteryThreshold", 0); }
    @Override public synchronized String setBatteryThreshold(int threshold) { store("BatteryThreshold", threshold); return ""; }
    @Override public synchronized boolean setLoginPassword(String current, String newPassword, String type, String limits) { store("LoginPassword", current, newPassword, type, limits); return true; }
    @Override public synchronized boolean setUserPassword(String current, String newPassword) { store("UserPassword", current, newPassword); return true; }
    @Override public synchronized boolean setFactoryPassword(String current, String newPassword) { store("FactoryPassword", current, newPassword); return true; }
    @Override public synchronized String setDefaultApp(String packageName) { store("DefaultApp", packageName); return ""; }
    @Override public synchronized String getDefaultApp() { return (String) read("DefaultApp", ""); }
    @Override public synchronized String factoryReset() { store("factoryReset", true); return ""; }
    @Override public synchronized String factoryReset2(int type) { store("factoryReset2", type); return ""; }
    @Override public synchronized String virtualKeyboard(int mode) { store("virtualKeyboard", mode); return ""; }
    @Override public synchronized boolean setLanguage(String language, String country) { store("Language", language, country); return true; }
    @Override public synchronized int setNTPSetting(String host, String backupHost, boolean autoTime, int time) { store("NTPSetting", host, backupHost, autoTime, time); return 0; }
    @Override public synchronized String screenLock(boolean lock) { store("screenLock", lock); return ""; }
    @Override public synchronized String openBatteryPercentage(boolean open) { store("openBatteryPercentage", open); return ""; }
    @Override public synchronized boolean getUserPasswordState() { return (Boolean) read("UserPasswordState", false); }
    @Override public synchronized String setUserPasswordState(boolean open) { store("UserPasswordState", open); return ""; }
    @Override public synchronized int setNTPServer(String host, String backupHost) { store("NTPServer", host, backupHost); return 0; }
    @Override public synchronized int setNTPIntervalTime(int minutes) { store("NTPIntervalTime", minutes); return 0; }
    @Override public synchronized int setNTPAutoUpdateTime(boolean auto) { store("NTPAutoUpdateTime", auto); return 0; }
    @Override public synchronized boolean setStatusBar(boolean status) { store("StatusBar", status); return true; }
    @Override public synchronized boolean setNetworkSelectionMode(int sim, boolean automatic, String numeric) { store("NetworkSelectionMode", sim, automatic, numeric); return true; }
    @Override public synchronized boolean setAirplaneMode(boolean open) { store("AirplaneMode", open); return true; }
    @Override public synchronized String setLockPattern(int type, String name) { store("LockPattern", type); return ""; }
    @Override public synchronized int getLockPattern() { return (Integer) read("LockPattern", 0); }
    @Override public synchronized boolean setLocation(boolean open) { store("Location", open); return true; }
    @Override public synchronized boolean setDataRoaming(boolean enable) { store("DataRoaming", enable); return true; }
    @Override public synchronized boolean setMobileDataEnabled(boolean enable) { store("MobileDataEnabled", enable); return true; }
    @Override public synchronized boolean isEnhancedLteEnabled(int sim) { return (Boolean) read("EnhancedLteEnabled" + sim, false); }
    @Override public synchronized void enableEnhancedLteMode(int sim, boolean enable) { store("EnhancedLteEnabled" + sim, enable); }
    @Override public synchronized boolean setTalkBack(String talkback) { store("TalkBack", talkback); return true; }
}
