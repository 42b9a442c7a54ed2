/*
 * Defines the binder contract for a telephony service: device and subscriber ids, SIM slot and
 * card data, AT command passthrough, preferred network type and a data preference switch.
 * Stub.asInterface returns the service object itself when it lives in the same process, and
 * otherwise wraps the IBinder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel, sends a numbered transaction, and reads back an exception marker and
 * the result. onTransact on the service side reads the same arguments in the same order, calls the
 * matching method and writes the reply. Default answers null, zero or false, and serves only as a
 * fallback the Proxy uses when the remote does not handle a transaction code.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.UiccCardInfo;

/**
 * Binder interface of the terminal's telephony service ("android.binder.TelephonyService"):
 * IMEI, device and subscriber ids, SIM slot and subscription, preferred network type, AT commands.
 */
public interface ITelephonyService extends IInterface {
    /**
     * Sent as the interface token ahead of each call's arguments. enforceInterface on the
     * receiving side rejects a parcel whose token differs.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ITelephonyService";

    /**
     * Any method here may throw RemoteException when the transaction fails. String and object
     * results can arrive as null through the Proxy.
     */
    public String getDeviceId(int slotIndex) throws RemoteException;

    public String getImei(int slotIndex) throws RemoteException;

    public String getSubscriberId(int subId) throws RemoteException;

    public int getSlotIndex() throws RemoteException;

    public java.util.List<UiccCardInfo> getUiccCardsInfo() throws RemoteException;

