/*
 * Carries two argument-free headphone notifications across a Binder connection. asInterface
 * returns the local object when the binder lives in this process and otherwise wraps it in Proxy,
 * whose methods write the interface token and send a fixed transaction code that Stub.onTransact
 * checks and dispatches on the receiving side. A process-wide fallback, set once through
 * setDefaultImpl, is used by Proxy when the remote side leaves a code unhandled.
 */
package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IJAWSPauseListener extends IInterface {
    abstract class Stub extends Binder implements IJAWSPauseListener {
        /**
         * Every Proxy call writes this as its interface token and onTransact checks it with
         * enforceInterface, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.IJAWSPauseListener";

        /**
         * Proxy and onTransact must agree on these offsets from FIRST_CALL_TRANSACTION;
         * renumbering one side alone routes calls to the wrong method.
         */
        static final int TRANSACTION_onHeadphonesConnected = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onHeadphonesDisconnected = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it in the same process and no Proxy is built.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IJAWSPauseListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.lanlavia.jawskiosk.IJAWSPauseListener");
            if (((iin != null) && (iin instanceof IJAWSPauseListener))) {
                return ((IJAWSPauseListener) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Unknown codes go to Binder.onTransact, which makes the caller's transact return false
         * and so triggers Proxy's fallback.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onHeadphonesConnected: {
                    // Throws if the caller's token differs from DESCRIPTOR, so a parcel meant for
                    // another interface never reaches the handler.
                    data.enforceInterface(DESCRIPTOR);
                    this.onHeadphonesConnected();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onHeadphonesDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onHeadphonesDisconnected();
                    reply.writeNoException();
                    return true;
                }
            }
            return (super.onTransact(code, data, reply, flags));
        }

        private static class Proxy implements IJAWSPauseListener {
            /**
             * Static, so one fallback is shared by every Proxy of this interface in the process.
             */
            public static IJAWSPauseListener sDefaultImpl;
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
             * Called when headphones are connected.
             */
            public void onHeadphonesConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The fallback runs only when transact reports the code unhandled and a
                    // default is set; otherwise readException rethrows any error the remote side
                    // sent back.
                    if (!this.mRemote.transact(TRANSACTION_onHeadphonesConnected, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        getDefaultImpl().onHeadphonesConnected();
                        return;
                    }
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Called when headphones are disconnected.
             */
            public void onHeadphonesDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_onHeadphonesDisconnected, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        getDefaultImpl().onHeadphonesDisconnected();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IJAWSPauseListener impl) {
            // A second call throws even with a null argument; a null impl returns false and leaves
            // the fallback unset, so a later call can still set it.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return (true);
            }
            return (false);
        }

        public static IJAWSPauseListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Called when headphones are connected.
     */
    void onHeadphonesConnected() throws RemoteException;

    /**
     * Called when headphones are disconnected.
     */
    void onHeadphonesDisconnected() throws RemoteException;

    class Default implements IJAWSPauseListener {
        /**
         * Called when headphones are connected.
         */
        @Override
        public void onHeadphonesConnected() throws RemoteException {
        }

        /**
         * Called when headphones are disconnected.
         */
        @Override
        public void onHeadphonesDisconnected() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return (null);
        }
    }
}
