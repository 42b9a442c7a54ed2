/*
 * Declares the binder contract for a cradle service with twelve calls, named for connecting,
 * Ethernet addressing, password, hostname, Wi-Fi options, version and info queries. A client
 * passes an IBinder to Stub.asInterface. If the binder lives in the same process, it gets the
 * service object itself. Otherwise it gets a Proxy, which writes the interface token and arguments
 * into a Parcel, sends a numbered transaction and reads back the status header and result. On the
 * service side, a subclass of Stub implements the methods, and onTransact decodes each numbered
 * transaction into a call on them. The proxy's write order and the stub's read order must match
 * exactly. A single process-wide default implementation can answer transactions the remote side
 * reports as unhandled.
 */
package android.binder.ctcradle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the cradle service ("android.binder.ctcradle"): the terminal's docking
 * cradle with its Ethernet port and Wi-Fi. Setters answer "" on success or an error message; the info
 * calls answer a map that holds "exception" when the cradle could not be read.
 */
public interface ICtCradle extends IInterface {
    /**
     * The interface token. The proxy writes it first into each request, and onTransact checks it
     * with enforceInterface before reading any argument. attachInterface and queryLocalInterface
     * are also keyed on this string. If the two sides disagree on it, every call fails the token
     * check instead of running.
     */
    public static String DESCRIPTOR = "android.binder.ctcradle.ICtCradle";

    /**
     * portId travels as a raw int with no range check in this layer, so any value the caller
     * passes reaches the implementation unchanged.
     */
    public String connectCradle(int portId) throws RemoteException;

    /**
     * The untyped Map crosses the process boundary through writeMap and readHashMap, so its keys
     * and values must be types a Parcel can write as values. The caller receives a HashMap built
     * in its own process.
     */
    public java.util.Map getCradleEthInfo() throws RemoteException;

    public java.util.Map getCradleVersion() throws RemoteException;

    /**
     * The boolean is sent as an int, 1 for true and 0 for false, and the stub turns any nonzero
     * int back into true.
     */
    public String setCradleDhcpEth2(boolean dhcpDns) throws RemoteException;

    /**
     * Five strings are written and read strictly in parameter order. Swapping two of them here
     * without changing the stub would silently pass, for example, the gateway as the netmask.
     */
    public String setCradleStaticEth(String ip, String netMask, String gateway, String dns, String dns2) throws RemoteException;

    public String setCradlePassword(String password) throws RemoteException;

    public String getCradleHostname() throws RemoteException;

    /**
     * Unlike the string-returning setters above, this result is a boolean, carried in the reply as
     * a 1-or-0 int.
     */
    public boolean setCradleHostname(String hostname) throws RemoteException;

    public boolean hideCradleWifi(boolean stealth) throws RemoteException;

    public String getCradleWifiChannel() throws RemoteException;

    public boolean setCradleWifiChannel(String channelNumber) throws RemoteException;

    public String closeCradle() throws RemoteException;

    /** Default implementation for ICtCradle. */
    public static class Default implements ICtCradle {
        /**
         * A Default object has no binder behind it, so asBinder answers null. Code holding a
         * fallback instance must not assume a binder exists.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Each Default method ignores its arguments and returns the neutral value of its type:
         * null for String and Map, false for boolean. Once installed through Stub.setDefaultImpl,
         * these become the answers a proxy gives when the remote side does not handle a
         * transaction.
         */
        @Override
        public String connectCradle(int portId) throws RemoteException { return null; }

        @Override
        public java.util.Map getCradleEthInfo() throws RemoteException { return null; }

        @Override
        public java.util.Map getCradleVersion() throws RemoteException { return null; }

        @Override
        public String setCradleDhcpEth2(boolean dhcpDns) throws RemoteException { return null; }

        @Override
        public String setCradleStaticEth(String ip, String netMask, String gateway, String dns, String dns2) throws RemoteException { return null; }

        @Override
        public String setCradlePassword(String password) throws RemoteException { return null; }

