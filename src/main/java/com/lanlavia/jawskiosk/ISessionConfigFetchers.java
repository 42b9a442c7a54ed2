/*
 * Carries two string-based calls across processes over Android Binder: one sends a string and gets
 * a string back, the other sends a string and returns nothing. Stub.asInterface gives the local
 * object or a Proxy. The Proxy writes the interface token and the argument, transacts and blocks,
 * then reads an exception marker and, for getSessionLanguage, the result string. Stub.onTransact
 * reads and writes the same fields in the same order. A fallback set once per process through
 * setDefaultImpl answers codes the remote side does not handle.
 */
package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISessionConfigFetchers extends IInterface {
    abstract class Stub extends Binder implements ISessionConfigFetchers {
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.ISessionConfigFetchers";

        /**
         * The Proxy sends 1 and 2 as literals, so these constants and those literals must change
         * together.
         */
        static final int TRANSACTION_getSessionLanguage = 1;

        static final int TRANSACTION_onProviderRemoved = 2;

        public Stub() {
            attachInterface(this, "com.lanlavia.jawskiosk.ISessionConfigFetchers");
        }

        /**
         * A null binder gives null. A same-process binder gives the object itself; any other
         * binder is wrapped in a Proxy.
         */
        public static ISessionConfigFetchers asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface("com.lanlavia.jawskiosk.ISessionConfigFetchers");
            if (iin != null && iin instanceof ISessionConfigFetchers)
                return (ISessionConfigFetchers)iin;
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.lanlavia.jawskiosk.ISessionConfigFetchers");
                    return true;
                case TRANSACTION_getSessionLanguage:
                    data.enforceInterface("com.lanlavia.jawskiosk.ISessionConfigFetchers");
                    // May be null when the caller passed null, and getSessionLanguage receives it
                    // as is.
                    String _arg0 = data.readString();
                    String _result = getSessionLanguage(_arg0);
                    reply.writeNoException();
                    // The result comes after the success marker, matching the Proxy's
                    // readException followed by readString. A null result reaches the caller as
                    // null.
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_onProviderRemoved:
                    data.enforceInterface("com.lanlavia.jawskiosk.ISessionConfigFetchers");
                    // Named _arg1 because switch cases without braces share one scope, so a second
                    // _arg0 would not compile.
                    String _arg1 = data.readString();
                    onProviderRemoved(_arg1);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Can be set only once per process: any later call throws, and null before that is ignored
         * and returns false.
         */
        public static boolean setDefaultImpl(ISessionConfigFetchers impl) {
            if (Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISessionConfigFetchers getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISessionConfigFetchers {
            public static ISessionConfigFetchers sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.lanlavia.jawskiosk.ISessionConfigFetchers";
            }

            @Override
            public String getSessionLanguage(String currentPackage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISessionConfigFetchers");
                    _data.writeString(currentPackage);
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    // The fallback return still runs the finally block, so both parcels are
                    // recycled.
                    if (!_status && ISessionConfigFetchers.Stub.getDefaultImpl() != null)
                        return ISessionConfigFetchers.Stub.getDefaultImpl().getSessionLanguage(currentPackage);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onProviderRemoved(String providerPackage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISessionConfigFetchers");
                    _data.writeString(providerPackage);
                    boolean _status = this.mRemote.transact(2, _data, _reply, 0);
                    if (!_status && ISessionConfigFetchers.Stub.getDefaultImpl() != null) {
                        ISessionConfigFetchers.Stub.getDefaultImpl().onProviderRemoved(providerPackage);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    String getSessionLanguage(String currentPackage) throws RemoteException;

    void onProviderRemoved(String providerPackage) throws RemoteException;

    /**
     * Fallback that does nothing. Its getSessionLanguage returns null, the same value a remote
     * null result produces, so callers see null in both cases.
     */
    class Default implements ISessionConfigFetchers {
        @Override
        public String getSessionLanguage(String currentPackage) throws RemoteException {
            return null;
        }

        @Override
        public void onProviderRemoved(String fixedProviderPackage) throws RemoteException {

        }

        /**
         * No binder backs this object, so it returns null.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
