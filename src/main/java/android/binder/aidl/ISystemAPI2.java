/*
 * Declares a binder contract for device-level settings calls and the three types that carry it: a
 * do-nothing Default, a service-side Stub and a client-side Proxy. A client gets an ISystemAPI2
 * from Stub.asInterface. That returns the service object itself when it lives in the same process,
 * and otherwise wraps the IBinder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel, sends it under a per-method transaction code, and reads any exception
 * and then the result from the reply, while Stub.onTransact reads the same values in the same
 * order, calls the subclass's method and writes the outcome back. Both ends must agree on
 * DESCRIPTOR, the transaction numbers and the argument order. When the remote end reports that it
 * did not handle a code, a process-wide fallback set once through setDefaultImpl answers the call
 * instead.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's second system service ("android.binder.CastlesSystem"):
 * time sync, power modes, default apps, language, Wi-Fi hotspot, navigation and status bars, SIM and
 * application housekeeping.
 */
public interface ISystemAPI2 extends IInterface {
    /**
     * Written as the first item of every request by writeInterfaceToken and checked by
     * enforceInterface in onTransact. It is also the key under which Stub registers itself for
     * queryLocalInterface. Interface fields are implicitly final, so the value never changes at
     * run time, but a client and a service holding different values reject each other's calls.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ISystemAPI2";

    /**
     * Sent as transaction FIRST_CALL_TRANSACTION + 0 with nothing beyond the interface token; the
     * reply carries only the exception header.
     */
    public void syncTime() throws RemoteException;

    /**
     * The id string is written with writeString, so a null id crosses the binder as null instead
     * of failing in the proxy.
     */
    public void syncTimeZone(String id) throws RemoteException;

    /**
     * hour, minute and enable cross as three plain ints in this order. Neither the proxy nor
     * onTransact checks their ranges, and enable is an int flag rather than a boolean, so any
     * value reaches the implementation unchanged.
     */
    public void setAutoRebootTime(int hour, int minute, int enable) throws RemoteException;

    /**
     * Both arguments and the result are plain ints. Default returns 0, so a caller cannot tell a
     * fallback answer from a service reply of 0 by the value alone.
     */
    public int backLightSet(int port, int enable) throws RemoteException;

    /**
     * enable is packed as 1 or 0 on the wire, and onTransact turns any nonzero int back into true.
     * server and key go as nullable strings and period as an int, in the order of the parameters.
     */
    public void updateNTPSetting(String server, String key, boolean enable, int period) throws RemoteException;

    /**
     * mode goes out and the int result comes back unchanged; which modes are accepted is left to
     * the implementing subclass, since the marshalling code does no checks.
     */
    public int PowerMode(int mode) throws RemoteException;

    /**
     * Sends pkgName as a nullable string under FIRST_CALL_TRANSACTION + 6; no value is read back
     * besides the exception header.
     */
    public void setDefaultApp(String pkgName) throws RemoteException;

    /**
     * The result is read with readString, so it may arrive as null, and Default also answers null.
     */
    public String getDefaultApp() throws RemoteException;

    /**
     * Travels under its own code, FIRST_CALL_TRANSACTION + 8, separate from setDefaultApp, so the
     * two settings never share a transaction.
     */
    public void setSecondDefaultApp(String pkgName) throws RemoteException;

    /**
     * Like getDefaultApp, the answer is a nullable string read straight from the reply.
     */
    public String getSecondDefaultApp() throws RemoteException;

    /**
     * All four strings travel in parameter order, oldPwd, newPwd, userName, pkgName, and the
     * boolean outcome comes back encoded as an int 1 or 0.
     */
    public boolean changePassword(String oldPwd, String newPwd, String userName, String pkgName) throws RemoteException;

    /**
     * Sends two strings. setLanguageEx adds a third under a different code, so each form keeps its
     * own transaction number.
     */
    public boolean setLanguage(String language, String country) throws RemoteException;

    /**
     * enable becomes a 1 or 0 int; the boolean result comes back the same way and is true for any
     * nonzero value.
     */
    public boolean wifiApEnable(boolean enable) throws RemoteException;

    /**
     * ssid and password go as strings and hidden as a 1 or 0 int; the result is true for any
     * nonzero int in the reply.
     */
    public boolean setWifiAp(String ssid, String password, boolean hidden) throws RemoteException;

    /**
     * show is sent as 1 or 0, and the int result is returned exactly as the service wrote it.
     */
    public int setNavigationbar(boolean show) throws RemoteException;