    public SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slot) throws RemoteException;

    public String sendATCommand(String cmd, int subId) throws RemoteException;

    public boolean setPreferredNetworkType(int networkType, int subId) throws RemoteException;

    public int getPreferredNetworkType(int subId) throws RemoteException;

    public int setDataPreferrence(int enable) throws RemoteException;

    /** Default implementation for ITelephonyService. */
    public static class Default implements ITelephonyService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getDeviceId(int slotIndex) throws RemoteException { return null; }

        @Override
        public String getImei(int slotIndex) throws RemoteException { return null; }

        @Override
        public String getSubscriberId(int subId) throws RemoteException { return null; }

        @Override
        public int getSlotIndex() throws RemoteException { return 0; }

        @Override
        public java.util.List<UiccCardInfo> getUiccCardsInfo() throws RemoteException { return null; }

        @Override
        public SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slot) throws RemoteException { return null; }

        @Override
        public String sendATCommand(String cmd, int subId) throws RemoteException { return null; }

        @Override
        public boolean setPreferredNetworkType(int networkType, int subId) throws RemoteException { return false; }

        @Override
        public int getPreferredNetworkType(int subId) throws RemoteException { return 0; }

        @Override
        public int setDataPreferrence(int enable) throws RemoteException { return 0; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ITelephonyService {
        /**
         * Each code is FIRST_CALL_TRANSACTION (1) plus the method's position, so getDeviceId is 1
         * and setDataPreferrence is 10. Inserting or reordering entries shifts the codes, and both
         * ends must use the same numbering.
         */
        static final int TRANSACTION_getDeviceId = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getImei = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getSubscriberId = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getSlotIndex = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getUiccCardsInfo = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getActiveSubscriptionInfoForSimSlotIndex = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_sendATCommand = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setPreferredNetworkType = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getPreferredNetworkType = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setDataPreferrence = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface can hand it back directly to same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface finds the Stub only when obj belongs to this process, and calls to
         * it then skip parceling entirely. Any other binder is wrapped in a new Proxy.
         */
        public static ITelephonyService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITelephonyService))) {
                return ((ITelephonyService) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Lets a peer ask which descriptor this binder serves. It is answered before, and
                // without, the token check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getDeviceId: {
                    // enforceInterface must run before any argument is read. It consumes the token
                    // the Proxy wrote first and throws SecurityException if the token does not
                    // match.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _result = this.getDeviceId(_arg0);
                    // writeNoException goes first so that the Proxy's readException finds its
                    // marker ahead of the result. An exception thrown by getDeviceId itself is not
                    // caught in this method.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getImei: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _result = this.getImei(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSubscriberId: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _result = this.getSubscriberId(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSlotIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSlotIndex();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUiccCardsInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<UiccCardInfo> _result = this.getUiccCardsInfo();
                    reply.writeNoException();
                    // writeTypedList writes the element count (-1 for a null list) and then each
                    // card. The Proxy rebuilds the list with createTypedArrayList, which returns
                    // null for -1.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getActiveSubscriptionInfoForSimSlotIndex: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    SubscriptionInfo _result = this.getActiveSubscriptionInfoForSimSlotIndex(_arg0);
                    reply.writeNoException();
                    // A 1 or 0 marker comes before the object so that a null SubscriptionInfo
                    // survives the trip. The Proxy reads the marker before deciding whether to
                    // unparcel anything.
                    if ((_result) != null) { reply.writeInt(1); (_result).writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_sendATCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read before the int because the Proxy writes cmd before subId.
                    // Swapping either side alone would misparse both values.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _result = this.sendATCommand(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setPreferredNetworkType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _result = this.setPreferredNetworkType(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans travel as ints: 1 for true and 0 for false.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getPreferredNetworkType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.getPreferredNetworkType(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDataPreferrence: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.setDataPreferrence(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder.onTransact, which handles the framework's
                    // own codes and returns false for the rest. A false result is what lets
                    // transact on the Proxy side return false and reach the fallback path.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ITelephonyService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the Proxy, so the underlying binder can be passed
                // on or compared.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getDeviceId(int slotIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slotIndex);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceId, _data, _reply, 0);
                    // The fallback applies only when transact reports that the remote did not
                    // handle the code. Without a registered default, the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDeviceId(slotIndex);
                    }
                    // Rethrows an exception the service reported. It has to precede readString,
                    // because the result follows the exception marker in the reply.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getImei(int slotIndex) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slotIndex);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getImei, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getImei(slotIndex);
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
            public String getSubscriberId(int subId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(subId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSubscriberId, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSubscriberId(subId);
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
            public int getSlotIndex() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the service alone decides which slot to report.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSlotIndex, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSlotIndex();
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
            public java.util.List<UiccCardInfo> getUiccCardsInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<UiccCardInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getUiccCardsInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getUiccCardsInfo();
                    }
                    _reply.readException();
                    // Rebuilds each element with UiccCardInfo.CREATOR. A null list on the service
                    // side arrives as count -1 and yields null here, not an empty list.
                    _result = _reply.createTypedArrayList(UiccCardInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public SubscriptionInfo getActiveSubscriptionInfoForSimSlotIndex(int slot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SubscriptionInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getActiveSubscriptionInfoForSimSlotIndex, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getActiveSubscriptionInfoForSimSlotIndex(slot);
                    }
                    _reply.readException();
                    // Example: a marker of 0 yields null without reading further, while a marker
                    // of 1 makes CREATOR read the SubscriptionInfo fields that follow.
                    _result = ((0 != _reply.readInt()) ? SubscriptionInfo.CREATOR.createFromParcel(_reply) : null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String sendATCommand(String cmd, int subId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(cmd);
                    _data.writeInt(subId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendATCommand, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().sendATCommand(cmd, subId);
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
            public boolean setPreferredNetworkType(int networkType, int subId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(networkType);
                    _data.writeInt(subId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setPreferredNetworkType, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setPreferredNetworkType(networkType, subId);
                    }
                    _reply.readException();
                    // Any nonzero int counts as true, so 1 gives true and 0 gives false.
                    _result = (0!=_reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getPreferredNetworkType(int subId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(subId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getPreferredNetworkType, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getPreferredNetworkType(subId);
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
            public int setDataPreferrence(int enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setDataPreferrence, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setDataPreferrence(enable);
                    }
                    _reply.readException();
                    // The int comes back unchanged, and its meaning is set by the service.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by every Proxy of this interface in the process, and read afresh through
             * getDefaultImpl on each call rather than cached.
             */
            public static ITelephonyService sDefaultImpl;
        }

        /**
         * Accepts one non-null implementation per process. Once one is set, any further call
         * throws IllegalStateException, while a null argument returns false and changes nothing.
         */
        public static boolean setDefaultImpl(ITelephonyService impl) {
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
         * Returns null until setDefaultImpl has succeeded.
         */
        public static ITelephonyService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
