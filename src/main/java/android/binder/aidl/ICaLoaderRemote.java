/*
 * Declares three remote calls and the Binder plumbing that carries them between processes. A
 * client turns the service's IBinder into an ICaLoaderRemote with Stub.asInterface. In the same
 * process it gets the local object; otherwise it gets a Proxy that writes the interface token and
 * arguments into a Parcel and sends them with transact under a fixed code. On the service side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the reply. If transact returns false and a default implementation was
 * set with setDefaultImpl, the Proxy calls that instead.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Bundle;

/**
 * Binder interface of the terminal's application loader service ("android.binder.caloader"):
 * wake lock while loading, OTG loader mode and the installed applications' information.
 */
public interface ICaLoaderRemote extends IInterface {
    /**
     * Written as the token by every Proxy call and checked by enforceInterface in onTransact, and
     * also the key for queryLocalInterface, so both sides must use exactly this string.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ICaLoaderRemote";

    public void pmWakeLock(boolean state) throws RemoteException;

    public void setOTGLoader(boolean caload) throws RemoteException;

    public Bundle getApplicationInformation(String packageName) throws RemoteException;

    /** Default implementation for ICaLoaderRemote. */
    public static class Default implements ICaLoaderRemote {
        /**
         * Has no binder; its calls do nothing, and getApplicationInformation returns null.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void pmWakeLock(boolean state) throws RemoteException { }

        @Override
        public void setOTGLoader(boolean caload) throws RemoteException { }

        @Override
        public Bundle getApplicationInformation(String packageName) throws RemoteException { return null; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ICaLoaderRemote {
        /**
         * Codes are counted up from FIRST_CALL_TRANSACTION, so setOTGLoader is
         * FIRST_CALL_TRANSACTION + 1. Proxy and onTransact must agree on each number, and
         * renumbering breaks a client and service built apart.
         */
        static final int TRANSACTION_pmWakeLock = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setOTGLoader = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getApplicationInformation = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface in the same
            // process return it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICaLoaderRemote asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy that would fail on its
            // first call.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICaLoaderRemote))) {
                return ((ICaLoaderRemote) iin);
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
                // Answers the descriptor query without enforceInterface, since that query carries
                // no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_pmWakeLock: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: the Proxy writes 1 or 0, and any nonzero value
                    // reads back as true.
                    boolean _arg0 = (0!=data.readInt());
                    this.pmWakeLock(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOTGLoader: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0!=data.readInt());
                    this.setOTGLoader(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getApplicationInformation: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Bundle _result = this.getApplicationInformation(_arg0);
                    reply.writeNoException();
                    // A marker int precedes the result: 1 followed by the Bundle, or 0 for null.
                    // The Proxy reads the same marker back when it builds its result.
                    if ((_result) != null) { reply.writeInt(1); (_result).writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                default: {
                    // Codes this interface does not define go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ICaLoaderRemote {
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
            public void pmWakeLock(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((state)?(1):(0)));
                    // Flags 0 makes this a two-way call that waits for the service's reply before
                    // reading it.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_pmWakeLock, _data, _reply, 0);
                    // transact returns false when the code was not handled; only then, and only
                    // with a default implementation set, is the call redirected locally.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().pmWakeLock(state);
                        return;
                    }
                    // Rethrows on the client an exception the service reported; on success the
                    // service wrote writeNoException, and this read consumes that header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setOTGLoader(boolean caload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((caload)?(1):(0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setOTGLoader, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setOTGLoader(caload);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getApplicationInformation(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getApplicationInformation, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getApplicationInformation(packageName);
                    }
                    _reply.readException();
                    // Reads the marker written by onTransact, then builds the Bundle only when it
                    // is nonzero.
                    _result = ((0 != _reply.readInt()) ? Bundle.CREATOR.createFromParcel(_reply) : null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so a single default implementation serves every Proxy in the process.
             */
            public static ICaLoaderRemote sDefaultImpl;
        }

        public static boolean setDefaultImpl(ICaLoaderRemote impl) {
            // A second setDefaultImpl throws IllegalStateException; passing null returns false and
            // leaves the default unset.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICaLoaderRemote getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