    /**
     * back, home and recent each travel as a separate 1 or 0 int, in that order, and the int
     * result is passed back unchanged.
     */
    public int setNavBarIcon(boolean back, boolean home, boolean recent) throws RemoteException;

    /**
     * enable is an int here, unlike the boolean flags of setNavigationbar and setPowerKey, so
     * values other than 0 and 1 reach the implementation unchanged.
     */
    public void setStatusBar(int enable) throws RemoteException;

    /**
     * Takes no arguments; the int result is returned as written by the service, and Default
     * answers 0.
     */
    public int beep() throws RemoteException;

    /**
     * The flag is sent as 1 or 0 and no result is read back.
     */
    public void setPowerKey(boolean enable) throws RemoteException;

    /**
     * Sends one int with no result. selectSimCardBySlot also sends one int, but under another code
     * and with a boolean reply.
     */
    public void simSelect(int simSlot) throws RemoteException;

    /**
     * The array is sent, and after the call the service writes its copy back into the reply, which
     * the proxy reads into this same array. Changes the implementation makes to the elements
     * therefore reach the caller's array.
     */
    public void setAlertPermission(String[] whiteList) throws RemoteException;

    /**
     * Read with createStringArray, so the result is a newly built array, or null when the service
     * sends null.
     */
    public String[] getAlertPermission() throws RemoteException;

    /**
     * The slot goes as a plain int with no range check in the marshalling; the boolean reply is
     * true for any nonzero int.
     */
    public boolean selectSimCardBySlot(int slot) throws RemoteException;

    /**
     * The flag is encoded as 1 or 0, and the reply holds only the exception header.
     */
    public void simPinConfiguration(boolean enable) throws RemoteException;

    /**
     * Sends only the nullable package name; nothing but the exception header comes back.
     */
    public void deleteApplicationCacheFiles(String pkgName) throws RemoteException;

    /**
     * Same wire shape as deleteApplicationCacheFiles, a single string, but under its own code,
     * FIRST_CALL_TRANSACTION + 25.
     */
    public void clearApplicationUserData(String pkgName) throws RemoteException;

    /**
     * One string out, no result in; a call the service cannot handle ends in the default
     * implementation when one is set.
     */
    public void killBackgroundProcesses(String pkgName) throws RemoteException;

    /**
     * The package name goes out as a string and a 1 or 0 int comes back as the boolean result.
     */
    public boolean setDefaultLauncher(String pkgName) throws RemoteException;

    /**
     * Three strings in the order language, country, variant, answered with a boolean sent as an
     * int.
     */
    public boolean setLanguageEx(String language, String country, String variant) throws RemoteException;

    /**
     * Argument-free query whose int answer is returned unchanged; Default answers 0.
     */
    public int getBatteryCycleCount() throws RemoteException;

    /**
     * Argument-free query whose int answer is passed through unchanged, with no scaling or range
     * check on the client side.
     */
    public int getCPUUsage() throws RemoteException;

    /**
     * No arguments and no result; only an exception from the service can reach the caller.
     */
    public void clearRecentTasks() throws RemoteException;

    /**
     * The last method, carried by FIRST_CALL_TRANSACTION + 32. A method appended after it would
     * take + 33 without shifting any existing code.
     */
    public void startScreenSaver() throws RemoteException;

    /** Default implementation for ISystemAPI2. */
    public static class Default implements ISystemAPI2 {
        /**
         * Returning null means this object has no binder behind it. Every method of this class
         * answers locally with 0, false or null, or does nothing for void methods, and none of
         * them throws.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * With an empty body, a call answered by this class has no effect at all.
         */
        @Override
        public void syncTime() throws RemoteException { }

        @Override
        public void syncTimeZone(String id) throws RemoteException { }

        @Override
        public void setAutoRebootTime(int hour, int minute, int enable) throws RemoteException { }

        @Override
        public int backLightSet(int port, int enable) throws RemoteException { return 0; }

        @Override
        public void updateNTPSetting(String server, String key, boolean enable, int period) throws RemoteException { }

        @Override
        public int PowerMode(int mode) throws RemoteException { return 0; }

        @Override
        public void setDefaultApp(String pkgName) throws RemoteException { }

        /**
         * Null reaches callers just as a null string from the service would, so code reading this
         * value must handle null either way.
         */
        @Override
        public String getDefaultApp() throws RemoteException { return null; }

        @Override
        public void setSecondDefaultApp(String pkgName) throws RemoteException { }

