/*
 * Defines a binder contract with one call: it sends a command buffer to a service and gets back an
 * int result, a filled output buffer and a length. Stub.asInterface gives a same-process caller
 * the service object itself, and gives any other caller a Proxy that flattens the three arrays
 * into a Parcel. On the service side, onTransact rebuilds the arrays, calls dispatch, and writes
 * the result followed by all three arrays. The Proxy then copies those arrays back into the
 * caller's own. The Proxy uses the static default implementation only when the remote does not
 * handle the transaction code.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's TR-34 key loading service ("android.binder.tr34"): one command
 * dispatch that takes a framed command and fills the caller's output buffer. Returns 0 on success.
 */
public interface ITR34API extends IInterface {
    /**
     * The Proxy writes this as the interface token, and enforceInterface in onTransact checks it,
     * so both ends must carry the same string.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ITR34API";

    public int dispatch(byte[] inData, byte[] outData, int[] outLen) throws RemoteException;

    /** Default implementation for ITR34API. */
    public static class Default implements ITR34API {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int dispatch(byte[] inData, byte[] outData, int[] outLen) throws RemoteException { return 0; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ITR34API {
        /**
         * FIRST_CALL_TRANSACTION is 1, so dispatch travels as code 1. The Proxy and onTransact
         * must agree on this number.
         */
        static final int TRANSACTION_dispatch = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ITR34API asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ITR34API))) {
                return ((ITR34API) iin);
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
                case TRANSACTION_dispatch: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    byte[] _arg1 = data.createByteArray();
                    int[] _arg2 = data.createIntArray();
                    // All three arrays are fresh copies made from the parcel. Whatever dispatch
                    // writes into outData and outLen reaches the caller only through the writes
                    // below, in this order: result, inData, outData, outLen.
                    int _result = this.dispatch(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg0);
                    reply.writeByteArray(_arg1);
                    reply.writeIntArray(_arg2);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ITR34API {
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
            public int dispatch(byte[] inData, byte[] outData, int[] outLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(inData);
                    _data.writeByteArray(outData);
                    _data.writeIntArray(outLen);
                    // A false return means the remote did not handle this code. Only then is a
                    // registered default implementation called, and it receives the caller's own
                    // arrays.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_dispatch, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().dispatch(inData, outData, outLen);
                    }
                    // readException rethrows an exception the service recorded, and it must run
                    // before the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    // readByteArray copies into the caller's existing array and throws if the
                    // returned length differs. The service must therefore keep every array at the
                    // length it received.
                    _reply.readByteArray(inData);
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static ITR34API sDefaultImpl;
        }

        /**
         * Can succeed at most once per process. Any call after a successful one throws, while a
         * null argument returns false and leaves the slot empty, so a later call can still
         * succeed.
         */
        public static boolean setDefaultImpl(ITR34API impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ITR34API getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
