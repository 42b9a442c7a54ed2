/*
 * Declares the remote API of the terminal's system service and the binder plumbing needed to reach
 * it. Stub is extended by the service process, and its onTransact unpacks each incoming Parcel.
 * Proxy is handed to clients by Stub.asInterface; it packs each call into a Parcel and sends it
 * through IBinder.transact. Both sides share one ordered list of transaction codes and use
 * DESCRIPTOR as the interface token, so arguments, results and echoed arrays must be written and
 * read in the same order on each end. Default gives do-nothing answers, and the one instance
 * installed with Stub.setDefaultImpl is the fallback every Proxy uses when the remote side rejects
 * a code.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's system service ("android.binder.system"): clock, reboot
 * schedule, serial numbers, LEDs, back light, ULD password and the other CtSystem calls.
 * Most calls return a status (0 = success); array arguments are in/out buffers.
 */
public interface ISystemAPI extends IInterface {
    /**
     * Interface fields are implicitly static and final, so this is a constant. It is the token
     * every Proxy writes first and the key that attachInterface and asInterface use, so both ends
     * of a call must hold the identical string.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ISystemAPI";

    /**
     * The values travel as six unnamed ints. The pairing of year, month, day and so on rests only
     * on their position in Proxy.setSystemTime and in the matching case of onTransact.
     */
    public int setSystemTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException;

    public int setAutoRebootTime(int hour, int minute, int enable) throws RemoteException;

    /**
     * The caller's array is sent whole, and the service's copy is written back into it after the
     * call. Its length therefore fixes how many bytes can come back, while the returned int
     * carries the status.
     */
    public int getSerialNumber(byte[] serialNumber) throws RemoteException;

    /**
     * Returns the service's String and also copies the service-side status array back into the
     * caller's array. A zero-length array therefore receives nothing.
     */
    public String getModuleVersion(int module, int[] status) throws RemoteException;

    public String getKeyHash(int keyIndex, int[] status) throws RemoteException;

    /**
     * Follows the same in/out byte-buffer pattern as getSerialNumber; getFactorySN and PowerSource
     * below do the same.
     */
    public int deviceModelGet(byte[] model) throws RemoteException;

    public int backLightSet(int port, int enable) throws RemoteException;

    public int setULDPassword(String password) throws RemoteException;

    /**
     * The status array is the only argument and comes back filled like the one in
     * getModuleVersion. The hash is the returned String, which may be null.
     */
    public String getULDPasswordHash(int[] status) throws RemoteException;

    public int setTimeZone(String id) throws RemoteException;

    public int getFactorySN(byte[] serialNumber) throws RemoteException;

    public int cl_led(int ledMode) throws RemoteException;

    public int sc_led(int enable) throws RemoteException;

    /**
     * Unlike the other String getters it takes no status array, so the returned String is all the
     * reply carries.
     */
    public String getUldmsHash() throws RemoteException;

    public int clearDnsCache() throws RemoteException;

    public int setDeviceOwner(String owner) throws RemoteException;

    public int screenCap(String fullName) throws RemoteException;

    public int killAPP(String pkgName) throws RemoteException;

    /**
     * One of two calls with no result. The reply holds only the exception header, so a caller
     * learns of a failure only through a thrown exception.
     */
    public void setBatteryPowerMode(boolean enable) throws RemoteException;

    public int beep() throws RemoteException;

    public int securityReboot() throws RemoteException;

    public int PowerSource(byte[] source) throws RemoteException;

    public int simSelect(int simSlot) throws RemoteException;

    public int setExternalUsbHost(int id) throws RemoteException;

    public void setOtgOn(int enable) throws RemoteException;

    public int setLed(int num, int state) throws RemoteException;

    public int getStorageDeviceStatus() throws RemoteException;

    /**
     * Uses an int[] buffer in the same in/out way as the byte-array calls. The return value is the
     * status, and the array is copied back after the call.
     */
    public int getCoinBatteryADC(int[] value) throws RemoteException;