        @Override
        public String getSecondDefaultApp() throws RemoteException { return null; }

        /**
         * Always false, so a password change answered by this class reports failure.
         */
        @Override
        public boolean changePassword(String oldPwd, String newPwd, String userName, String pkgName) throws RemoteException { return false; }

        @Override
        public boolean setLanguage(String language, String country) throws RemoteException { return false; }

        @Override
        public boolean wifiApEnable(boolean enable) throws RemoteException { return false; }

        @Override
        public boolean setWifiAp(String ssid, String password, boolean hidden) throws RemoteException { return false; }

        @Override
        public int setNavigationbar(boolean show) throws RemoteException { return 0; }

        @Override
        public int setNavBarIcon(boolean back, boolean home, boolean recent) throws RemoteException { return 0; }

        @Override
        public void setStatusBar(int enable) throws RemoteException { }

        @Override
        public int beep() throws RemoteException { return 0; }

        @Override
        public void setPowerKey(boolean enable) throws RemoteException { }

        @Override
        public void simSelect(int simSlot) throws RemoteException { }

        @Override
        public void setAlertPermission(String[] whiteList) throws RemoteException { }

        /**
         * Null rather than an empty array, so callers reached through this class must handle a
         * null result.
         */
        @Override
        public String[] getAlertPermission() throws RemoteException { return null; }

        @Override
        public boolean selectSimCardBySlot(int slot) throws RemoteException { return false; }

        @Override
        public void simPinConfiguration(boolean enable) throws RemoteException { }

        @Override
        public void deleteApplicationCacheFiles(String pkgName) throws RemoteException { }

        @Override
        public void clearApplicationUserData(String pkgName) throws RemoteException { }

        @Override
        public void killBackgroundProcesses(String pkgName) throws RemoteException { }

        @Override
        public boolean setDefaultLauncher(String pkgName) throws RemoteException { return false; }

        @Override
        public boolean setLanguageEx(String language, String country, String variant) throws RemoteException { return false; }

        @Override
        public int getBatteryCycleCount() throws RemoteException { return 0; }

        @Override
        public int getCPUUsage() throws RemoteException { return 0; }

        @Override
        public void clearRecentTasks() throws RemoteException { }

        /**
         * As the final method it also does nothing; each void method of this class has an empty
         * body.
         */
        @Override
        public void startScreenSaver() throws RemoteException { }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ISystemAPI2 {
        /**
         * Transaction codes are numbered consecutively from FIRST_CALL_TRANSACTION, which is 1, in
         * declaration order; for example startScreenSaver is 1 + 32 = 33. Client and service must
         * use the same numbering, so inserting or reordering an entry changes the code of every
         * later method.
         */
        static final int TRANSACTION_syncTime = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_syncTimeZone = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setAutoRebootTime = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_backLightSet = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_updateNTPSetting = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_PowerMode = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setDefaultApp = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getDefaultApp = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setSecondDefaultApp = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getSecondDefaultApp = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_changePassword = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setLanguage = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_wifiApEnable = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_setWifiAp = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_setNavigationbar = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_setNavBarIcon = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_setStatusBar = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_beep = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_setPowerKey = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_simSelect = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setAlertPermission = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_getAlertPermission = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_selectSimCardBySlot = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_simPinConfiguration = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_deleteApplicationCacheFiles = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_clearApplicationUserData = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_killBackgroundProcesses = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_setDefaultLauncher = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_setLanguageEx = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getBatteryCycleCount = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_getCPUUsage = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_clearRecentTasks = (IBinder.FIRST_CALL_TRANSACTION + 31);
        /**
         * Highest code of this interface, 33. Any code above it that reaches onTransact falls
         * through to the default branch.
         */
        static final int TRANSACTION_startScreenSaver = (IBinder.FIRST_CALL_TRANSACTION + 32);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return the object itself for callers in the same process, so those calls skip Parcel
            // marshalling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Otherwise a local ISystemAPI2 is returned directly, and
         * any other binder is wrapped in a new Proxy; a new Proxy is built on each call rather
         * than cached.
         */
        public static ISystemAPI2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns non-null only when the binder is a local object that called attachInterface
            // with this same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps a local object registered under this descriptor but not
            // implementing ISystemAPI2 from being cast; such an object is wrapped in a Proxy
            // instead.
            if (((iin != null) && (iin instanceof ISystemAPI2))) {
                return ((ISystemAPI2) iin);
            }
            return new Stub.Proxy(obj);
        }

