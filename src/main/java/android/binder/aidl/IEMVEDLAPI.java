/*
 * Defines a Binder IPC contract with one call that sends a byte buffer to a service and gets back
 * an int status, with the buffer treated as both input and output. The Proxy writes the buffer,
 * and the Stub reads it into a new array and lets the subclass process it. The Stub then writes
 * the status, followed by that possibly changed array, which the Proxy copies back into the
 * caller's own array. If the remote side does not handle the code, the call falls back to a
 * once-set default implementation; Default returns 0 and leaves the buffer alone.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEMVEDLAPI extends IInterface {
    public static String DESCRIPTOR = "android.binder.aidl.IEMVEDLAPI";

    int serviceDispatch(byte[] buffer) throws RemoteException;

    /** Default implementation for IEMVEDLAPI. */
    public static class Default implements IEMVEDLAPI {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int serviceDispatch(byte[] buffer) throws RemoteException { return 0; };
    }

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IEMVEDLAPI {

        static final int TRANSACTION_serviceDispatch =
                (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IEMVEDLAPI asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IEMVEDLAPI))) {
                return ((IEMVEDLAPI) iin);
            }
            return new Stub.Proxy(obj);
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
                case TRANSACTION_serviceDispatch:
                    {
                        data.enforceInterface(DESCRIPTOR);
                        byte[] _arg0;
                        // createByteArray allocates a service-side array of the length sent, and
                        // the implementation may modify it in place. An array's length is fixed,
                        // so the echoed copy keeps the caller's length.
                        _arg0 = data.createByteArray();
                        int _result = this.serviceDispatch(_arg0);
                        reply.writeNoException();
                        // The status goes before the buffer, and the Proxy reads them in the same
                        // order: readInt, then readByteArray.
                        reply.writeInt(_result);
                        // the buffer is in/out: send back its modified contents
                        reply.writeByteArray(_arg0);
                        return true;
                    }
                default:
                    {
                        return super.onTransact(code, data, reply, flags);
                    }
            }
        }

        private static class Proxy implements IEMVEDLAPI {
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
            public int serviceDispatch(byte[] buffer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(buffer);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_serviceDispatch, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The fallback receives the caller's own array, so any changes it makes
                        // are visible directly, with no copy back.
                        return getDefaultImpl().serviceDispatch(buffer);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // readByteArray copies into the existing array rather than allocating one.
                    // Parcel throws a RuntimeException if the incoming length differs from
                    // buffer.length; the Stub's echo of the array it received keeps the two equal.
                    _reply.readByteArray(buffer);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Shared by every proxy of this interface in the process; it is managed only by
             * Stub.setDefaultImpl and Stub.getDefaultImpl.
             */
            public static IEMVEDLAPI sDefaultImpl;
        }

        /**
         * A non-null argument is stored once and returns true. Null returns false without storing.
         * Any call after a successful one throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IEMVEDLAPI impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IEMVEDLAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
