/*
 * Declares the binder contract for a settings service with 82 calls. They are named for APN
 * records per SIM slot, Bluetooth, clock and time zone, display, four volume streams, Wi-Fi and
 * Ethernet addressing, passwords, default app, factory reset, NTP, lock screen, location and
 * mobile data. Stub.asInterface gives a caller either the same-process Stub object or a Proxy. The
 * Proxy packs the interface token and arguments into a Parcel, sends a numbered transaction
 * synchronously and unpacks the status and result; Stub.onTransact reverses each step on the
 * service side and calls the subclass's method. Both sides depend on the shared transaction
 * numbering and on reading arguments in exactly the order they were written. A single process-wide
 * default implementation can answer transactions the remote side reports as unhandled.
 */
package android.binder.ctsettings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's settings service ("android.binder.ctsettings"): APNs,
 * Bluetooth, clock, display, volumes, Wi-Fi, Ethernet, passwords, default app, NTP, lock screen and mobile
 * data. String results are "" or a message; the APN and network calls answer maps of field name to value.
 */
public interface ICtSettings extends IInterface {
    /**
     * The interface token. Each proxy request starts with it, and each onTransact case except the
     * descriptor query checks it with enforceInterface. attachInterface and queryLocalInterface
     * also key on this string, so both processes must agree on it for any call to run.
     */
    public static String DESCRIPTOR = "android.binder.ctsettings.ICtSettings";

