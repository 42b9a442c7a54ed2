package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IApplySettingsInterface receives a callback which triggers after successful / failed application of settings.
 */
public interface IApplySettingsInterface extends IInterface {
    /**
     * Receiving side: unpacks each transaction in onTransact and dispatches it to the
     * implementation.
     */
    abstract class Stub extends Binder implements IApplySettingsInterface {
        /**
         * Sent as the interface token by every proxy call and checked by enforceInterface, so both
         * ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.IApplySettingsInterface";

        /**
         * Codes are part of the wire contract; caller and receiver must number each method alike,
         * so reordering breaks older peers.
         */
        static final int TRANSACTION_onSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_read = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IApplySettingsInterface interface,
         * generating a proxy if needed.
         */
        public static IApplySettingsInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the Stub itself is returned and calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IApplySettingsInterface))) {
                return ((IApplySettingsInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return (true);
                }
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSuccess();
                    // The status goes before any result so the proxy's readException finds it
                    // first.
                    reply.writeNoException();
                    return (true);
                }

                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readInt());
                    reply.writeNoException();
                    return (true);
                }

                case TRANSACTION_read: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null array travels as length -1 and comes back null from createByteArray.
                    byte[] data_to_send = this.read(data.readInt());
                    reply.writeNoException();
                    reply.writeByteArray(data_to_send);
                    return (true);
                }
            }
            // Unknown codes make Binder answer false, so the caller's transact returns false.
            return (super.onTransact(code, data, reply, flags));
        }

        private static class Proxy implements IApplySettingsInterface {
            /**
             * Process-wide fallback, used only when transact returns false.
             */
            public static IApplySettingsInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return (mRemote);
            }

            public String getInterfaceDescriptor() {
                return (DESCRIPTOR);
            }

            /**
             * Callback to be called on after successfully application of settings
             */
            public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // Pooled Parcels are recycled in finally even when transact or readException
                // throws.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_onSuccess, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        getDefaultImpl().onSuccess();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Callback to be called on after failing to apply settings
             *
             * @param errCode mentions problem identified while trying to apply settings
             */
            public void onError(int errCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errCode);
                    // Inverted from onSuccess but equivalent: the default is used only when
                    // transact returns false and one is set.
                    if (this.mRemote.transact(TRANSACTION_onError, data, reply, 0) ||
                            (getDefaultImpl() == null)) {
                        reply.readException();
                        return;
                    }
                    getDefaultImpl().onError(errCode);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] read(int timeOutInMilliSeconds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken (DESCRIPTOR);
                    data.writeInt (timeOutInMilliSeconds);

                    if (this.mRemote.transact(TRANSACTION_read, data, reply, 0) ||
                            (getDefaultImpl() == null)) {
                        reply.readException();
                    }
                    else {
                        byte[] result = getDefaultImpl ().read(timeOutInMilliSeconds);
                        return (result);
                    }
                    // Read after readException, matching writeNoException then writeByteArray on
                    // the receiving side.
                    byte[] result = reply.createByteArray();
                    return (result);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Once a default is set, every later call throws, even with null; null alone returns false
         * and sets nothing.
         */
        public static boolean setDefaultImpl(IApplySettingsInterface impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Stub.Proxy.sDefaultImpl = impl;
                return (true);
            }
            return (false);
        }

        public static IApplySettingsInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Callback to be called on after successfully application of settings
     */
    void onSuccess() throws RemoteException;

    /**
     * Callback to be called on after failing to apply settings
     *
     * @param errCode mentions problem identified while trying to apply settings
     */
    void onError(int errCode) throws RemoteException;

    /**
     * Reads a blob of data from the service.
     * @param timeOutMilliSeconds timeout in milliseconds
     * @return the received data
     */
    byte[] read (int timeOutMilliSeconds) throws RemoteException;

    class Default implements IApplySettingsInterface {
        /**
         * Callback to be called on after successfully application of settings
         */
        @Override
        public void onSuccess() throws RemoteException { }

        /**
         * Callback to be called on after failing to apply settings
         *
         * @param errCode mentions problem identified while trying to apply settings
         */
        @Override
        public void onError(int errCode) throws RemoteException { }

        /**
         * Reads a blob of data from the service.
         * @param timeOutMilliSeconds timeout in milliseconds
         * @return the received data
         */
        @Override
        public byte[] read (int timeOutMilliSeconds) throws RemoteException
        {
            return (null);
        }

        @Override
        public IBinder asBinder() {
            return (null);
        }
    }
}