    /** Default implementation for ISystemAPI. */
    public static class Default implements ISystemAPI {
        /**
         * Returns null because no binder stands behind this object, so there is nothing to
         * transact on through it.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Every int method in Default returns 0 and does nothing. Under the status convention, a
         * fallback call therefore reports the same status as a successful one.
         */
        @Override
        public int setSystemTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException { return 0; }

        @Override
        public int setAutoRebootTime(int hour, int minute, int enable) throws RemoteException { return 0; }

        @Override
        public int getSerialNumber(byte[] serialNumber) throws RemoteException { return 0; }

        /**
         * String methods return null and leave the status array untouched, so the caller's array
         * keeps whatever it held before.
         */
        @Override
        public String getModuleVersion(int module, int[] status) throws RemoteException { return null; }

        @Override
        public String getKeyHash(int keyIndex, int[] status) throws RemoteException { return null; }

        @Override
        public int deviceModelGet(byte[] model) throws RemoteException { return 0; }

        @Override
        public int backLightSet(int port, int enable) throws RemoteException { return 0; }

        @Override
        public int setULDPassword(String password) throws RemoteException { return 0; }

        @Override
        public String getULDPasswordHash(int[] status) throws RemoteException { return null; }

        @Override
        public int setTimeZone(String id) throws RemoteException { return 0; }

        @Override
        public int getFactorySN(byte[] serialNumber) throws RemoteException { return 0; }

        @Override
        public int cl_led(int ledMode) throws RemoteException { return 0; }

        @Override
        public int sc_led(int enable) throws RemoteException { return 0; }

        @Override
        public String getUldmsHash() throws RemoteException { return null; }

        @Override
        public int clearDnsCache() throws RemoteException { return 0; }

        @Override
        public int setDeviceOwner(String owner) throws RemoteException { return 0; }

        @Override
        public int screenCap(String fullName) throws RemoteException { return 0; }

        @Override
        public int killAPP(String pkgName) throws RemoteException { return 0; }

        /**
         * Void methods in Default are plain no-ops.
         */
        @Override
        public void setBatteryPowerMode(boolean enable) throws RemoteException { }

        @Override
        public int beep() throws RemoteException { return 0; }

        @Override
        public int securityReboot() throws RemoteException { return 0; }

        @Override
        public int PowerSource(byte[] source) throws RemoteException { return 0; }

        @Override
        public int simSelect(int simSlot) throws RemoteException { return 0; }

        @Override
        public int setExternalUsbHost(int id) throws RemoteException { return 0; }

        @Override
        public void setOtgOn(int enable) throws RemoteException { }

        @Override
        public int setLed(int num, int state) throws RemoteException { return 0; }

        @Override
        public int getStorageDeviceStatus() throws RemoteException { return 0; }

