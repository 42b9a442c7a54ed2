/*
 * Registers a PIN entry callback with the key management service over Binder. The caller's Proxy
 * writes the callback's binder, or null, after the interface token. The service's Stub reads that
 * binder back and turns it into an IKMS2Callback or IKMS2Callback2 with that interface's
 * asInterface. The service thus gets a Proxy into the caller's process, or the caller's own object
 * when both share a process. setCallback returns nothing, while setCallback2 returns an int the
 * caller can check. A fallback set with setDefaultImpl takes calls the remote side does not
 * handle.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface where the key management service takes the PIN entry callback. setCallback2
 * answers 0x12345678 when the service knows IKMS2Callback2.
 */
public interface IKMS2Remote extends IInterface {
    public static String DESCRIPTOR = "android.binder.aidl.IKMS2Remote";

    public void setCallback(IKMS2Callback callback) throws RemoteException;

    public int setCallback2(IKMS2Callback2 callback) throws RemoteException;

    /** Default implementation for IKMS2Remote. */
    public static class Default implements IKMS2Remote {
        /**
         * Default has no binder. It ignores setCallback and answers setCallback2 with 0.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void setCallback(IKMS2Callback callback) throws RemoteException { }

        @Override
        public int setCallback2(IKMS2Callback2 callback) throws RemoteException { return 0; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements IKMS2Remote {
        /**
         * Codes 1 and 2 follow the declaration order of setCallback and setCallback2.
         */
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setCallback2 = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a local IKMS2Remote is returned directly. Any other binder is
         * wrapped in a new Proxy.
         */
        public static IKMS2Remote asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IKMS2Remote))) {
                return ((IKMS2Remote) iin);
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
                case TRANSACTION_setCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder returns the binder the Proxy wrote, and asInterface maps
                    // null to null. The service therefore receives null when the caller passed
                    // null, or an object whose asBinder is null, such as IKMS2Callback.Default.
                    IKMS2Callback _arg0 = IKMS2Callback.Stub.asInterface(data.readStrongBinder());
                    this.setCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCallback2: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback binder becomes an IKMS2Callback2 in the same way. The int
                    // result is written after writeNoException, the order in which the Proxy reads
                    // them.
                    IKMS2Callback2 _arg0 = IKMS2Callback2.Stub.asInterface(data.readStrongBinder());
                    int _result = this.setCallback2(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default: {
                    // Binder.onTransact returns false for codes it does not know, which the Proxy
                    // treats as unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side forwarder to the service. Each call blocks until the service replies.
         */
        private static class Proxy implements IKMS2Remote {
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
            public void setCallback(IKMS2Callback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as a binder, not as data. A Stub subclass goes as
                    // itself so the service can call back into it, and a Proxy goes as its remote
                    // binder. Null, or an object whose asBinder returns null, goes as null.
                    _data.writeStrongBinder(((((callback)!=null))?((callback).asBinder()):(null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setCallback2(IKMS2Callback2 callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((((callback)!=null))?((callback).asBinder()):(null)));
                    // Code 2 with flags 0. The reply holds the exception marker and then the int.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCallback2, _data, _reply, 0);
                    // The fallback's return value replaces the remote answer when the code was not
                    // handled and a fallback is set.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCallback2(callback);
                    }
                    // Rethrows an exception the service raised. Otherwise readInt returns the
                    // value the service's setCallback2 produced.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Fallback shared by every IKMS2Remote proxy in the process.
             */
            public static IKMS2Remote sDefaultImpl;
        }

        /**
         * Throws IllegalStateException if already set. For null it returns false and sets nothing.
         */
        public static boolean setDefaultImpl(IKMS2Remote impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IKMS2Remote getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