        /**
         * The stub is itself the Binder, so this same object is what other processes hold and what
         * receives their transactions through onTransact.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on the service side for each incoming call. It checks the token, reads arguments in
         * exactly the order the matching Proxy method wrote them, calls the subclass's
         * implementation, and writes the exception header before any result. Returning true tells
         * the binder the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's query for the descriptor. It is
                // answered without enforceInterface because the caller may not yet know which
                // interface it is talking to.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_syncTime: {
                    // enforceInterface consumes and checks the token the proxy wrote first.
                    // Without this read, the argument reads that follow in other cases would start
                    // at the token instead of the first argument.
                    data.enforceInterface(DESCRIPTOR);
                    this.syncTime();
                    // Void methods still write the no-exception header, because the proxy always
                    // calls readException on the reply.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_syncTimeZone: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.syncTimeZone(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAutoRebootTime: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.setAutoRebootTime(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_backLightSet: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.backLightSet(_arg0, _arg1);
                    reply.writeNoException();
                    // The header is written before the result, matching the proxy's readException
                    // followed by readInt.
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_updateNTPSetting: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // Booleans arrive as ints and any nonzero value becomes true, so the 1 written
                    // by the proxy maps back to true and 0 to false.
                    boolean _arg2 = (0!=data.readInt());
                    int _arg3 = data.readInt();
                    this.updateNTPSetting(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_PowerMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The implementation's int is written back unchanged; no result code is
                    // checked or translated here.
                    int _result = this.PowerMode(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDefaultApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.setDefaultApp(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDefaultApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null result is allowed, since writeString records null and the proxy's
                    // readString recreates it.
                    String _result = this.getDefaultApp();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setSecondDefaultApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.setSecondDefaultApp(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSecondDefaultApp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getSecondDefaultApp();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_changePassword: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    boolean _result = this.changePassword(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // A boolean result is sent as 1 or 0, and the proxy turns any nonzero int back
                    // into true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    boolean _result = this.setLanguage(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_wifiApEnable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.wifiApEnable(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setWifiAp: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The flag follows the two strings on the wire, so it must be read third,
                    // after ssid and password.
                    boolean _arg2 = (0!=data.readInt());
                    boolean _result = this.setWifiAp(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setNavigationbar: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    int _result = this.setNavigationbar(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setNavBarIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    boolean _arg1 = (0!=data.readInt());
                    // Three flags are read back in the order back, home, recent, matching the
                    // three writeInt calls in the proxy.
                    boolean _arg2 = (0!=data.readInt());
                    int _result = this.setNavBarIcon(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setStatusBar: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setStatusBar(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_beep: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.beep();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPowerKey: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    this.setPowerKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_simSelect: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.simSelect(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAlertPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray builds a fresh array, or returns null when the sender
                    // wrote a null array.
                    String[] _arg0 = data.createStringArray();
                    this.setAlertPermission(_arg0);
                    reply.writeNoException();
                    // After the call, the same array, possibly changed by setAlertPermission, goes
                    // back into the reply so the proxy can copy the elements into the caller's
                    // array.
                    reply.writeStringArray(_arg0);
                    return true;
                }
                case TRANSACTION_getAlertPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = this.getAlertPermission();
                    reply.writeNoException();
                    // writeStringArray also accepts null, which the proxy's createStringArray
                    // turns back into null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_selectSimCardBySlot: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // One int in and a boolean out; the same shape as simSelect except for the
                    // reply value.
                    boolean _result = this.selectSimCardBySlot(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_simPinConfiguration: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    this.simPinConfiguration(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteApplicationCacheFiles: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.deleteApplicationCacheFiles(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearApplicationUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.clearApplicationUserData(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_killBackgroundProcesses: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.killBackgroundProcesses(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDefaultLauncher: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The boolean outcome travels as 1 or 0 like every other boolean result in
                    // this switch.
                    boolean _result = this.setDefaultLauncher(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_setLanguageEx: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    // language, country and variant are read in that order; swapping two of them
                    // in the proxy would swap them here without any error.
                    boolean _result = this.setLanguageEx(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getBatteryCycleCount: {
                    data.enforceInterface(DESCRIPTOR);
                    // Int results such as this one are written unchanged after the exception
                    // header.
                    int _result = this.getBatteryCycleCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCPUUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCPUUsage();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_clearRecentTasks: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearRecentTasks();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startScreenSaver: {
                    data.enforceInterface(DESCRIPTOR);
                    // The last defined case; like the other void methods it writes only the
                    // exception header.
                    this.startScreenSaver();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes this interface does not define go to Binder's own handling, which
                    // serves the framework's built-in transactions and returns false for unknown
                    // codes. A proxy that sees false may then fall back to the default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation used whenever asInterface is given a binder that has no
         * matching local interface. It holds only the remote binder, and each call gets its own
         * Parcels, so calls share no request state.
         */
        private static class Proxy implements ISystemAPI2 {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this proxy, so the underlying service
                // binder can be passed on or registered with linkToDeath.
                return mRemote;
            }