        @Override
        public int getCoinBatteryADC(int[] value) throws RemoteException { return 0; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ISystemAPI {
        /**
         * Codes are consecutive offsets from IBinder.FIRST_CALL_TRANSACTION, which is 1. So
         * setSystemTime travels as code 1 and getCoinBatteryADC as 1 + 27 = 28. Proxy sends these
         * codes and onTransact switches on them, so inserting or reordering an entry shifts every
         * later code.
         */
        static final int TRANSACTION_setSystemTime = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setAutoRebootTime = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getSerialNumber = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getModuleVersion = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getKeyHash = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_deviceModelGet = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_backLightSet = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setULDPassword = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getULDPasswordHash = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setTimeZone = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getFactorySN = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_cl_led = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_sc_led = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getUldmsHash = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_clearDnsCache = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_setDeviceOwner = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_screenCap = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_killAPP = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_setBatteryPowerMode = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_beep = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_securityReboot = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_PowerSource = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_simSelect = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_setExternalUsbHost = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_setOtgOn = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_setLed = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getStorageDeviceStatus = (IBinder.FIRST_CALL_TRANSACTION + 26);
        /**
         * Highest code in this list, 28. Any other code that onTransact does not list reaches its
         * default branch.
         */
        static final int TRANSACTION_getCoinBatteryADC = (IBinder.FIRST_CALL_TRANSACTION + 27);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface return the object
            // itself. That is what lets asInterface skip the Proxy when client and service run in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw IBinder into an ISystemAPI. Null yields null. A local binder whose
         * registered interface is an ISystemAPI is returned directly, so calls on it are ordinary
         * method calls with no Parcel. Any other binder gets a new Proxy on every call, so two
         * calls give two distinct proxies over the same remote.
         */
        public static ISystemAPI asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test catches a local object registered under this descriptor that
            // does not implement ISystemAPI; such an object falls through to the Proxy path.
            if (((iin != null) && (iin instanceof ISystemAPI))) {
                return ((ISystemAPI) iin);
            }
            return new Stub.Proxy(obj);
        }

        /**
         * The service object is its own binder, so asBinder hands out this.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the service process for each incoming call. The code picks a case; the case
         * checks the token, reads the arguments in the order Proxy wrote them, calls the matching
         * abstract method and writes the reply. Every listed case returns true. A false return
         * marks the code as unknown, and the client sees that as transact returning false.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the descriptor query before any token check. The reply holds only the
                // descriptor string, with no exception header.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setSystemTime: {
                    // enforceInterface reads the token Proxy wrote first and throws
                    // SecurityException when it differs from DESCRIPTOR, so a Parcel meant for
                    // another interface never reaches the implementation. Every later case opens
                    // with the same check.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    // If the implementation throws, the exception leaves onTransact before
                    // writeNoException is reached. Binder then records it in the reply, and the
                    // client's readException raises it. Only a normal return gets the no-exception
                    // header followed by the result.
                    int _result = this.setSystemTime(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setAutoRebootTime: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _result = this.setAutoRebootTime(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSerialNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray builds a fresh array with the client's length and contents.
                    // The implementation fills this copy, not the caller's own array.
                    byte[] _arg0 = data.createByteArray();
                    int _result = this.getSerialNumber(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The status int is written first and the array second, and
                    // Proxy.getSerialNumber reads them in that order. Swapping these two writes
                    // would make the client read array bytes as the status.
                    reply.writeByteArray(_arg0);
                    return true;
                }
                case TRANSACTION_getModuleVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int[] _arg1 = data.createIntArray();
                    String _result = this.getModuleVersion(_arg0, _arg1);
                    reply.writeNoException();
                    // For String results the string goes before the array, the reverse of the
                    // int-result cases, and Proxy.getModuleVersion mirrors this order.
                    reply.writeString(_result);
                    reply.writeIntArray(_arg1);
                    return true;
                }
                case TRANSACTION_getKeyHash: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int[] _arg1 = data.createIntArray();
                    String _result = this.getKeyHash(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    reply.writeIntArray(_arg1);
                    return true;
                }
                case TRANSACTION_deviceModelGet: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    int _result = this.deviceModelGet(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg0);
                    return true;
                }
                case TRANSACTION_backLightSet: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.backLightSet(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setULDPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the client wrote a null String, so the
                    // implementation can receive null here.
                    String _arg0 = data.readString();
                    int _result = this.setULDPassword(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getULDPasswordHash: {
                    data.enforceInterface(DESCRIPTOR);
                    // The status array is the only argument, so it is read right after the token
                    // and echoed after the returned String.
                    int[] _arg0 = data.createIntArray();
                    String _result = this.getULDPasswordHash(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    reply.writeIntArray(_arg0);
                    return true;
                }
                case TRANSACTION_setTimeZone: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.setTimeZone(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getFactorySN: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    int _result = this.getFactorySN(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg0);
                    return true;
                }
                case TRANSACTION_cl_led: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.cl_led(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sc_led: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.sc_led(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUldmsHash: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getUldmsHash();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_clearDnsCache: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.clearDnsCache();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDeviceOwner: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.setDeviceOwner(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_screenCap: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.screenCap(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_killAPP: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.killAPP(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setBatteryPowerMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, and any non-zero value reads as true. Proxy's
                    // 1 and 0 map back to true and false, and a raw 2 would also mean true.
                    boolean _arg0 = (0!=data.readInt());
                    this.setBatteryPowerMode(_arg0);
                    // With no result, the reply holds just the no-exception header, which is all
                    // Proxy.setBatteryPowerMode reads.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_beep: {
                    data.enforceInterface(DESCRIPTOR);
                    // Calls without arguments still carry the token, and their reply is the header
                    // followed by one status int.
                    int _result = this.beep();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_securityReboot: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.securityReboot();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_PowerSource: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    int _result = this.PowerSource(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg0);
                    return true;
                }
                case TRANSACTION_simSelect: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.simSelect(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setExternalUsbHost: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.setExternalUsbHost(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setOtgOn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setOtgOn(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLed: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.setLed(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getStorageDeviceStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getStorageDeviceStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCoinBatteryADC: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int array is handled like the byte arrays. A copy of the client's array
                    // is filled by the call, then written after the status for
                    // Proxy.getCoinBatteryADC to copy back.
                    int[] _arg0 = data.createIntArray();
                    int _result = this.getCoinBatteryADC(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeIntArray(_arg0);
                    return true;
                }
                default: {
                    // Unlisted codes go to Binder.onTransact, which handles the framework's own
                    // codes and returns false for the rest. A client sending any other code above
                    // 28 then gets false from transact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISystemAPI {
            /**
             * The remote service's binder, set once by the constructor called from asInterface and
             * never reassigned.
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
             * Not part of ISystemAPI. It reports the local descriptor and does not ask the remote
             * side.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int setSystemTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException {
                // Parcel.obtain takes Parcels from a pool, which is why both are handed back with
                // recycle in the finally block.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // The token must be written first because the service's enforceInterface reads
                    // it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(year);
                    _data.writeInt(month);
                    _data.writeInt(day);
                    _data.writeInt(hour);
                    _data.writeInt(minute);
                    _data.writeInt(second);
                    // Flags 0 makes this a two-way call that waits for the reply. False comes back
                    // when the remote onTransact does not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setSystemTime, _data, _reply, 0);
                    // The call goes to the default implementation only when the remote rejects the
                    // code and one has been installed. Its answer is returned as is, and the
                    // finally block still recycles both Parcels.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setSystemTime(year, month, day, hour, minute, second);
                    }
                    // readException consumes the header written by writeNoException, or rethrows
                    // what the service reported. It must therefore run before the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Recycling in finally returns both Parcels to the pool whether the call
                    // returned, fell back or threw, and neither may be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setAutoRebootTime(int hour, int minute, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(hour);
                    _data.writeInt(minute);
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAutoRebootTime, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setAutoRebootTime(hour, minute, enable);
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
            public int getSerialNumber(byte[] serialNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The whole buffer is sent, contents included, so its length tells the service
                    // how much room there is. A null array is written as a null marker.
                    _data.writeByteArray(serialNumber);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSerialNumber, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSerialNumber(serialNumber);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The service's copy is read into the caller's own array after the status. The
                    // lengths match because onTransact echoes back the very array it created from
                    // this one.
                    _reply.readByteArray(serialNumber);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getModuleVersion(int module, int[] status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(module);
                    // Same in/out handling for an int array. It is sent before the call and
                    // overwritten from the reply once the returned String has been read.
                    _data.writeIntArray(status);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getModuleVersion, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getModuleVersion(module, status);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    // Reading the array after the String mirrors the write order in the
                    // getModuleVersion case of onTransact.
                    _reply.readIntArray(status);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getKeyHash(int keyIndex, int[] status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(keyIndex);
                    _data.writeIntArray(status);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getKeyHash, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getKeyHash(keyIndex, status);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    _reply.readIntArray(status);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int deviceModelGet(byte[] model) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(model);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deviceModelGet, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().deviceModelGet(model);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(model);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int backLightSet(int port, int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(port);
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_backLightSet, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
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
            public int setULDPassword(String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The password is sent as a Parcel string. Null is allowed and arrives as null
                    // in onTransact.
                    _data.writeString(password);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setULDPassword, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setULDPassword(password);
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
            public String getULDPasswordHash(int[] status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeIntArray(status);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getULDPasswordHash, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getULDPasswordHash(status);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    _reply.readIntArray(status);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setTimeZone(String id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setTimeZone, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setTimeZone(id);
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
            public int getFactorySN(byte[] serialNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(serialNumber);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getFactorySN, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getFactorySN(serialNumber);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(serialNumber);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int cl_led(int ledMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ledMode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_cl_led, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().cl_led(ledMode);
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
            public int sc_led(int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sc_led, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().sc_led(enable);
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
            public String getUldmsHash() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the reply holds the header and one String.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getUldmsHash, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getUldmsHash();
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
            public int clearDnsCache() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_clearDnsCache, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().clearDnsCache();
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
            public int setDeviceOwner(String owner) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(owner);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDeviceOwner, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDeviceOwner(owner);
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
            public int screenCap(String fullName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fullName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_screenCap, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().screenCap(fullName);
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
            public int killAPP(String pkgName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pkgName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_killAPP, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().killAPP(pkgName);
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
            public void setBatteryPowerMode(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0 to match the non-zero test in onTransact.
                    _data.writeInt(((enable)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setBatteryPowerMode, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // Void calls need an explicit return after the fallback. Without it, the
                        // code below would read an exception header from a reply the remote never
                        // filled.
                        getDefaultImpl().setBatteryPowerMode(enable);
                        return;
                    }
                    // The reply carries no value, so reading the exception header is the whole
                    // result, and a service-side failure surfaces here as an exception.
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
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int securityReboot() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_securityReboot, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().securityReboot();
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
            public int PowerSource(byte[] source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(source);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_PowerSource, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().PowerSource(source);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(source);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int simSelect(int simSlot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(simSlot);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_simSelect, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().simSelect(simSlot);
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
            public int setExternalUsbHost(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setExternalUsbHost, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setExternalUsbHost(id);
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
            public void setOtgOn(int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The enable flag is an int here, unlike setBatteryPowerMode's boolean, and is
                    // passed through unchanged.
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setOtgOn, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setOtgOn(enable);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setLed(int num, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(num);
                    _data.writeInt(state);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setLed, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setLed(num, state);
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
            public int getStorageDeviceStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getStorageDeviceStatus, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getStorageDeviceStatus();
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
            public int getCoinBatteryADC(int[] value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeIntArray(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCoinBatteryADC, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCoinBatteryADC(value);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // value is overwritten in place after the status is read, mirroring the write
                    // order in the getCoinBatteryADC case of onTransact.
                    _reply.readIntArray(value);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by every Proxy and read through the static getDefaultImpl. Within this code
             * only setDefaultImpl writes it.
             */
            public static ISystemAPI sDefaultImpl;
        }

        /**
         * Installs the fallback every Proxy uses when the remote rejects a transaction code, and
         * it succeeds only once. After a non-null install, any further call throws
         * IllegalStateException, even with the same object. A null argument stores nothing and
         * returns false, so a later call may still install one.
         */
        public static boolean setDefaultImpl(ISystemAPI impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the installed fallback, or null. Proxy calls it twice per fallback: once in the
         * test and once to make the call.
         */
        public static ISystemAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
