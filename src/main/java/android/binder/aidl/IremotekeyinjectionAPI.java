/*
 * Defines a binder contract with one call: it sends a command buffer with an explicit input length
 * and receives an int result, an output buffer and an output length. Stub.asInterface returns the
 * service object itself for same-process callers and a Proxy otherwise. The Proxy writes the
 * token, inData, inLen, outData and outLen. onTransact reads them in that order, calls
 * rkiad_command_dispatch, and returns the result followed by inData, outData and outLen, which the
 * Proxy copies back into the caller's arrays. inLen travels by value and is not sent back.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's remote key injection service ("android.binder.remotekeyinjection"):
 * one command dispatch over framed buffers; the status of a command is in its output frame.
 */
public interface IremotekeyinjectionAPI extends IInterface {
    public static String DESCRIPTOR = "android.binder.aidl.IremotekeyinjectionAPI";

    public int rkiad_command_dispatch(byte[] inData, int inLen, byte[] outData, int[] outLen) throws RemoteException;

    /** Default implementation for IremotekeyinjectionAPI. */
    public static class Default implements IremotekeyinjectionAPI {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int rkiad_command_dispatch(byte[] inData, int inLen, byte[] outData, int[] outLen) throws RemoteException { return 0; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements IremotekeyinjectionAPI {
        /**
         * Code 1 (FIRST_CALL_TRANSACTION plus 0), shared by the Proxy and onTransact.
         */
        static final int TRANSACTION_rkiad_command_dispatch = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * For a same-process service, the caller's arrays reach rkiad_command_dispatch by
         * reference, with no copying. Through the Proxy they are copied in both directions.
         */
        public static IremotekeyinjectionAPI asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IremotekeyinjectionAPI))) {
                return ((IremotekeyinjectionAPI) iin);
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
                case TRANSACTION_rkiad_command_dispatch: {
                    data.enforceInterface(DESCRIPTOR);
                    // _arg0 and _arg2 are new arrays with the lengths the caller sent. The service
                    // must fill _arg2 in place, because only these objects are written back.
                    byte[] _arg0 = data.createByteArray();
                    // inLen is read between the two arrays because the Proxy wrote it there. It is
                    // not compared with the length of _arg0 here.
                    int _arg1 = data.readInt();
                    byte[] _arg2 = data.createByteArray();
                    int[] _arg3 = data.createIntArray();
                    int _result = this.rkiad_command_dispatch(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    // The reply order (result, inData, outData, outLen) must match the Proxy's
                    // reads exactly. inLen is left out because it is an input only.
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg0);
                    reply.writeByteArray(_arg2);
                    reply.writeIntArray(_arg3);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IremotekeyinjectionAPI {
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
            public int rkiad_command_dispatch(byte[] inData, int inLen, byte[] outData, int[] outLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(inData);
                    _data.writeInt(inLen);
                    _data.writeByteArray(outData);
                    _data.writeIntArray(outLen);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_rkiad_command_dispatch, _data, _reply, 0);
                    // Only a transaction the remote does not handle reaches the default
                    // implementation, which then works on the caller's own arrays directly.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().rkiad_command_dispatch(inData, inLen, outData, outLen);
                    }
                    // Rethrows an exception the service reported, before any result or array is
                    // read.
                    _reply.readException();
                    _result = _reply.readInt();
                    // Each read copies into the caller's array and throws if the returned length
                    // differs. For example, a 256-byte outData must come back as exactly 256
                    // bytes.
                    _reply.readByteArray(inData);
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static and shared by every Proxy of this interface in the process.
             */
            public static IremotekeyinjectionAPI sDefaultImpl;
        }

        /**
         * Accepts one non-null implementation per process. Any call after a successful one throws
         * IllegalStateException, and a null argument returns false without setting anything.
         */
        public static boolean setDefaultImpl(IremotekeyinjectionAPI impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IremotekeyinjectionAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