        @Override
        public String getCradleHostname() throws RemoteException { return null; }

        @Override
        public boolean setCradleHostname(String hostname) throws RemoteException { return false; }

        @Override
        public boolean hideCradleWifi(boolean stealth) throws RemoteException { return false; }

        @Override
        public String getCradleWifiChannel() throws RemoteException { return null; }

        @Override
        public boolean setCradleWifiChannel(String channelNumber) throws RemoteException { return false; }

        @Override
        public String closeCradle() throws RemoteException { return null; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ICtCradle {
        /**
         * Each transaction code is FIRST_CALL_TRANSACTION, which is 1, plus the method's position:
         * connectCradle is 1 and closeCradle, at +11, is 12. The proxy sends these constants and
         * onTransact switches on them. Inserting or reordering a method therefore shifts every
         * later code, and a peer process using a different numbering would run the wrong method.
         */
        static final int TRANSACTION_connectCradle = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getCradleEthInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getCradleVersion = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setCradleDhcpEth2 = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setCradleStaticEth = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setCradlePassword = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getCradleHostname = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setCradleHostname = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_hideCradleWifi = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getCradleWifiChannel = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_setCradleWifiChannel = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_closeCradle = (IBinder.FIRST_CALL_TRANSACTION + 11);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly to callers in the same process, so their calls skip parceling
            // entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder obtained from the service into a callable interface, choosing between the
         * local object and a parceling proxy.
         */
        public static ICtCradle asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds the object registered by the Stub constructor when the
            // binder lives in this process. The instanceof test stops an object of another type,
            // registered under the same descriptor, from being cast.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICtCradle))) {
                return ((ICtCradle) iin);
            }
            // The binder belongs to another process, so a new Proxy is created on each call. A
            // proxy holds nothing but the binder, so two proxies for the same binder behave alike.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so the object handed out to other processes is this
            // instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatches an incoming transaction. Each known code checks the token, reads the
            // arguments in the order the proxy wrote them and calls the subclass's method. It then
            // writes a no-exception header followed by the result. Returning true tells the Binder
            // framework the code was handled.
            switch (code) {
                // Answers descriptor queries from other processes. This is the one case that skips
                // enforceInterface, since the caller is asking which interface this is.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connectCradle: {
                    // enforceInterface reads the token the proxy wrote first and throws
                    // SecurityException if it differs, so a parcel meant for another interface is
                    // never decoded as these arguments.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _result = this.connectCradle(_arg0);
                    // The header must come before the result because the proxy calls readException
                    // before reading the value. Writing the string first would make the proxy
                    // parse it as a status.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCradleEthInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map _result = this.getCradleEthInfo();
                    reply.writeNoException();
                    // writeMap pairs with the proxy's readHashMap. A map value of a type Parcel
                    // cannot write raises an exception here, after the implementation has already
                    // run.
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getCradleVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map _result = this.getCradleVersion();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_setCradleDhcpEth2: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int becomes true, so a value of 2 decodes as true just like 1.
                    boolean _arg0 = (0!=data.readInt());
                    String _result = this.setCradleDhcpEth2(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setCradleStaticEth: {
                    data.enforceInterface(DESCRIPTOR);
                    // The five strings are read in the order the proxy writes ip, netMask,
                    // gateway, dns and dns2. Position is the only thing tying each value to its
                    // parameter.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _result = this.setCradleStaticEth(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setCradlePassword: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _result = this.setCradlePassword(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getCradleHostname: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCradleHostname();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setCradleHostname: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.setCradleHostname(_arg0);
                    reply.writeNoException();
                    // The boolean result goes back as 1 or 0, and the proxy compares it with 0.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_hideCradleWifi: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    boolean _result = this.hideCradleWifi(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getCradleWifiChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getCradleWifiChannel();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setCradleWifiChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    boolean _result = this.setCradleWifiChannel(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_closeCradle: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.closeCradle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Unknown codes go to Binder.onTransact, which returns false for codes it does not
                // handle. The calling proxy then sees transact return false and may fall back to
                // the default implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * builds a request parcel, makes a blocking transaction and decodes the reply.
         */
        private static class Proxy implements ICtCradle {
            /**
             * The remote binder that every call is sent through. It is set at construction and
             * never replaced.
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
             * Returns the same descriptor the stub checks, letting callers confirm which contract
             * this proxy speaks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String connectCradle(int portId) throws RemoteException {
                // Both parcels come from the shared pool. The finally block returns them whether
                // the call succeeds, throws or takes the fallback return.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    // The token is written before any argument because enforceInterface on the
                    // stub side reads it first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(portId);
                    // Flags 0 make this a synchronous two-way call: the thread blocks until the
                    // service writes its reply. transact returns false when the remote onTransact
                    // did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connectCradle, _data, _reply, 0);
                    // The fallback runs only when the remote side reports the code unhandled and a
                    // default implementation has been installed. Otherwise the reply is read as
                    // usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().connectCradle(portId);
                    }
                    // Rethrows, in this process, an exception the service reported through the
                    // reply header. It must come before reading the result so that the header is
                    // consumed first.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // After recycling, neither parcel may be touched once this method returns. The
                    // result has already been copied out above.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getCradleEthInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCradleEthInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCradleEthInfo();
                    }
                    _reply.readException();
                    // readHashMap rebuilds the map using the proxy's own class loader to resolve
                    // any Parcelable values. The caller gets a new HashMap, not the service's
                    // object.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.util.Map getCradleVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCradleVersion, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCradleVersion();
                    }
                    _reply.readException();
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String setCradleDhcpEth2(boolean dhcpDns) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0, matching the stub's nonzero test.
                    _data.writeInt(((dhcpDns)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCradleDhcpEth2, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCradleDhcpEth2(dhcpDns);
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
            public String setCradleStaticEth(String ip, String netMask, String gateway, String dns, String dns2) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in parameter order. The stub reads _arg0 to _arg4 in this same
                    // sequence.
                    _data.writeString(ip);
                    _data.writeString(netMask);
                    _data.writeString(gateway);
                    _data.writeString(dns);
                    _data.writeString(dns2);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCradleStaticEth, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCradleStaticEth(ip, netMask, gateway, dns, dns2);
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
            public String setCradlePassword(String password) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(password);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCradlePassword, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCradlePassword(password);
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
            public String getCradleHostname() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCradleHostname, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCradleHostname();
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
            public boolean setCradleHostname(String hostname) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hostname);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCradleHostname, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCradleHostname(hostname);
                    }
                    _reply.readException();
                    // The stub writes 1 or 0, and any nonzero value is taken as true.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hideCradleWifi(boolean stealth) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // stealth is encoded as 1 or 0 before sending. The stub decodes it with the
                    // same nonzero rule.
                    _data.writeInt(((stealth)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_hideCradleWifi, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().hideCradleWifi(stealth);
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
            public String getCradleWifiChannel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getCradleWifiChannel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCradleWifiChannel();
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
            public boolean setCradleWifiChannel(String channelNumber) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(channelNumber);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCradleWifiChannel, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCradleWifiChannel(channelNumber);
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
            public String closeCradle() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_closeCradle, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().closeCradle();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * One fallback shared by every proxy of this interface in the process. Because it is
             * static, installing it affects all callers at once.
             */
            public static ICtCradle sDefaultImpl;
        }

        /**
         * Installs the process-wide fallback used when a remote side does not handle a
         * transaction. It can be set only once.
         */
        public static boolean setDefaultImpl(ICtCradle impl) {
            // A second installation throws IllegalStateException even when the same object is
            // passed again, so the fallback cannot be swapped later.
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
         * Returns the installed fallback, or null when none has been set. Proxies call it on each
         * unhandled transaction.
         */
        public static ICtCradle getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
