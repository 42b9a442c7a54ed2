/*
 * Defines a Binder IPC contract with three calls that take numeric or string arguments and return
 * either an int or a Bundle. Stub.asInterface returns the local object within the same process and
 * a Proxy otherwise. The Proxy marshals the arguments, and Stub.onTransact unmarshals them in the
 * same order and invokes the subclass. When the remote side reports that it did not handle a
 * transaction code, the Proxy falls back to a process-wide default implementation set once through
 * setDefaultImpl. Default gives fixed answers: 0 for ints and null for the Bundle and the binder.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICtDiagnosticAPI extends IInterface {
    /**
     * Interface fields are implicitly public static final, so this value cannot be reassigned even
     * though it is not declared final.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ICtDiagnosticAPI";

    int initLogcat(int type, int size) throws RemoteException;

    int getLogcat(String path, int type) throws RemoteException;

    Bundle getLaunchAppsInfo(long startTime, long endTime) throws RemoteException;

    /** Default implementation for ICtDiagnosticAPI. */
    public static class Default implements ICtDiagnosticAPI {
        /**
         * Default is not backed by any Binder, so it cannot be passed to another process.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int initLogcat(int type, int size) throws RemoteException { return 0; };

        @Override
        public int getLogcat(String path, int type) throws RemoteException { return 0; };

        @Override
        public Bundle getLaunchAppsInfo(long startTime, long endTime) throws RemoteException { return null; };
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements ICtDiagnosticAPI {

        /**
         * Proxy and Stub share these codes; each is an offset from FIRST_CALL_TRANSACTION in
         * declaration order.
         */
        static final int TRANSACTION_initLogcat =
                (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getLogcat =
                (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getLaunchAppsInfo =
                (IBinder.FIRST_CALL_TRANSACTION + 2);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object directly to callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds a
         * matching one, and a Proxy otherwise.
         */
        public static ICtDiagnosticAPI asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICtDiagnosticAPI))) {
                return ((ICtDiagnosticAPI) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(
                int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                case TRANSACTION_initLogcat:
                    {
                        // Rejects the request with SecurityException unless the Proxy's interface
                        // token matches, before any argument is read.
                        data.enforceInterface(DESCRIPTOR);
                        int _arg0;
                        _arg0 = data.readInt();
                        int _arg1;
                        _arg1 = data.readInt();
                        int _result = this.initLogcat(_arg0, _arg1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                case TRANSACTION_getLogcat:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        String _arg0;
                        _arg0 = data.readString();
                        int _arg1;
                        _arg1 = data.readInt();
                        int _result = this.getLogcat(_arg0, _arg1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                case TRANSACTION_getLaunchAppsInfo:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        long _arg0;
                        _arg0 = data.readLong();
                        long _arg1;
                        _arg1 = data.readLong();
                        // The implementation may return null; the marker written below lets the
                        // Proxy tell that apart from an empty Bundle.
                        Bundle _retdata = getLaunchAppsInfo(_arg0, _arg1);

                        reply.writeNoException();

                        // Presence marker: 1 followed by the Bundle contents, or 0 alone for null.
                        // The Proxy reads this int before deciding whether to unparcel anything.
                        if(_retdata != null)
                        {
                            reply.writeInt(1);
                            // Flag value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking
                            // the Bundle as a return value.
                            _retdata.writeToParcel(reply, 1);
                        }
                        else
                        {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                default:
                    {
                        // Unknown codes go to Binder.onTransact, which returns false for codes it
                        // does not recognize; the Proxy treats that false as a cue to use its
                        // default implementation.
                        return super.onTransact(code, data, reply, flags);
                    }
            }
        }

        private static class Proxy implements ICtDiagnosticAPI {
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
            public int initLogcat(int type, int size) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeInt(size);
                    // transact returns false when the remote onTransact did not handle the code.
                    // Only then, and only if a default implementation is set, is the call
                    // redirected locally.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_initLogcat, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // Returning from inside try still runs the finally block, so both Parcels
                        // are recycled on this path too.
                        return getDefaultImpl().initLogcat(type, size);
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
            public int getLogcat(String path, int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(type);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getLogcat, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getLogcat(path, type);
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
            public Bundle getLaunchAppsInfo(long startTime, long endTime) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(startTime);
                    _data.writeLong(endTime);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getLaunchAppsInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getLaunchAppsInfo(startTime, endTime);
                    }
                    _reply.readException();
                    // Reads the presence marker written by the Stub: nonzero means a Bundle
                    // follows, and zero gives null without reading further.
                    if(_reply.readInt()!=0)
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    else
                        _result = null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so one fallback is shared by every proxy of this interface in the process.
             * It lives on Proxy but is set and read only through Stub's static accessors.
             */
            public static ICtDiagnosticAPI sDefaultImpl;
        }

        /**
         * Can be set only once. If a fallback is already present, any further call throws, even
         * one passing null. Passing null while none is set returns false and leaves it unset, so a
         * later non-null call can still succeed.
         */
        public static boolean setDefaultImpl(ICtDiagnosticAPI impl) {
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
         * Returns null until setDefaultImpl has succeeded; the Proxy methods check for that before
         * redirecting.
         */
        public static ICtDiagnosticAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
