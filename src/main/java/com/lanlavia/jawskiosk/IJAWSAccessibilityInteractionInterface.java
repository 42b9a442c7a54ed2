package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IJAWSAccessibilityInteractionInterface extends IInterface {
    /**
     * Receiving side for interaction events; the addon implements both methods on a subclass.
     */
    abstract class Stub extends Binder implements IJAWSAccessibilityInteractionInterface {
        /**
         * Must match the token the proxy writes; asInterface repeats the same string as a literal,
         * so both must change together.
         */
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.IJAWSAccessibilityInteractionInterface";

        /**
         * Codes shared with the peer; changing a number breaks callers built against the old one.
         */
        static final int TRANSACTION_onUserInteracted = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUnSubscribe = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IJAWSAccessibilityInteractionInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local Stub when caller and implementation share a process, avoiding
            // parceling.
            IInterface iin = obj.queryLocalInterface("com.lanlavia.jawskiosk.IJAWSAccessibilityInteractionInterface");
            if (((iin != null) && (iin instanceof IJAWSAccessibilityInteractionInterface))) {
                return ((IJAWSAccessibilityInteractionInterface) iin);
            }
            return new Proxy(obj);
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUserInteracted: {
                    data.enforceInterface(DESCRIPTOR);
                    // The addon id may be null; writeString and readString carry null through
                    // unchanged.
                    this.onUserInteracted(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onUnSubscribe: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUnSubscribe();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unrecognized codes make transact return false on the caller side, which triggers the
            // default fallback.
            return (super.onTransact(code, data, reply, flags));
        }

        private static class Proxy implements IJAWSAccessibilityInteractionInterface {
            /**
             * Used only when the remote transact returns false; set once through setDefaultImpl.
             */
            public static IJAWSAccessibilityInteractionInterface sDefaultImpl;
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
             * Will be called to inform the addon about addon id of the addon that
             * has been interacted by the system or the user
             */
            public void onUserInteracted(String interactedAddonId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // Parcels are returned to the pool in finally on every path, including exceptions.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(interactedAddonId);
                    if (!this.mRemote.transact(TRANSACTION_onUserInteracted, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        getDefaultImpl().onUserInteracted(interactedAddonId);
                        return;
                    }
                    // Surfaces here any exception raised by the remote implementation.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Called when this kiosk addon has been unsubscribed
             * from receiving events, further interactions will be ignored from kiosk
             */
            public void onUnSubscribe() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_onUnSubscribe, data, reply, 0) &&
                            (getDefaultImpl() != null)) {
                        getDefaultImpl().onUnSubscribe();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Throws on a second call once a default exists; null returns false and leaves it unset.
         */
        public static boolean setDefaultImpl(IJAWSAccessibilityInteractionInterface impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return (true);
            }
            return (false);
        }

        public static IJAWSAccessibilityInteractionInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Will be called to inform the addon about addon id of the addon that
     * has been interacted by the system or the user
     */
    void onUserInteracted(String interactedAddonId) throws RemoteException;

    /**
     * Called when this kiosk addon has been unsubscribed
     * from receiving events, further interactions will be ignored from kiosk
     */
    void onUnSubscribe() throws RemoteException;

    class Default implements IJAWSAccessibilityInteractionInterface {
        /**
         * Will be called to inform the addon about addon id of the addon that
         * has been interacted by the system or the user
         */
        @Override
        public void onUserInteracted(String interactedAddonId) throws RemoteException {
        }

        /**
         * Called when this kiosk addon has been unsubscribed
         * from receiving events, further interactions will be ignored from kiosk
         */
        @Override
        public void onUnSubscribe() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return (null);
        }
    }
}