            /**
             * Not part of ISystemAPI2; it reports the same DESCRIPTOR the proxy writes into every
             * request token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void syncTime() throws RemoteException {
                // Parcels come from a pool through obtain and must be handed back with recycle,
                // which the finally block does even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: transact blocks until the service's
                    // onTransact has filled _reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_syncTime, _data, _reply, 0);
                    // A false status means the remote side did not handle this code. Only then,
                    // and only if a default implementation was set, the call is answered locally
                    // and the reply is ignored. Without a default implementation the code goes on
                    // to read the reply as usual.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().syncTime();
                        return;
                    }
                    // Rethrows an exception the service wrote into the reply; it must be read
                    // before any result, matching the header onTransact writes first.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void syncTimeZone(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null id is allowed here, since writeString records null and onTransact
                    // reads it back as null.
                    _data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_syncTimeZone, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().syncTimeZone(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAutoRebootTime(int hour, int minute, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The three ints must be written in the same order onTransact reads them,
                    // hour, minute and enable; writing them in another order would shift the
                    // values without any error.
                    _data.writeInt(hour);
                    _data.writeInt(minute);
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAutoRebootTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setAutoRebootTime(hour, minute, enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int backLightSet(int port, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // _result is assigned only after a successful read, and the early fallback return
                // never reaches it, which is why it is returned after the finally block.
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(port);
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_backLightSet, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // Returning from inside try still runs finally, so both Parcels are
                        // recycled on the fallback path too.
                        return getDefaultImpl().backLightSet(port, enable);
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
            public void updateNTPSetting(String server, String key, boolean enable, int period) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(server);
                    _data.writeString(key);
                    // The boolean is written as 1 or 0 because onTransact reads it back with
                    // readInt and compares it against 0.
                    _data.writeInt(((enable)?(1):(0)));
                    _data.writeInt(period);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateNTPSetting, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().updateNTPSetting(server, key, enable, period);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int PowerMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(mode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_PowerMode, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().PowerMode(mode);
                    }
                    _reply.readException();
                    // The int follows the exception header, so reading it before readException
                    // would pick up the header instead.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDefaultApp(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDefaultApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setDefaultApp(pkgName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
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
                    // readString returns null when the service wrote a null string, so callers
                    // should expect null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSecondDefaultApp(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setSecondDefaultApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setSecondDefaultApp(pkgName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSecondDefaultApp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSecondDefaultApp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSecondDefaultApp();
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
            public boolean changePassword(String oldPwd, String newPwd, String userName, String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The order must match onTransact's four readString calls, oldPwd, newPwd,
                    // userName, pkgName; swapping two here would swap them in the service without
                    // any error.
                    _data.writeString(oldPwd);
                    _data.writeString(newPwd);
                    _data.writeString(userName);
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_changePassword, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().changePassword(oldPwd, newPwd, userName, pkgName);
                    }
                    _reply.readException();
                    // Any nonzero int counts as true, mirroring the 1 or 0 that onTransact writes.
                    _result = (0!=_reply.readInt());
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
            public boolean wifiApEnable(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_wifiApEnable, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().wifiApEnable(enable);
                    }
                    _reply.readException();
                    // Decoded the same way as every boolean result here, with 0 as false and
                    // anything else as true.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setWifiAp(String ssid, String password, boolean hidden) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ssid);
                    _data.writeString(password);
                    // hidden goes third, after the two strings, as onTransact expects.
                    _data.writeInt(((hidden)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setWifiAp, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setWifiAp(ssid, password, hidden);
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
            public int setNavigationbar(boolean show) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((show)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNavigationbar, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNavigationbar(show);
                    }
                    _reply.readException();
                    // The int result is handed back exactly as the service wrote it, with no
                    // mapping of error values.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setNavBarIcon(boolean back, boolean home, boolean recent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Three flags become three ints, read back by onTransact in the same order:
                    // back, home, recent.
                    _data.writeInt(((back)?(1):(0)));
                    _data.writeInt(((home)?(1):(0)));
                    _data.writeInt(((recent)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setNavBarIcon, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setNavBarIcon(back, home, recent);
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
            public void setStatusBar(int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // enable is sent as given; unlike the boolean setters, there is no conversion
                    // to 1 or 0.
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setStatusBar, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setStatusBar(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int beep() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_beep, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().beep();
                    }
                    _reply.readException();
                    // beep's int answer comes straight from the reply after the exception check.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setPowerKey(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag becomes 1 or 0 so that onTransact's comparison against 0 restores
                    // it.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setPowerKey, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setPowerKey(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void simSelect(int simSlot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The slot is sent as a plain int with no range check on the client side.
                    _data.writeInt(simSlot);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_simSelect, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().simSelect(simSlot);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setAlertPermission(String[] whiteList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStringArray records the length first, so an empty array travels as
                    // length 0 and the service receives an empty array, not null.
                    _data.writeStringArray(whiteList);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAlertPermission, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setAlertPermission(whiteList);
                        return;
                    }
                    _reply.readException();
                    // Copies the array the service wrote back into the caller's whiteList element
                    // by element, so changes made by the service become visible in the array
                    // passed in; the array object itself is not replaced.
                    _reply.readStringArray(whiteList);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] getAlertPermission() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAlertPermission, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getAlertPermission();
                    }
                    _reply.readException();
                    // createStringArray allocates a new array from the reply, or returns null if
                    // the service wrote null.
                    _result = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean selectSimCardBySlot(int slot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_selectSimCardBySlot, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().selectSimCardBySlot(slot);
                    }
                    _reply.readException();
                    // The slot selection reports success as a nonzero int, decoded here into a
                    // boolean.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void simPinConfiguration(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0; the reply holds nothing after the exception header.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_simPinConfiguration, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().simPinConfiguration(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void deleteApplicationCacheFiles(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The package name is the only argument after the token, and a null name
                    // crosses as null.
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteApplicationCacheFiles, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().deleteApplicationCacheFiles(pkgName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearApplicationUserData(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same single-string request as deleteApplicationCacheFiles, told apart only
                    // by the transaction code.
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_clearApplicationUserData, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().clearApplicationUserData(pkgName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void killBackgroundProcesses(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the exception header is read back; the outcome of the call is not
                    // reported to the caller.
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_killBackgroundProcesses, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().killBackgroundProcesses(pkgName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setDefaultLauncher(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDefaultLauncher, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDefaultLauncher(pkgName);
                    }
                    _reply.readException();
                    // True for any nonzero int written by the service.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setLanguageEx(String language, String country, String variant) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(language);
                    // Three strings in the order language, country, variant; setLanguage sends
                    // only the first two, under a different transaction code.
                    _data.writeString(country);
                    _data.writeString(variant);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLanguageEx, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setLanguageEx(language, country, variant);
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
            public int getBatteryCycleCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getBatteryCycleCount, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getBatteryCycleCount();
                    }
                    _reply.readException();
                    // The count is returned as the raw int from the reply.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCPUUsage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCPUUsage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCPUUsage();
                    }
                    _reply.readException();
                    // The usage figure is passed through as the raw int the service wrote, with no
                    // scaling here.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void clearRecentTasks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments after the token; only the exception header is read back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_clearRecentTasks, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().clearRecentTasks();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startScreenSaver() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Uses the highest code, FIRST_CALL_TRANSACTION + 32. If the receiving
                    // onTransact has no case for it, transact reports false and the call goes to
                    // the default implementation when one is set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startScreenSaver, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startScreenSaver();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy, set through Stub.setDefaultImpl and
             * read through Stub.getDefaultImpl. It stays null until setDefaultImpl succeeds.
             */
            public static ISystemAPI2 sDefaultImpl;
        }

        /**
         * Accepts one non-null implementation per process. A second call after a successful one
         * throws IllegalStateException even when its argument is null, while a null argument
         * stores nothing and returns false. For example, setDefaultImpl(null) returns false and a
         * later setDefaultImpl(impl) still succeeds, but a further non-null call then throws.
         */
        public static boolean setDefaultImpl(ISystemAPI2 impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                // From here on every Proxy in the process can route unhandled calls to impl, since
                // the field is static.
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            // Reached only for a null argument while no implementation is stored; the field stays
            // null.
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored an implementation; each Proxy method
         * consults it only after transact returns false.
         */
        public static ISystemAPI2 getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