    /**
     * Nine strings and no SIM slot argument. Each is sent as a plain parcel string, so a null
     * argument arrives at the service as null.
     */
    public String setApn(String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException;

    /**
     * Two string arguments and a string result. Neither value is checked or transformed in this
     * layer.
     */
    public String getApn(String apn, String mvnotype) throws RemoteException;

    /**
     * Like setApn, but an int simslot is written first and the result is an int. What the returned
     * number means is decided by the implementation, not by this layer.
     */
    public int setApn2(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException;

    public java.util.Map getApn2(int simslot, String name) throws RemoteException;

    /**
     * The widest call in the interface: one int followed by twenty strings, all written and read
     * by position. The order of these 21 parameters is therefore part of the wire format.
     */
    public int setApn3(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc, String proxy, String port, String mmsc, String mmsProxy, String mmsPort, String apnProtocol, String apnRoamingProtocol, String apnSwitch, String bearer, String mvnoType, String mvnoValue) throws RemoteException;

    /**
     * Returns an untyped Map decoded with readHashMap, so its keys and values must be types a
     * Parcel can write as values.
     */
    public java.util.Map getApn3(int simslot, String name) throws RemoteException;

    public int deleteApn(String name) throws RemoteException;

    /**
     * Only the SIM slot is sent. The whole answer comes back as a map rebuilt in the caller's
     * process.
     */
    public java.util.Map getCurrentApnContent(int simslot) throws RemoteException;

    /**
     * The list travels as a string list and arrives as a new ArrayList built in the caller's
     * process.
     */
    public java.util.List<String> getApnList(int simslot) throws RemoteException;

    /**
     * The SIM slot and name go out as an int then a string, and the boolean answer returns as a
     * 1-or-0 int.
     */
    public boolean selectApn(int simslot, String name) throws RemoteException;

    /**
     * Although it returns nothing, a call still blocks until the service replies and rethrows any
     * exception the service reported.
     */
    public void getBluetoothState() throws RemoteException;

    public void openBluetooth() throws RemoteException;

    public void closeBluetooth() throws RemoteException;

    public String bondBtDevice(String address) throws RemoteException;

    /**
     * Two strings, address then profile. Swapping them in only one of the proxy or stub would pass
     * each value as the other.
     */
    public String connectBtDevice(String address, String profile) throws RemoteException;

    public String disConnectBtDevice() throws RemoteException;

    public void setBluetoothBle(boolean enable) throws RemoteException;

    public void setBluetoothJustwork(boolean enable) throws RemoteException;

    public String getSystemTime() throws RemoteException;

    /**
     * Six ints passed through untouched. This layer does not check ranges, so which month
     * numbering or hour range is accepted depends on the implementation.
     */
    public String setSystemTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException;

    public String getSystemZone() throws RemoteException;

    public String setSystemZone(String zone) throws RemoteException;

    public String set24HourFormat(boolean format) throws RemoteException;

    /**
     * hour and minute are raw ints sent in that order, with no validation here.
     */
    public String setAutoRebootTime(int hour, int minute) throws RemoteException;

    public int getBrightness() throws RemoteException;

    public String setBrightness(int brightness) throws RemoteException;

    public int getScreenTimeout() throws RemoteException;

    public String setScreenTimeOut(int timeout) throws RemoteException;

    /**
     * Three booleans, each sent as its own 1-or-0 int in the order bar, home, back.
     */
    public String setNavigation(boolean bar, boolean home, boolean back) throws RemoteException;

    public int getMediaVolume() throws RemoteException;

    public void setMediaVolume(int volume) throws RemoteException;

    public int getRingVolume() throws RemoteException;

    public void setRingVolume(int volume) throws RemoteException;

    public int getAlarmVolume() throws RemoteException;

    public void setAlarmVolume(int volume) throws RemoteException;

    public int getNotificationVolume() throws RemoteException;

    public void setNotificationVolume(int volume) throws RemoteException;

    public void openWifi() throws RemoteException;

    public void closeWifi() throws RemoteException;

    /**
     * isHidden is an int, not a boolean, so any value, not only 0 or 1, reaches the
     * implementation.
     */
    public String setDhcpWifi(String ssid, String password, int isHidden) throws RemoteException;

    public String setDhcpWifi2(String ssid, String password, String name, int isHidden) throws RemoteException;

    /**
     * The int isHidden sits third, between two strings. Reordering these parameters changes where
     * the stub must read it.
     */
    public String setStaticWifi(String ssid, String password, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException;

    public String setStaticWifi2(String ssid, String password, String name, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException;

    public java.util.Map getWifiConfig() throws RemoteException;

    public void setHostname(String name) throws RemoteException;

    public String getHostname() throws RemoteException;

    /**
     * state is a raw int whose meaning lies entirely in the implementation.
     */
    public String setEth(int state) throws RemoteException;

    public int setDHCPEth(String ethName) throws RemoteException;

    /**
     * Six strings. prefix travels as a string, not a number, so the implementation does any
     * parsing.
     */
    public int setStaticEth(String ethName, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException;

    public java.util.Map getEthConfig() throws RemoteException;

    public boolean getDebugModeState() throws RemoteException;

    public String setDebugModeState(boolean enable) throws RemoteException;

    public int getBatteryThreshold() throws RemoteException;

    public String setBatteryThreshold(int threshold) throws RemoteException;

    /**
     * Four strings in and a boolean out. The current and new values are sent as ordinary parcel
     * strings.
     */
    public boolean setLoginPassword(String current, String newPassword, String type, String limits) throws RemoteException;

    public boolean setUserPassword(String current, String newPassword) throws RemoteException;

    public boolean setFactoryPassword(String current, String newPassword) throws RemoteException;

    public String setDefaultApp(String packageName) throws RemoteException;

    public String getDefaultApp() throws RemoteException;

    public String factoryReset() throws RemoteException;

    public String factoryReset2(int type) throws RemoteException;

    public String virtualKeyboard(int mode) throws RemoteException;

    public boolean setLanguage(String language, String country) throws RemoteException;

    /**
     * Mixes two strings, a boolean and an int. On the wire the boolean becomes a 1-or-0 int placed
     * between the strings and the time value.
     */
    public int setNTPSetting(String host, String backupHost, boolean autoTime, int time) throws RemoteException;

    public String screenLock(boolean lock) throws RemoteException;

    public String openBatteryPercentage(boolean open) throws RemoteException;

    public boolean getUserPasswordState() throws RemoteException;

    public String setUserPasswordState(boolean open) throws RemoteException;

    public int setNTPServer(String host, String backupHost) throws RemoteException;

    public int setNTPIntervalTime(int minutes) throws RemoteException;

    public int setNTPAutoUpdateTime(boolean auto) throws RemoteException;

    public boolean setStatusBar(boolean status) throws RemoteException;

    /**
     * The SIM index, a boolean and a string, in that order on the wire.
     */
    public boolean setNetworkSelectionMode(int sim, boolean automatic, String numeric) throws RemoteException;

    public boolean setAirplaneMode(boolean open) throws RemoteException;

    public String setLockPattern(int type, String name) throws RemoteException;

    public int getLockPattern() throws RemoteException;

    public boolean setLocation(boolean open) throws RemoteException;

    public boolean setDataRoaming(boolean enable) throws RemoteException;

    public boolean setMobileDataEnabled(boolean enable) throws RemoteException;

    public boolean isEnhancedLteEnabled(int sim) throws RemoteException;

    /**
     * Returns nothing, so a failure can reach the caller only as an exception rethrown from the
     * reply.
     */
    public void enableEnhancedLteMode(int sim, boolean enable) throws RemoteException;

    public boolean setTalkBack(String talkback) throws RemoteException;

    /** Default implementation for ICtSettings. */
    public static class Default implements ICtSettings {
        /**
         * A Default object stands on its own with no binder, so asBinder answers null.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Each Default method ignores its arguments and returns the neutral value of its type:
         * null for String, Map and List, 0 for int, false for boolean, and nothing for void. Once
         * installed through Stub.setDefaultImpl, these become what a proxy returns when the remote
         * side does not handle a transaction.
         */
        @Override
        public String setApn(String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException { return null; }

        @Override
        public String getApn(String apn, String mvnotype) throws RemoteException { return null; }

        @Override
        public int setApn2(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException { return 0; }

        @Override
        public java.util.Map getApn2(int simslot, String name) throws RemoteException { return null; }

        @Override
        public int setApn3(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc, String proxy, String port, String mmsc, String mmsProxy, String mmsPort, String apnProtocol, String apnRoamingProtocol, String apnSwitch, String bearer, String mvnoType, String mvnoValue) throws RemoteException { return 0; }

        @Override
        public java.util.Map getApn3(int simslot, String name) throws RemoteException { return null; }

        @Override
        public int deleteApn(String name) throws RemoteException { return 0; }

        @Override
        public java.util.Map getCurrentApnContent(int simslot) throws RemoteException { return null; }

        /**
         * Returns null, not an empty list, so code iterating the result of a fallback call needs a
         * null check.
         */
        @Override
        public java.util.List<String> getApnList(int simslot) throws RemoteException { return null; }

        @Override
        public boolean selectApn(int simslot, String name) throws RemoteException { return false; }

        /**
         * The void methods here have empty bodies, so a fallback call completes without any effect
         * and without an exception.
         */
        @Override
        public void getBluetoothState() throws RemoteException { }

        @Override
        public void openBluetooth() throws RemoteException { }

        @Override
        public void closeBluetooth() throws RemoteException { }

        @Override
        public String bondBtDevice(String address) throws RemoteException { return null; }

        @Override
        public String connectBtDevice(String address, String profile) throws RemoteException { return null; }

        @Override
        public String disConnectBtDevice() throws RemoteException { return null; }

        @Override
        public void setBluetoothBle(boolean enable) throws RemoteException { }

        @Override
        public void setBluetoothJustwork(boolean enable) throws RemoteException { }

        @Override
        public String getSystemTime() throws RemoteException { return null; }

        @Override
        public String setSystemTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException { return null; }

        @Override
        public String getSystemZone() throws RemoteException { return null; }

        @Override
        public String setSystemZone(String zone) throws RemoteException { return null; }

        @Override
        public String set24HourFormat(boolean format) throws RemoteException { return null; }

        @Override
        public String setAutoRebootTime(int hour, int minute) throws RemoteException { return null; }

        /**
         * Every int query in this class answers 0, for example getBrightness and getMediaVolume
         * below.
         */
        @Override
        public int getBrightness() throws RemoteException { return 0; }

        @Override
        public String setBrightness(int brightness) throws RemoteException { return null; }

        @Override
        public int getScreenTimeout() throws RemoteException { return 0; }

        @Override
        public String setScreenTimeOut(int timeout) throws RemoteException { return null; }

        @Override
        public String setNavigation(boolean bar, boolean home, boolean back) throws RemoteException { return null; }

        @Override
        public int getMediaVolume() throws RemoteException { return 0; }

        @Override
        public void setMediaVolume(int volume) throws RemoteException { }

        @Override
        public int getRingVolume() throws RemoteException { return 0; }

        @Override
        public void setRingVolume(int volume) throws RemoteException { }

        @Override
        public int getAlarmVolume() throws RemoteException { return 0; }

        @Override
        public void setAlarmVolume(int volume) throws RemoteException { }

        @Override
        public int getNotificationVolume() throws RemoteException { return 0; }

        @Override
        public void setNotificationVolume(int volume) throws RemoteException { }

        @Override
        public void openWifi() throws RemoteException { }

        @Override
        public void closeWifi() throws RemoteException { }

        @Override
        public String setDhcpWifi(String ssid, String password, int isHidden) throws RemoteException { return null; }

        @Override
        public String setDhcpWifi2(String ssid, String password, String name, int isHidden) throws RemoteException { return null; }

        @Override
        public String setStaticWifi(String ssid, String password, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException { return null; }

        @Override
        public String setStaticWifi2(String ssid, String password, String name, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException { return null; }

        @Override
        public java.util.Map getWifiConfig() throws RemoteException { return null; }

        @Override
        public void setHostname(String name) throws RemoteException { }

        @Override
        public String getHostname() throws RemoteException { return null; }

        @Override
        public String setEth(int state) throws RemoteException { return null; }

        @Override
        public int setDHCPEth(String ethName) throws RemoteException { return 0; }

        @Override
        public int setStaticEth(String ethName, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException { return 0; }

        @Override
        public java.util.Map getEthConfig() throws RemoteException { return null; }

        @Override
        public boolean getDebugModeState() throws RemoteException { return false; }

        @Override
        public String setDebugModeState(boolean enable) throws RemoteException { return null; }

        @Override
        public int getBatteryThreshold() throws RemoteException { return 0; }

        @Override
        public String setBatteryThreshold(int threshold) throws RemoteException { return null; }

        @Override
        public boolean setLoginPassword(String current, String newPassword, String type, String limits) throws RemoteException { return false; }

        @Override
        public boolean setUserPassword(String current, String newPassword) throws RemoteException { return false; }

        @Override
        public boolean setFactoryPassword(String current, String newPassword) throws RemoteException { return false; }

        @Override
        public String setDefaultApp(String packageName) throws RemoteException { return null; }

        @Override
        public String getDefaultApp() throws RemoteException { return null; }

        @Override
        public String factoryReset() throws RemoteException { return null; }

        @Override
        public String factoryReset2(int type) throws RemoteException { return null; }

        @Override
        public String virtualKeyboard(int mode) throws RemoteException { return null; }

        @Override
        public boolean setLanguage(String language, String country) throws RemoteException { return false; }

        @Override
        public int setNTPSetting(String host, String backupHost, boolean autoTime, int time) throws RemoteException { return 0; }

        @Override
        public String screenLock(boolean lock) throws RemoteException { return null; }

        @Override
        public String openBatteryPercentage(boolean open) throws RemoteException { return null; }

        @Override
        public boolean getUserPasswordState() throws RemoteException { return false; }

        @Override
        public String setUserPasswordState(boolean open) throws RemoteException { return null; }

        @Override
        public int setNTPServer(String host, String backupHost) throws RemoteException { return 0; }

        @Override
        public int setNTPIntervalTime(int minutes) throws RemoteException { return 0; }

        @Override
        public int setNTPAutoUpdateTime(boolean auto) throws RemoteException { return 0; }

        @Override
        public boolean setStatusBar(boolean status) throws RemoteException { return false; }

        @Override
        public boolean setNetworkSelectionMode(int sim, boolean automatic, String numeric) throws RemoteException { return false; }

        @Override
        public boolean setAirplaneMode(boolean open) throws RemoteException { return false; }

        @Override
        public String setLockPattern(int type, String name) throws RemoteException { return null; }

        @Override
        public int getLockPattern() throws RemoteException { return 0; }

        @Override
        public boolean setLocation(boolean open) throws RemoteException { return false; }

        @Override
        public boolean setDataRoaming(boolean enable) throws RemoteException { return false; }

        @Override
        public boolean setMobileDataEnabled(boolean enable) throws RemoteException { return false; }

        @Override
        public boolean isEnhancedLteEnabled(int sim) throws RemoteException { return false; }

        @Override
        public void enableEnhancedLteMode(int sim, boolean enable) throws RemoteException { }

        @Override
        public boolean setTalkBack(String talkback) throws RemoteException { return false; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ICtSettings {
        /**
         * Each transaction code is FIRST_CALL_TRANSACTION, which is 1, plus the method's position:
         * setApn is 1 and setTalkBack, at +81, is 82. The proxy sends these constants and
         * onTransact switches on them. Inserting a method in the middle shifts every later code,
         * and a peer process using a different numbering would dispatch to the wrong method.
         */
        static final int TRANSACTION_setApn = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getApn = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setApn2 = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getApn2 = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setApn3 = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getApn3 = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_deleteApn = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getCurrentApnContent = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getApnList = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_selectApn = (IBinder.FIRST_CALL_TRANSACTION + 9);
        /**
         * getBluetoothState is 1 + 10 = 11. The ten codes below it belong to the calls named for
         * APNs.
         */
        static final int TRANSACTION_getBluetoothState = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_openBluetooth = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_closeBluetooth = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_bondBtDevice = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_connectBtDevice = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_disConnectBtDevice = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_setBluetoothBle = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_setBluetoothJustwork = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getSystemTime = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setSystemTime = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_getSystemZone = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_setSystemZone = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_set24HourFormat = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_setAutoRebootTime = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_getBrightness = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_setBrightness = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getScreenTimeout = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_setScreenTimeOut = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_setNavigation = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getMediaVolume = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_setMediaVolume = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_getRingVolume = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_setRingVolume = (IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_getAlarmVolume = (IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_setAlarmVolume = (IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_getNotificationVolume = (IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_setNotificationVolume = (IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_openWifi = (IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_closeWifi = (IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_setDhcpWifi = (IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_setDhcpWifi2 = (IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_setStaticWifi = (IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_setStaticWifi2 = (IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_getWifiConfig = (IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_setHostname = (IBinder.FIRST_CALL_TRANSACTION + 44);
        static final int TRANSACTION_getHostname = (IBinder.FIRST_CALL_TRANSACTION + 45);
        static final int TRANSACTION_setEth = (IBinder.FIRST_CALL_TRANSACTION + 46);
        static final int TRANSACTION_setDHCPEth = (IBinder.FIRST_CALL_TRANSACTION + 47);
        static final int TRANSACTION_setStaticEth = (IBinder.FIRST_CALL_TRANSACTION + 48);
        static final int TRANSACTION_getEthConfig = (IBinder.FIRST_CALL_TRANSACTION + 49);
        static final int TRANSACTION_getDebugModeState = (IBinder.FIRST_CALL_TRANSACTION + 50);
        static final int TRANSACTION_setDebugModeState = (IBinder.FIRST_CALL_TRANSACTION + 51);
        static final int TRANSACTION_getBatteryThreshold = (IBinder.FIRST_CALL_TRANSACTION + 52);
        static final int TRANSACTION_setBatteryThreshold = (IBinder.FIRST_CALL_TRANSACTION + 53);
        static final int TRANSACTION_setLoginPassword = (IBinder.FIRST_CALL_TRANSACTION + 54);
        static final int TRANSACTION_setUserPassword = (IBinder.FIRST_CALL_TRANSACTION + 55);
        static final int TRANSACTION_setFactoryPassword = (IBinder.FIRST_CALL_TRANSACTION + 56);
        static final int TRANSACTION_setDefaultApp = (IBinder.FIRST_CALL_TRANSACTION + 57);
        static final int TRANSACTION_getDefaultApp = (IBinder.FIRST_CALL_TRANSACTION + 58);
        /**
         * factoryReset is 1 + 59 = 60 and factoryReset2 takes the next code, 61. Despite the
         * similar names, each has its own case in onTransact.
         */
        static final int TRANSACTION_factoryReset = (IBinder.FIRST_CALL_TRANSACTION + 59);
        static final int TRANSACTION_factoryReset2 = (IBinder.FIRST_CALL_TRANSACTION + 60);
        static final int TRANSACTION_virtualKeyboard = (IBinder.FIRST_CALL_TRANSACTION + 61);
        static final int TRANSACTION_setLanguage = (IBinder.FIRST_CALL_TRANSACTION + 62);
        static final int TRANSACTION_setNTPSetting = (IBinder.FIRST_CALL_TRANSACTION + 63);
        static final int TRANSACTION_screenLock = (IBinder.FIRST_CALL_TRANSACTION + 64);
        static final int TRANSACTION_openBatteryPercentage = (IBinder.FIRST_CALL_TRANSACTION + 65);
        static final int TRANSACTION_getUserPasswordState = (IBinder.FIRST_CALL_TRANSACTION + 66);
        static final int TRANSACTION_setUserPasswordState = (IBinder.FIRST_CALL_TRANSACTION + 67);
        static final int TRANSACTION_setNTPServer = (IBinder.FIRST_CALL_TRANSACTION + 68);
        static final int TRANSACTION_setNTPIntervalTime = (IBinder.FIRST_CALL_TRANSACTION + 69);
        static final int TRANSACTION_setNTPAutoUpdateTime = (IBinder.FIRST_CALL_TRANSACTION + 70);
        static final int TRANSACTION_setStatusBar = (IBinder.FIRST_CALL_TRANSACTION + 71);
        static final int TRANSACTION_setNetworkSelectionMode = (IBinder.FIRST_CALL_TRANSACTION + 72);
        static final int TRANSACTION_setAirplaneMode = (IBinder.FIRST_CALL_TRANSACTION + 73);
        static final int TRANSACTION_setLockPattern = (IBinder.FIRST_CALL_TRANSACTION + 74);
        static final int TRANSACTION_getLockPattern = (IBinder.FIRST_CALL_TRANSACTION + 75);
        static final int TRANSACTION_setLocation = (IBinder.FIRST_CALL_TRANSACTION + 76);
        static final int TRANSACTION_setDataRoaming = (IBinder.FIRST_CALL_TRANSACTION + 77);
        static final int TRANSACTION_setMobileDataEnabled = (IBinder.FIRST_CALL_TRANSACTION + 78);
        static final int TRANSACTION_isEnhancedLteEnabled = (IBinder.FIRST_CALL_TRANSACTION + 79);
        static final int TRANSACTION_enableEnhancedLteMode = (IBinder.FIRST_CALL_TRANSACTION + 80);
        /**
         * The last code, 1 + 81 = 82. A method appended after it would take 83 and leave every
         * existing code unchanged, whereas one inserted earlier shifts all later codes.
         */
        static final int TRANSACTION_setTalkBack = (IBinder.FIRST_CALL_TRANSACTION + 81);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface hand it straight
            // to callers in the same process, skipping parcels.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Converts a service binder into an ICtSettings, returning either the local object or a
         * new Proxy.
         */
        public static ICtSettings asInterface(IBinder obj) {
            // A null binder yields null, so callers must check before invoking anything.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object attached in the Stub constructor when the
            // service is in this process. The instanceof test prevents casting an object of
            // another type registered under the same string.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICtSettings))) {
                return ((ICtSettings) iin);
            }
            // For a binder in another process, a new Proxy is made on every call. It holds only
            // the binder, so creating several is harmless.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder handed to clients in other processes.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches one incoming transaction. Each known code checks the token, reads
            // arguments in the proxy's write order, calls the subclass, writes the no-exception
            // header and then any result. Returning true marks the code as handled.
            switch (code) {
                // Answers descriptor queries. It is the only case that skips enforceInterface,
                // because the caller is asking which interface this is.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setApn: {
                    // enforceInterface consumes the token the proxy wrote first and throws
                    // SecurityException if it differs. This must come before the argument reads,
                    // which start right after the token.
                    data.enforceInterface(DESCRIPTOR);
                    // Nine strings read in the proxy's write order: name, apn, user, password,
                    // server, authtype, type, mcc, mnc.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    String _result = this.setApn(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    // The header must precede the result because the proxy calls readException
                    // before reading the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getApn: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _result = this.getApn(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setApn2: {
                    data.enforceInterface(DESCRIPTOR);
                    // simslot is read first as an int because the proxy writes it before the nine
                    // strings. Reading a string here instead would consume the wrong bytes and
                    // misalign every later argument.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    String _arg9 = data.readString();
                    int _result = this.setApn2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    // The int result is written as is. Neither side converts it, so the caller
                    // sees exactly what the implementation returned.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getApn2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    // The implementation's map is flattened by writeMap, and the proxy rebuilds it
                    // with readHashMap. A value of a type Parcel cannot write fails here, after
                    // the implementation has run.
                    java.util.Map _result = this.getApn2(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_setApn3: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads one int and twenty strings, matching the proxy's sequence from simslot
                    // through mvnoValue. _arg10 onward are proxy, port, mmsc, mmsProxy, mmsPort,
                    // apnProtocol, apnRoamingProtocol, apnSwitch, bearer, mvnoType and mvnoValue.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    String _arg9 = data.readString();
                    String _arg10 = data.readString();
                    String _arg11 = data.readString();
                    String _arg12 = data.readString();
                    String _arg13 = data.readString();
                    String _arg14 = data.readString();
                    String _arg15 = data.readString();
                    String _arg16 = data.readString();
                    String _arg17 = data.readString();
                    String _arg18 = data.readString();
                    String _arg19 = data.readString();
                    String _arg20 = data.readString();
                    // All 21 decoded values are passed on in the order received. An off-by-one in
                    // the reads above would shift each later field into its neighbour's parameter.
                    int _result = this.setApn3(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12, _arg13, _arg14, _arg15, _arg16, _arg17, _arg18, _arg19, _arg20);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getApn3: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    java.util.Map _result = this.getApn3(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_deleteApn: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the name is read. Unlike the calls after it, deleteApn carries no SIM
                    // slot.
                    String _arg0 = data.readString();
                    int _result = this.deleteApn(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentApnContent: {
                    data.enforceInterface(DESCRIPTOR);
                    // A single int selects the SIM slot, and the answer goes back as a map.
                    int _arg0 = data.readInt();
                    java.util.Map _result = this.getCurrentApnContent(_arg0);
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getApnList: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    java.util.List<String> _result = this.getApnList(_arg0);
                    reply.writeNoException();
                    // writeStringList pairs with createStringArrayList in the proxy, so the caller
                    // receives its own ArrayList copy of the strings.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_selectApn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    boolean _result = this.selectApn(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean result is written as 1 or 0 for the proxy's nonzero test.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getBluetoothState: {
                    data.enforceInterface(DESCRIPTOR);
                    // Void call: after the implementation returns, only the no-exception header is
                    // written and the reply carries no value.
                    this.getBluetoothState();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openBluetooth: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same void pattern: no arguments are read after the token and nothing follows
                    // the header.
                    this.openBluetooth();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeBluetooth: {
                    data.enforceInterface(DESCRIPTOR);
                    this.closeBluetooth();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_bondBtDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // A single address string goes in, and the implementation's string is written
                    // back unchanged.
                    String _arg0 = data.readString();
                    String _result = this.bondBtDevice(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_connectBtDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // address is read before profile, matching the proxy's write order.
                    String _arg1 = data.readString();
                    String _result = this.connectBtDevice(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_disConnectBtDevice: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token. The string result is the only payload in the
                    // reply.
                    String _result = this.disConnectBtDevice();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setBluetoothBle: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int decodes as true, so both 1 and 5 enable.
                    boolean _arg0 = (0!=data.readInt());
                    this.setBluetoothBle(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBluetoothJustwork: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same nonzero rule as setBluetoothBle; the reply holds only the header.
                    boolean _arg0 = (0!=data.readInt());
                    this.setBluetoothJustwork(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSystemTime: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSystemTime();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setSystemTime: {
                    data.enforceInterface(DESCRIPTOR);
                    // Six ints read in the order year, month, day, hour, minute, second, exactly
                    // as the proxy writes them.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    String _result = this.setSystemTime(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSystemZone: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSystemZone();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setSystemZone: {
                    data.enforceInterface(DESCRIPTOR);
                    // The zone string is passed through unchanged. Any format check happens in the
                    // implementation.
                    String _arg0 = data.readString();
                    String _result = this.setSystemZone(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_set24HourFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean arrives as an int and is decoded with the nonzero rule before
                    // the call.
                    boolean _arg0 = (0!=data.readInt());
                    String _result = this.set24HourFormat(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setAutoRebootTime: {
                    data.enforceInterface(DESCRIPTOR);
                    // hour is read before minute, and both are passed on without range checks.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    String _result = this.setAutoRebootTime(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBrightness: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int result is written directly. The proxy reads it back with readInt and
                    // no conversion.
                    int _result = this.getBrightness();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBrightness: {
                    data.enforceInterface(DESCRIPTOR);
                    // brightness is a raw int. The result is a string, unlike the int returned by
                    // getBrightness.
                    int _arg0 = data.readInt();
                    String _result = this.setBrightness(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getScreenTimeout: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getScreenTimeout();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setScreenTimeOut: {
                    data.enforceInterface(DESCRIPTOR);
                    // timeout is passed through as a raw int, in whatever unit the implementation
                    // expects.
                    int _arg0 = data.readInt();
                    String _result = this.setScreenTimeOut(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setNavigation: {
                    data.enforceInterface(DESCRIPTOR);
                    // Three separate ints decode to bar, home and back. A proxy sending (true,
                    // false, true) writes 1, 0, 1, and these lines read them back in that order.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _arg1 = (0!=data.readInt());
                    boolean _arg2 = (0!=data.readInt());
                    String _result = this.setNavigation(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getMediaVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMediaVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setMediaVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // The volume int is handed over unchecked. Being void, the call sends back
                    // only the header.
                    int _arg0 = data.readInt();
                    this.setMediaVolume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRingVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int result is written as is, the same as the other volume getters.
                    int _result = this.getRingVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setRingVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // setRingVolume follows the same void pattern as setMediaVolume.
                    int _arg0 = data.readInt();
                    this.setRingVolume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAlarmVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getAlarmVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAlarmVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // setAlarmVolume follows the same void pattern, with one int in and only the
                    // header out.
                    int _arg0 = data.readInt();
                    this.setAlarmVolume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getNotificationVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getNotificationVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setNotificationVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // setNotificationVolume follows the same void pattern, with one int in and
                    // only the header out.
                    int _arg0 = data.readInt();
                    this.setNotificationVolume(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openWifi: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments and no result. Completion is signalled only by the header.
                    this.openWifi();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeWifi: {
                    data.enforceInterface(DESCRIPTOR);
                    this.closeWifi();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDhcpWifi: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two strings then an int, so isHidden is third on the wire. It stays an int
                    // and is not converted to a boolean.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    String _result = this.setDhcpWifi(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setDhcpWifi2: {
                    data.enforceInterface(DESCRIPTOR);
                    // setDhcpWifi2 adds name before isHidden, which moves the int to fourth
                    // position.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    String _result = this.setDhcpWifi2(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setStaticWifi: {
                    data.enforceInterface(DESCRIPTOR);
                    // setStaticWifi puts the int third, between password and ipAddress. Because
                    // reads are positional, moving isHidden in the signature would require moving
                    // this read too.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    String _result = this.setStaticWifi(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setStaticWifi2: {
                    data.enforceInterface(DESCRIPTOR);
                    // setStaticWifi2 inserts name as the third string, so the int is fourth and
                    // five address strings follow it.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    String _result = this.setStaticWifi2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getWifiConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // The configuration goes back as a flattened map for the proxy's readHashMap.
                    java.util.Map _result = this.getWifiConfig();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_setHostname: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // Void with one string. The caller gets no confirmation beyond the absence of
                    // an exception.
                    this.setHostname(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHostname: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getHostname();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setEth: {
                    data.enforceInterface(DESCRIPTOR);
                    // state is passed on as a raw int, and a string answer is written back.
                    int _arg0 = data.readInt();
                    String _result = this.setEth(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setDHCPEth: {
                    data.enforceInterface(DESCRIPTOR);
                    // One string in and an int out. This differs from setEth, which takes an int
                    // and returns a string.
                    String _arg0 = data.readString();
                    int _result = this.setDHCPEth(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setStaticEth: {
                    data.enforceInterface(DESCRIPTOR);
                    // Six strings in order ethName, ipAddress, prefix, gateway, dns1, dns2. prefix
                    // stays a string here.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    int _result = this.setStaticEth(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getEthConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // Like getWifiConfig, the result is sent as a map for readHashMap to rebuild.
                    java.util.Map _result = this.getEthConfig();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getDebugModeState: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getDebugModeState();
                    reply.writeNoException();
                    // The boolean state is written as 1 or 0.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setDebugModeState: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag is decoded with the nonzero rule, and the implementation's string
                    // goes back.
                    boolean _arg0 = (0!=data.readInt());
                    String _result = this.setDebugModeState(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getBatteryThreshold: {
                    data.enforceInterface(DESCRIPTOR);
                    // The threshold is returned as a plain int, with no range applied here.
                    int _result = this.getBatteryThreshold();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBatteryThreshold: {
                    data.enforceInterface(DESCRIPTOR);
                    // threshold is passed on unchecked.
                    int _arg0 = data.readInt();
                    String _result = this.setBatteryThreshold(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setLoginPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    // Four strings: current, new value, type and limits, in the proxy's write
                    // order.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    boolean _result = this.setLoginPassword(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setUserPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two strings, current then new, and a boolean answer.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.setUserPassword(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setFactoryPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    // setFactoryPassword uses the same two-string layout as setUserPassword but
                    // its own transaction code.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.setFactoryPassword(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setDefaultApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // The package name is passed through as a string, and the answer is a string.
                    String _arg0 = data.readString();
                    String _result = this.setDefaultApp(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDefaultApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getDefaultApp();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_factoryReset: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token, and the string result is written back like
                    // any other string call.
                    String _result = this.factoryReset();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_factoryReset2: {
                    data.enforceInterface(DESCRIPTOR);
                    // type is one int, read after the token and passed on unchanged.
                    int _arg0 = data.readInt();
                    String _result = this.factoryReset2(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_virtualKeyboard: {
                    data.enforceInterface(DESCRIPTOR);
                    // mode is a raw int whose values are defined by the implementation.
                    int _arg0 = data.readInt();
                    String _result = this.virtualKeyboard(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    // language is read before country, the order the proxy writes them.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.setLanguage(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setNTPSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two strings, then a boolean stored as an int, then an int. The order host,
                    // backupHost, autoTime, time must match the proxy's writes exactly.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _arg2 = (0!=data.readInt());
                    int _arg3 = data.readInt();
                    int _result = this.setNTPSetting(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_screenLock: {
                    data.enforceInterface(DESCRIPTOR);
                    // The lock flag is decoded with the nonzero rule.
                    boolean _arg0 = (0!=data.readInt());
                    String _result = this.screenLock(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_openBatteryPercentage: {
                    data.enforceInterface(DESCRIPTOR);
                    // openBatteryPercentage takes one boolean and returns a string, like
                    // screenLock.
                    boolean _arg0 = (0!=data.readInt());
                    String _result = this.openBatteryPercentage(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUserPasswordState: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean state is encoded as 1 or 0.
                    boolean _result = this.getUserPasswordState();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setUserPasswordState: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes one boolean and returns a string, mirroring getUserPasswordState's
                    // single flag.
                    boolean _arg0 = (0!=data.readInt());
                    String _result = this.setUserPasswordState(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setNTPServer: {
                    data.enforceInterface(DESCRIPTOR);
                    // host then backupHost. The int result goes back unchanged.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _result = this.setNTPServer(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setNTPIntervalTime: {
                    data.enforceInterface(DESCRIPTOR);
                    // minutes is a raw int passed on without range checks.
                    int _arg0 = data.readInt();
                    int _result = this.setNTPIntervalTime(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setNTPAutoUpdateTime: {
                    data.enforceInterface(DESCRIPTOR);
                    // A boolean argument with an int result, the same shape as setNTPSetting's
                    // return.
                    boolean _arg0 = (0!=data.readInt());
                    int _result = this.setNTPAutoUpdateTime(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setStatusBar: {
                    data.enforceInterface(DESCRIPTOR);
                    // Boolean in and boolean out, both as 1-or-0 ints.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.setStatusBar(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setNetworkSelectionMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // An int, a boolean and a string, read in that order. Skipping the boolean
                    // read would make the string read start at the wrong position.
                    int _arg0 = data.readInt();
                    boolean _arg1 = (0!=data.readInt());
                    String _arg2 = data.readString();
                    boolean _result = this.setNetworkSelectionMode(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setAirplaneMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The same boolean-to-boolean shape as setStatusBar.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.setAirplaneMode(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setLockPattern: {
                    data.enforceInterface(DESCRIPTOR);
                    // type is read as an int before the name string.
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _result = this.setLockPattern(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getLockPattern: {
                    data.enforceInterface(DESCRIPTOR);
                    // Returns a plain int that the proxy reads with readInt.
                    int _result = this.getLockPattern();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setLocation: {
                    data.enforceInterface(DESCRIPTOR);
                    // Boolean in and boolean out, following the nonzero rule both ways.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.setLocation(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setDataRoaming: {
                    data.enforceInterface(DESCRIPTOR);
                    // setDataRoaming has the same layout as setLocation.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.setDataRoaming(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setMobileDataEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // setMobileDataEnabled has the same layout as setLocation.
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.setMobileDataEnabled(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_isEnhancedLteEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // The SIM index is an int, and the boolean answer is written as 1 or 0.
                    int _arg0 = data.readInt();
                    boolean _result = this.isEnhancedLteEnabled(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_enableEnhancedLteMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The SIM index is read before the flag. Being void, nothing follows the
                    // header.
                    int _arg0 = data.readInt();
                    boolean _arg1 = (0!=data.readInt());
                    this.enableEnhancedLteMode(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setTalkBack: {
                    data.enforceInterface(DESCRIPTOR);
                    // A string in and a boolean out. This is the highest code the switch handles.
                    String _arg0 = data.readString();
                    boolean _result = this.setTalkBack(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                // Codes not listed go to Binder.onTransact, which returns false for codes it does
                // not handle. The calling proxy then sees transact return false and may use the
                // default implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation for a service in another process. Each method builds a
         * request parcel, makes a blocking transaction and decodes the reply.
         */
        private static class Proxy implements ICtSettings {
            /**
             * The remote binder every call is sent through. It is set once in the constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the descriptor the stub checks, identifying the contract this proxy speaks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String setApn(String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException {
                // Both parcels come from the shared pool. The finally block returns them on
                // success, on an exception and on the fallback return.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    // The token goes first because enforceInterface on the stub reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in parameter order. The stub's _arg0 to _arg8 read the same
                    // sequence.
                    _data.writeString(name);
                    _data.writeString(apn);
                    _data.writeString(user);
                    _data.writeString(password);
                    _data.writeString(server);
                    _data.writeString(authtype);
                    _data.writeString(type);
                    _data.writeString(mcc);
                    _data.writeString(mnc);
                    // Flags 0 make the call synchronous: this thread blocks until the reply is
                    // written. transact returns false if the remote side did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setApn, _data, _reply, 0);
                    // The fallback runs only when the code was unhandled and a default
                    // implementation exists. Otherwise the reply is read normally.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setApn(name, apn, user, password, server, authtype, type, mcc, mnc);
                    }
                    // Rethrows, here, an exception the service recorded in the reply header. It
                    // must run before the result is read so that the header is consumed first.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Neither parcel may be used after recycling. The result string has already
                    // been copied out above.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getApn(String apn, String mvnotype) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(apn);
                    _data.writeString(mvnotype);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getApn, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getApn(apn, mvnotype);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setApn2(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // simslot is written as an int ahead of the nine strings, matching the stub's
                    // first readInt.
                    _data.writeInt(simslot);
                    _data.writeString(name);
                    _data.writeString(apn);
                    _data.writeString(user);
                    _data.writeString(password);
                    _data.writeString(server);
                    _data.writeString(authtype);
                    _data.writeString(type);
                    _data.writeString(mcc);
                    _data.writeString(mnc);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setApn2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setApn2(simslot, name, apn, user, password, server, authtype, type, mcc, mnc);
                    }
                    _reply.readException();
                    // The int comes back as written. Its meaning is up to the implementation.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getApn2(int simslot, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simslot);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getApn2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getApn2(simslot, name);
                    }
                    _reply.readException();
                    // readHashMap rebuilds the map with the proxy's own class loader to resolve
                    // any Parcelable values. The caller gets a new HashMap.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setApn3(int simslot, String name, String apn, String user, String password, String server, String authtype, String type, String mcc, String mnc, String proxy, String port, String mmsc, String mmsProxy, String mmsPort, String apnProtocol, String apnRoamingProtocol, String apnSwitch, String bearer, String mvnoType, String mvnoValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One int followed by twenty strings. This exact sequence is what the stub's
                    // 21 reads expect.
                    _data.writeInt(simslot);
                    _data.writeString(name);
                    _data.writeString(apn);
                    _data.writeString(user);
                    _data.writeString(password);
                    _data.writeString(server);
                    _data.writeString(authtype);
                    _data.writeString(type);
                    _data.writeString(mcc);
                    _data.writeString(mnc);
                    _data.writeString(proxy);
                    _data.writeString(port);
                    _data.writeString(mmsc);
                    _data.writeString(mmsProxy);
                    _data.writeString(mmsPort);
                    _data.writeString(apnProtocol);
                    _data.writeString(apnRoamingProtocol);
                    _data.writeString(apnSwitch);
                    _data.writeString(bearer);
                    _data.writeString(mvnoType);
                    _data.writeString(mvnoValue);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setApn3, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The fallback receives all 21 original arguments, not the parcel, so it
                        // sees the same values the service would have.
                        return getDefaultImpl().setApn3(simslot, name, apn, user, password, server, authtype, type, mcc, mnc, proxy, port, mmsc, mmsProxy, mmsPort, apnProtocol, apnRoamingProtocol, apnSwitch, bearer, mvnoType, mvnoValue);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getApn3(int simslot, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simslot);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getApn3, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getApn3(simslot, name);
                    }
                    _reply.readException();
                    // Decoded the same way as getApn2, into a new HashMap.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int deleteApn(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the name is sent; deleteApn takes no SIM slot.
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteApn, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().deleteApn(name);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getCurrentApnContent(int simslot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simslot);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCurrentApnContent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCurrentApnContent(simslot);
                    }
                    _reply.readException();
                    // The current APN content is decoded as a map, like getApn2.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.List<String> getApnList(int simslot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simslot);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getApnList, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getApnList(simslot);
                    }
                    _reply.readException();
                    // createStringArrayList builds a new ArrayList from the strings the stub wrote
                    // with writeStringList.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean selectApn(int simslot, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simslot);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_selectApn, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().selectApn(simslot, name);
                    }
                    _reply.readException();
                    // The stub sends 1 or 0, and any nonzero value is taken as true.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getBluetoothState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Even a void call is a blocking two-way transaction, so the caller waits for
                    // the service to finish.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBluetoothState, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // In the void fallback, the default method is called for its effect and
                        // the method returns without reading the reply.
                        getDefaultImpl().getBluetoothState();
                        return;
                    }
                    // The only thing read from a void reply is the exception header. A reported
                    // remote exception is rethrown here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openBluetooth() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_openBluetooth, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // Same void fallback: call the default, then return before readException.
                        getDefaultImpl().openBluetooth();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeBluetooth() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_closeBluetooth, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // closeBluetooth mirrors openBluetooth, with no arguments and no result.
                        getDefaultImpl().closeBluetooth();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String bondBtDevice(String address) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The address is the only argument, and a string answer is read back.
                    _data.writeString(address);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_bondBtDevice, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().bondBtDevice(address);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String connectBtDevice(String address, String profile) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // address is written before profile, the order the stub reads them.
                    _data.writeString(address);
                    _data.writeString(profile);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connectBtDevice, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().connectBtDevice(address, profile);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String disConnectBtDevice() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disConnectBtDevice, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().disConnectBtDevice();
                    }
                    _reply.readException();
                    // No arguments follow the token. The only payload read back is the string
                    // result.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setBluetoothBle(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable is sent as 1 or 0 for the stub's nonzero test.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setBluetoothBle, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setBluetoothBle(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setBluetoothJustwork(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same encoding as setBluetoothBle, under its own transaction code.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setBluetoothJustwork, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setBluetoothJustwork(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSystemTime() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSystemTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSystemTime();
                    }
                    _reply.readException();
                    // The time comes back as a string, in whatever format the implementation
                    // produces.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setSystemTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Six ints in order year, month, day, hour, minute, second, with no range
                    // checks in this layer.
                    _data.writeInt(year);
                    _data.writeInt(month);
                    _data.writeInt(day);
                    _data.writeInt(hour);
                    _data.writeInt(minute);
                    _data.writeInt(second);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setSystemTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setSystemTime(year, month, day, hour, minute, second);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSystemZone() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSystemZone, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSystemZone();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setSystemZone(String zone) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The zone string is sent unchanged.
                    _data.writeString(zone);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setSystemZone, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setSystemZone(zone);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String set24HourFormat(boolean format) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0.
                    _data.writeInt(((format)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_set24HourFormat, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().set24HourFormat(format);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setAutoRebootTime(int hour, int minute) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // hour is written before minute, matching the stub.
                    _data.writeInt(hour);
                    _data.writeInt(minute);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAutoRebootTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setAutoRebootTime(hour, minute);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getBrightness() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBrightness, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getBrightness();
                    }
                    _reply.readException();
                    // Read as a plain int with no scaling.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setBrightness(int brightness) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // brightness is written as a raw int. The answer is a string.
                    _data.writeInt(brightness);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setBrightness, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setBrightness(brightness);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getScreenTimeout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getScreenTimeout, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getScreenTimeout();
                    }
                    _reply.readException();
                    // The timeout comes back as an int in the implementation's unit.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setScreenTimeOut(int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // timeout is written as a raw int.
                    _data.writeInt(timeout);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setScreenTimeOut, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setScreenTimeOut(timeout);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setNavigation(boolean bar, boolean home, boolean back) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Three flags become three ints in the order bar, home, back. For example,
                    // (false, true, true) goes out as 0, 1, 1.
                    _data.writeInt(((bar)?(1):(0)));
                    _data.writeInt(((home)?(1):(0)));
                    _data.writeInt(((back)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNavigation, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNavigation(bar, home, back);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getMediaVolume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getMediaVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getMediaVolume();
                    }
                    _reply.readException();
                    // The media volume is read as a plain int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setMediaVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // volume is written unchecked. Being void, only the reply header is read
                    // afterwards.
                    _data.writeInt(volume);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setMediaVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setMediaVolume(volume);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRingVolume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getRingVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getRingVolume();
                    }
                    _reply.readException();
                    // The ring volume comes back as the int the service wrote.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setRingVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // setRingVolume follows the same void pattern as setMediaVolume.
                    _data.writeInt(volume);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setRingVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setRingVolume(volume);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getAlarmVolume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAlarmVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getAlarmVolume();
                    }
                    _reply.readException();
                    // The alarm volume comes back as the int the service wrote.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAlarmVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // setAlarmVolume follows the same void pattern as setMediaVolume.
                    _data.writeInt(volume);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAlarmVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setAlarmVolume(volume);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getNotificationVolume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getNotificationVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getNotificationVolume();
                    }
                    _reply.readException();
                    // The notification volume comes back as the int the service wrote.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setNotificationVolume(int volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // setNotificationVolume follows the same void pattern as setMediaVolume.
                    _data.writeInt(volume);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNotificationVolume, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setNotificationVolume(volume);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void openWifi() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments; the call completes when the service's reply arrives.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_openWifi, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().openWifi();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeWifi() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // closeWifi is the argument-free counterpart of openWifi.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_closeWifi, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().closeWifi();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String setDhcpWifi(String ssid, String password, int isHidden) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(password);
                    // isHidden goes out as the raw int given, third after the two strings.
                    _data.writeInt(isHidden);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDhcpWifi, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDhcpWifi(ssid, password, isHidden);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setDhcpWifi2(String ssid, String password, String name, int isHidden) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(password);
                    _data.writeString(name);
                    // name comes before isHidden, so the int is fourth here.
                    _data.writeInt(isHidden);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDhcpWifi2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDhcpWifi2(ssid, password, name, isHidden);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setStaticWifi(String ssid, String password, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(password);
                    // The int sits between password and ipAddress, which is exactly where the
                    // stub's readInt expects it.
                    _data.writeInt(isHidden);
                    _data.writeString(ipAddress);
                    _data.writeString(prefix);
                    _data.writeString(gateway);
                    _data.writeString(dns1);
                    _data.writeString(dns2);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setStaticWifi, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setStaticWifi(ssid, password, isHidden, ipAddress, prefix, gateway, dns1, dns2);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setStaticWifi2(String ssid, String password, String name, int isHidden, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(password);
                    _data.writeString(name);
                    // The int is fourth, after ssid, password and name, and five address strings
                    // follow.
                    _data.writeInt(isHidden);
                    _data.writeString(ipAddress);
                    _data.writeString(prefix);
                    _data.writeString(gateway);
                    _data.writeString(dns1);
                    _data.writeString(dns2);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setStaticWifi2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setStaticWifi2(ssid, password, name, isHidden, ipAddress, prefix, gateway, dns1, dns2);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getWifiConfig() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getWifiConfig, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getWifiConfig();
                    }
                    _reply.readException();
                    // Decoded with readHashMap into a new map in the caller's process.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setHostname(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A single string, and a void reply that carries only the header.
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setHostname, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setHostname(name);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getHostname() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getHostname, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getHostname();
                    }
                    _reply.readException();
                    // The hostname comes back as a plain string.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setEth(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // state is written as a raw int. The answer is a string.
                    _data.writeInt(state);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setEth, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setEth(state);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setDHCPEth(String ethName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One string out and an int back, unlike setEth's int-to-string shape.
                    _data.writeString(ethName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDHCPEth, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDHCPEth(ethName);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setStaticEth(String ethName, String ipAddress, String prefix, String gateway, String dns1, String dns2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Six strings in order ethName, ipAddress, prefix, gateway, dns1, dns2. prefix
                    // is sent as text.
                    _data.writeString(ethName);
                    _data.writeString(ipAddress);
                    _data.writeString(prefix);
                    _data.writeString(gateway);
                    _data.writeString(dns1);
                    _data.writeString(dns2);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setStaticEth, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setStaticEth(ethName, ipAddress, prefix, gateway, dns1, dns2);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getEthConfig() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getEthConfig, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getEthConfig();
                    }
                    _reply.readException();
                    // Decoded into a new HashMap like getWifiConfig.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getDebugModeState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDebugModeState, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDebugModeState();
                    }
                    _reply.readException();
                    // Any nonzero int from the stub is read as true.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setDebugModeState(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable becomes 1 or 0.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDebugModeState, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDebugModeState(enable);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getBatteryThreshold() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBatteryThreshold, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getBatteryThreshold();
                    }
                    _reply.readException();
                    // The threshold is read as a plain int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setBatteryThreshold(int threshold) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // threshold is written as given, with no range check here.
                    _data.writeInt(threshold);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setBatteryThreshold, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setBatteryThreshold(threshold);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setLoginPassword(String current, String newPassword, String type, String limits) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Four strings in order current, newPassword, type, limits.
                    _data.writeString(current);
                    _data.writeString(newPassword);
                    _data.writeString(type);
                    _data.writeString(limits);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLoginPassword, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setLoginPassword(current, newPassword, type, limits);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setUserPassword(String current, String newPassword) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // current is written before newPassword.
                    _data.writeString(current);
                    _data.writeString(newPassword);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setUserPassword, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setUserPassword(current, newPassword);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setFactoryPassword(String current, String newPassword) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as setUserPassword but sent under setFactoryPassword's own code.
                    _data.writeString(current);
                    _data.writeString(newPassword);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setFactoryPassword, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setFactoryPassword(current, newPassword);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setDefaultApp(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The package name is sent as a plain string.
                    _data.writeString(packageName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDefaultApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDefaultApp(packageName);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getDefaultApp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDefaultApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDefaultApp();
                    }
                    _reply.readException();
                    // The default app comes back as a string.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String factoryReset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token. The string answer is read after the header.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_factoryReset, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().factoryReset();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String factoryReset2(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // type is written as a raw int.
                    _data.writeInt(type);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_factoryReset2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().factoryReset2(type);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String virtualKeyboard(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // mode is written as a raw int.
                    _data.writeInt(mode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_virtualKeyboard, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().virtualKeyboard(mode);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setLanguage(String language, String country) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // language is written before country.
                    _data.writeString(language);
                    _data.writeString(country);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLanguage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setLanguage(language, country);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setNTPSetting(String host, String backupHost, boolean autoTime, int time) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(host);
                    _data.writeString(backupHost);
                    // autoTime becomes a 1-or-0 int placed between the two host strings and the
                    // time int.
                    _data.writeInt(((autoTime)?(1):(0)));
                    // time is written last, matching the stub's final readInt.
                    _data.writeInt(time);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNTPSetting, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNTPSetting(host, backupHost, autoTime, time);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String screenLock(boolean lock) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // lock is sent as 1 or 0.
                    _data.writeInt(((lock)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_screenLock, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().screenLock(lock);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String openBatteryPercentage(boolean open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // open is sent as 1 or 0.
                    _data.writeInt(((open)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_openBatteryPercentage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().openBatteryPercentage(open);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getUserPasswordState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getUserPasswordState, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getUserPasswordState();
                    }
                    _reply.readException();
                    // Any nonzero int from the stub is taken as true.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setUserPasswordState(boolean open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // open is encoded as 1 or 0.
                    _data.writeInt(((open)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setUserPasswordState, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setUserPasswordState(open);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setNTPServer(String host, String backupHost) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // host is written before backupHost.
                    _data.writeString(host);
                    _data.writeString(backupHost);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNTPServer, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNTPServer(host, backupHost);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setNTPIntervalTime(int minutes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // minutes is written as given.
                    _data.writeInt(minutes);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNTPIntervalTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNTPIntervalTime(minutes);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setNTPAutoUpdateTime(boolean auto) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // auto becomes 1 or 0. The result is an int, not a boolean.
                    _data.writeInt(((auto)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNTPAutoUpdateTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNTPAutoUpdateTime(auto);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setStatusBar(boolean status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // status is the caller's flag. The _status on the next line is the separate
                    // result of transact.
                    _data.writeInt(((status)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setStatusBar, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setStatusBar(status);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setNetworkSelectionMode(int sim, boolean automatic, String numeric) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sim);
                    // sim is written first, then the mode flag as 1 or 0.
                    _data.writeInt(((automatic)?(1):(0)));
                    // numeric is written last, after the two ints, as the stub reads it.
                    _data.writeString(numeric);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNetworkSelectionMode, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNetworkSelectionMode(sim, automatic, numeric);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setAirplaneMode(boolean open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // open is sent as 1 or 0.
                    _data.writeInt(((open)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAirplaneMode, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setAirplaneMode(open);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setLockPattern(int type, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // type is written as an int before the name string.
                    _data.writeInt(type);
                    _data.writeString(name);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLockPattern, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setLockPattern(type, name);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getLockPattern() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getLockPattern, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getLockPattern();
                    }
                    _reply.readException();
                    // Read as a plain int.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setLocation(boolean open) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // open is sent as 1 or 0.
                    _data.writeInt(((open)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLocation, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setLocation(open);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setDataRoaming(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable is sent as 1 or 0.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDataRoaming, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDataRoaming(enable);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setMobileDataEnabled(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable is sent as 1 or 0.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setMobileDataEnabled, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setMobileDataEnabled(enable);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isEnhancedLteEnabled(int sim) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The SIM index is written as a raw int.
                    _data.writeInt(sim);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isEnhancedLteEnabled, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isEnhancedLteEnabled(sim);
                    }
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void enableEnhancedLteMode(int sim, boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sim);
                    // sim is written before the flag, matching the stub's read order.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enableEnhancedLteMode, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The void fallback is called for its effect only, and the method returns
                        // before reading the reply.
                        getDefaultImpl().enableEnhancedLteMode(sim, enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setTalkBack(String talkback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(talkback);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setTalkBack, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setTalkBack(talkback);
                    }
                    _reply.readException();
                    // The stub writes 1 or 0. Any nonzero value here becomes true.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * One fallback shared by every proxy of this interface in the process. Because it is
             * static, installing it affects every caller at once.
             */
            public static ICtSettings sDefaultImpl;
        }

        /**
         * Installs the process-wide fallback for unhandled transactions. It can succeed only once.
         */
        public static boolean setDefaultImpl(ICtSettings impl) {
            // A second installation throws IllegalStateException, even with the same object, so
            // the fallback cannot be replaced.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null argument leaves the fallback unset and returns false. A non-null one is
            // stored and returns true.
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the installed fallback, or null if none was set. Each proxy method calls it when
         * transact returns false.
         */
        public static ICtSettings getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
