/*
 * Carries an unregister notice and an inactivity timeout query across a Binder connection, where
 * the timeout call returns a boolean answer to the caller. asInterface gives the local object in
 * the same process and otherwise a Proxy; each Proxy method writes the interface token and a
 * transaction code, and Stub.onTransact on the other side checks the token, runs the method and
 * writes the reply. When the remote side leaves a code unhandled, Proxy falls back to a
 * process-wide default set once through setDefaultImpl.
 */
package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * IJAWSUserInactivityListener defines callback that will fire after JAWS detects user inactivity on kiosk.
 */
public interface IJAWSUserInactivityListener extends IInterface {
    abstract class Stub extends Binder implements IJAWSUserInactivityListener {
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.IJAWSUserInactivityListener";

        /**
         * Proxy and onTransact must use the same offsets from FIRST_CALL_TRANSACTION, or a call
         * reaches the wrong method.
         */
        static final int TRANSACTION_onUnRegister = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onTimeOut = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IJAWSUserInactivityListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // The literal must match DESCRIPTOR, or a local object is never found and even
            // same-process calls go through Proxy.
            IInterface iin = obj.queryLocalInterface("com.lanlavia.jawskiosk.IJAWSUserInactivityListener");
            if (((iin != null) && (iin instanceof IJAWSUserInactivityListener))) {
                return ((IJAWSUserInactivityListener) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Unhandled codes fall through to Binder.onTransact, so the caller's transact returns
         * false and Proxy tries the default implementation.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUnRegister: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUnRegister();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onTimeOut: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean is written after writeNoException because Proxy reads the
                    // exception header first and only then the value.
                    boolean _result = this.onTimeOut();
                    reply.writeNoException();
                    // Parcel carries the boolean as an int: true is sent as 1 and false as 0.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            return (super.onTransact(code, data, reply, flags));
        }

        private static class Proxy implements IJAWSUserInactivityListener {
            /**
             * Shared by all Proxy instances of this interface in the process.
             */
            public static IJAWSUserInactivityListener sDefaultImpl;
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
             * Will be called to un register the listener
             */
            public void onUnRegister() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must come first because onTransact calls enforceInterface before
                    // reading anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_onUnRegister, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        getDefaultImpl().onUnRegister();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Will be called to inform the addon about the user inactivity for
             * the configured amount of time
             */
            public boolean onTimeOut() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_onTimeOut, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        // The default's answer is returned straight away and the reply parcel is
                        // never read.
                        return getDefaultImpl().onTimeOut();
                    }
                    reply.readException();
                    // Any nonzero int reads as true, so a reply of 1 gives true and 0 gives false.
                    _result = ((0 != reply.readInt()));
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws,
                    // before the result is returned.
                    reply.recycle();
                    data.recycle();
                }
                return (_result);
            }
        }

        public static boolean setDefaultImpl(IJAWSUserInactivityListener impl) {
            // A second call throws whatever its argument; a null impl returns false and leaves the
            // fallback unset.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return (true);
            }
            return (false);
        }

        public static IJAWSUserInactivityListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Will be called to un register the listener
     */
    void onUnRegister() throws RemoteException;

    /**
     * Will be called to inform the addon about the user inactivity for
     * the configured amount of time
     */
    boolean onTimeOut() throws RemoteException;

    class Default implements IJAWSUserInactivityListener {
        /**
         * Will be called to un register the listener
         */
        @Override
        public void onUnRegister() throws RemoteException {
        }

        /**
         * Will be called to inform the addon about the user inactivity for
         * the configured amount of time
         */
        @Override
        public boolean onTimeOut() throws RemoteException {
            // Answers false to every timeout, which is also what a caller gets when this object is
            // the fallback.
            return (false);
        }

        @Override
        public IBinder asBinder() {
            // A null binder means this object cannot itself be sent across processes.
            return (null);
        }
    }
}
