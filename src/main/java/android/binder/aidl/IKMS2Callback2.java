/*
 * Carries a second PIN entry callback from the key management service to a client over Binder,
 * with five transaction codes. testCancel, onGetDigit and onGetFunctionKey work as in
 * IKMS2Callback, and onGetBlindModeStatus sends one byte the same way. onCallBackFunctions carries
 * a byte array in both directions. The Proxy sends the array, and Stub.onTransact gives the client
 * a copy. The Stub then writes that copy back after the call, and the Proxy copies the returned
 * bytes into the caller's array. So the caller's array holds whatever the client left in its copy.
 * A fallback set with setDefaultImpl takes calls the remote side does not handle.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Second PIN entry callback of the key management service: IKMS2Callback's calls plus the blind
 * mode status and the framed events (swipe PIN pad, non-operation timeout) of onCallBackFunctions.
 */
public interface IKMS2Callback2 extends IInterface {
    public static String DESCRIPTOR = "android.binder.aidl.IKMS2Callback2";

    public int testCancel() throws RemoteException;

    public void onGetDigit(byte input) throws RemoteException;

    public void onGetFunctionKey(byte input) throws RemoteException;

    public void onGetBlindModeStatus(byte input) throws RemoteException;

    public void onCallBackFunctions(byte[] input) throws RemoteException;

    /** Default implementation for IKMS2Callback2. */
    public static class Default implements IKMS2Callback2 {
        /**
         * Default returns no binder and answers testCancel with 0. Its onCallBackFunctions leaves
         * the array it gets untouched.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int testCancel() throws RemoteException { return 0; }

        @Override
        public void onGetDigit(byte input) throws RemoteException { }

        @Override
        public void onGetFunctionKey(byte input) throws RemoteException { }

        @Override
        public void onGetBlindModeStatus(byte input) throws RemoteException { }

        @Override
        public void onCallBackFunctions(byte[] input) throws RemoteException { }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements IKMS2Callback2 {
        /**
         * Codes run from 1 to 5 in declaration order, so onCallBackFunctions is 5. The Proxy and
         * onTransact must agree on every one of them.
         */
        static final int TRANSACTION_testCancel = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onGetDigit = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onGetFunctionKey = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onGetBlindModeStatus = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onCallBackFunctions = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Lets asInterface return this object itself to callers in the same process. They then
            // pass arrays by reference, with no copy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a local IKMS2Callback2 is returned directly. Any other binder is
         * wrapped in a new Proxy.
         */
        public static IKMS2Callback2 asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IKMS2Callback2))) {
                return ((IKMS2Callback2) iin);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_testCancel: {
                    data.enforceInterface(DESCRIPTOR);
                    // The int result must be written after writeNoException, because the Proxy
                    // reads the marker first.
                    int _result = this.testCancel();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_onGetDigit: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _arg0 = data.readByte();
                    this.onGetDigit(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetFunctionKey: {
                    data.enforceInterface(DESCRIPTOR);
                    byte _arg0 = data.readByte();
                    this.onGetFunctionKey(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGetBlindModeStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // The blind mode status arrives as the single byte the Proxy wrote after the
                    // token.
                    byte _arg0 = data.readByte();
                    this.onGetBlindModeStatus(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallBackFunctions: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray allocates a new array of the length the Proxy sent, or
                    // returns null if the Proxy sent null. The client works on this copy.
                    byte[] _arg0 = data.createByteArray();
                    this.onCallBackFunctions(_arg0);
                    reply.writeNoException();
                    // Sends the copy back after the call so that the client's changes reach the
                    // caller. For example, if the Proxy sent {1, 0} and the client set index 1 to
                    // 5, the reply carries {1, 5}.
                    reply.writeByteArray(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which returns false for them; the
                    // Proxy sees that as an unhandled call.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Used by the service to reach the client. Every method blocks until the client returns.
         */
        private static class Proxy implements IKMS2Callback2 {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int testCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_testCancel, _data, _reply, 0);
                    // On an unhandled code with a fallback installed, the fallback's value is
                    // returned without reading the reply. The finally block still recycles the
                    // parcels.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().testCancel();
                    }
                    // Rethrows an exception from the client's testCancel before readInt reads the
                    // result.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onGetDigit(byte input) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(input);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onGetDigit, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onGetDigit(input);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetFunctionKey(byte input) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(input);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onGetFunctionKey, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onGetFunctionKey(input);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGetBlindModeStatus(byte input) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByte(input);
                    // Code 4 selects the blind mode case in the client's onTransact.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onGetBlindModeStatus, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onGetBlindModeStatus(input);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onCallBackFunctions(byte[] input) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray writes the length and then the bytes. The same array later
                    // receives the returned bytes.
                    _data.writeByteArray(input);
                    // Code 5 with flags 0 waits until the client's onCallBackFunctions has
                    // finished and its copy has been written back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onCallBackFunctions, _data, _reply, 0);
                    // The fallback gets the caller's own array, so any change it makes lands in
                    // input directly.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onCallBackFunctions(input);
                        return;
                    }
                    // If the client threw, this rethrows before any bytes are copied, and input
                    // keeps the content it was sent with.
                    _reply.readException();
                    // Copies the returned bytes into input in place. Parcel.readByteArray throws a
                    // RuntimeException if the returned length differs from input's length; 16
                    // bytes sent and 16 returned overwrite input byte for byte.
                    _reply.readByteArray(input);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Fallback shared by every IKMS2Callback2 proxy in the process.
             */
            public static IKMS2Callback2 sDefaultImpl;
        }

        /**
         * Throws IllegalStateException once a fallback is set. For null it returns false and
         * leaves the slot empty.
         */
        public static boolean setDefaultImpl(IKMS2Callback2 impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IKMS2Callback2 getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
