/*
 * Carries six calls across processes over Android Binder: three without arguments, one with a
 * float, one with an int, and write, which sends a byte array and gets a boolean back.
 * Stub.asInterface returns the local object or a Proxy. Every Proxy call sends the interface token
 * plus its argument, blocks for the reply and rethrows a remote exception. Stub.onTransact checks
 * the token, reads the argument in the same order and calls the matching method. The code imposes
 * no order between the calls. A fallback set once through setDefaultImpl answers codes the remote
 * side does not handle.
 */
package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISettingsListener extends IInterface {
    public abstract class Stub extends Binder implements ISettingsListener {
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.ISettingsListener";

        /**
         * Codes follow this numbering, not the declaration order below; for example, end is 4 and
         * initializing is 1. The Proxy sends them as literals 1 to 6, so the two must change
         * together.
         */
        static final int TRANSACTION_end = 4;

        static final int TRANSACTION_initializing = 1;

        static final int TRANSACTION_onError = 6;

        static final int TRANSACTION_onSuccess = 5;

        static final int TRANSACTION_start = 2;

        static final int TRANSACTION_write = 3;

        /**
         * Attaching itself under the descriptor lets asInterface in the same process skip the
         * Proxy.
         */
        public Stub() {
            attachInterface(this, "com.lanlavia.jawskiosk.ISettingsListener");
        }

        /**
         * A null binder gives null, a same-process binder gives the object itself, and any other
         * binder gets a Proxy.
         */
        public static ISettingsListener asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface("com.lanlavia.jawskiosk.ISettingsListener");
            if (iin != null && iin instanceof ISettingsListener)
                return (ISettingsListener)iin;
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Holds write's answer. It is declared outside the switch because only that case
            // produces a result.
            boolean _result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.lanlavia.jawskiosk.ISettingsListener");
                    return true;
                case TRANSACTION_initializing:
                    data.enforceInterface("com.lanlavia.jawskiosk.ISettingsListener");
                    initializing();
                    reply.writeNoException();
                    return true;
                // The braces give each case its own scope, so start, write and onError can each
                // declare _arg0 with a different type.
                case TRANSACTION_start: {
                    data.enforceInterface("com.lanlavia.jawskiosk.ISettingsListener");
                    float _arg0 = data.readFloat();
                    start(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface("com.lanlavia.jawskiosk.ISettingsListener");
                    // createByteArray reads the length-prefixed array that writeByteArray
                    // produced. A null array sent by the caller arrives as null, so write can
                    // receive null.
                    byte[] _arg0 = data.createByteArray();
                    _result = write(_arg0);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false. The Proxy turns
                    // any non-zero value back into true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_end:
                    data.enforceInterface("com.lanlavia.jawskiosk.ISettingsListener");
                    end();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSuccess:
                    data.enforceInterface("com.lanlavia.jawskiosk.ISettingsListener");
                    onSuccess();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError: {
                    data.enforceInterface("com.lanlavia.jawskiosk.ISettingsListener");
                    // Passed to onError unchanged; this code gives the value no meaning.
                    int _arg0 = data.readInt();
                    onError(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * One fallback per process: any call after it is set throws, and a null argument before
         * that changes nothing and returns false.
         */
        public static boolean setDefaultImpl(ISettingsListener impl) {
            if (Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISettingsListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISettingsListener {
            /**
             * Shared by every Proxy of this listener and consulted only when transact returns
             * false.
             */
            public static ISettingsListener sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.lanlavia.jawskiosk.ISettingsListener";
            }

            /**
             * The calls below share one pattern: write the token, transact with flags 0 and block,
             * fall back to the default if the remote returned false, then readException. The
             * finally block recycles both parcels on every path. This call sends only the token
             * under code 1.
             */
            @Override
            public void initializing() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISettingsListener");
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    if (!_status && ISettingsListener.Stub.getDefaultImpl() != null) {
                        ISettingsListener.Stub.getDefaultImpl().initializing();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start(float max) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISettingsListener");
                    // The float follows the token, the order in which onTransact reads it back
                    // with readFloat.
                    _data.writeFloat(max);
                    boolean _status = this.mRemote.transact(2, _data, _reply, 0);
                    if (!_status && ISettingsListener.Stub.getDefaultImpl() != null) {
                        ISettingsListener.Stub.getDefaultImpl().start(max);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean write(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISettingsListener");
                    _data.writeByteArray(data);
                    boolean _status = this.mRemote.transact(3, _data, _reply, 0);
                    if (!_status && ISettingsListener.Stub.getDefaultImpl() != null)
                        return ISettingsListener.Stub.getDefaultImpl().write(data);
                    _reply.readException();
                    // For example, a reply int of 1 gives true and 0 gives false.
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void end() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISettingsListener");
                    // Code 4 reaches end in onTransact. Only the success marker is read back.
                    boolean _status = this.mRemote.transact(4, _data, _reply, 0);
                    if (!_status && ISettingsListener.Stub.getDefaultImpl() != null) {
                        ISettingsListener.Stub.getDefaultImpl().end();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSuccess() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISettingsListener");
                    // Code 5 reaches onSuccess. The call carries no argument, like end and
                    // initializing.
                    boolean _status = this.mRemote.transact(5, _data, _reply, 0);
                    if (!_status && ISettingsListener.Stub.getDefaultImpl() != null) {
                        ISettingsListener.Stub.getDefaultImpl().onSuccess();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.ISettingsListener");
                    // The int follows the token and is read by onTransact with readInt. The
                    // fallback receives the same value.
                    _data.writeInt(errorCode);
                    boolean _status = this.mRemote.transact(6, _data, _reply, 0);
                    if (!_status && ISettingsListener.Stub.getDefaultImpl() != null) {
                        ISettingsListener.Stub.getDefaultImpl().onError(errorCode);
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

    /**
     * Declared in a different order from the transaction codes. Only the constants and literals
     * decide which method a code reaches.
     */
    void end() throws RemoteException;

    void initializing() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onSuccess() throws RemoteException;

    void start(float max) throws RemoteException;

    boolean write(byte[] data) throws RemoteException;

    /**
     * No-op listener. write returns false, so a Proxy falling back to it reports false for every
     * write.
     */
    class Default implements ISettingsListener {
        @Override
        public void initializing() throws RemoteException {

        }

        @Override
        public void start(float max) throws RemoteException {

        }

        @Override
        public boolean write(byte[] data) throws RemoteException {
            return false;
        }

        @Override
        public void end() throws RemoteException {

        }

        @Override
        public void onSuccess() throws RemoteException {

        }

        @Override
        public void onError(int errorCode) throws RemoteException {

        }

        /**
         * No binder backs this object, so it returns null and cannot itself be sent to another
         * process.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
