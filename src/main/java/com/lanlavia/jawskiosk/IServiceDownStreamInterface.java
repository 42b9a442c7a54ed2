/*
 * Carries eight notifications, none with arguments or results, across processes over Android
 * Binder. A caller turns an IBinder into this interface with Stub.asInterface, which returns
 * either the object in the same process or a Proxy. Each Proxy method writes the interface token
 * into a Parcel, sends it under a fixed transaction code, waits for the reply and rethrows any
 * exception the far side reported. On the receiving side Stub.onTransact checks the token, maps
 * the code back to the same abstract method and writes a success marker. Proxy and Stub must agree
 * on every code, and a process-wide fallback set once through setDefaultImpl answers codes the
 * remote side does not handle.
 */
package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceDownStreamInterface extends IInterface {
    public abstract class Stub extends Binder implements IServiceDownStreamInterface {
        /**
         * Token naming this interface. Every Proxy call writes this same string and onTransact
         * checks it, so changing it on only one side makes enforceInterface reject every
         * transaction.
         */
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.IServiceDownStreamInterface";

        /**
         * The codes do not follow declaration order. The Proxy methods send them as literals 1 to
         * 8, so renumbering a constant without changing its matching literal routes calls to the
         * wrong method.
         */
        static final int TRANSACTION_onJAWSKioskSessionPause = 7;

        static final int TRANSACTION_onJAWSKioskSessionResume = 8;

        static final int TRANSACTION_onJAWSServiceCreated = 1;

        static final int TRANSACTION_onJAWSServiceDestroy = 2;

        static final int TRANSACTION_onJAWSServiceFirstInteractionOfSession = 5;

        static final int TRANSACTION_onJAWSServiceResumed = 3;

        static final int TRANSACTION_onJAWSServiceSessionReady = 6;

        static final int TRANSACTION_onJAWSServiceSuspended = 4;

        /**
         * Registering this object as its own local interface lets asInterface in the same process
         * return it directly instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, "com.lanlavia.jawskiosk.IServiceDownStreamInterface");
        }

        /**
         * A null binder gives null. If the binder belongs to this process and was attached under
         * this descriptor, the object itself comes back and calls are plain method calls.
         * Otherwise a Proxy wraps the binder, so each call becomes a blocking transaction.
         */
        public static IServiceDownStreamInterface asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
            if (iin != null && iin instanceof IServiceDownStreamInterface)
                return (IServiceDownStreamInterface)iin;
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Only names the interface in the reply, so this case checks no token and calls no
                // method.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    return true;
                case TRANSACTION_onJAWSServiceCreated:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSServiceCreated();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSServiceDestroy:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSServiceDestroy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSServiceResumed:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSServiceResumed();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSServiceSuspended:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSServiceSuspended();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSServiceFirstInteractionOfSession:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSServiceFirstInteractionOfSession();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSServiceSessionReady:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSServiceSessionReady();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSKioskSessionPause:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSKioskSessionPause();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onJAWSKioskSessionResume:
                    data.enforceInterface("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    onJAWSKioskSessionResume();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * One fallback serves all proxies of this interface in the process. Any call made after it
         * is set throws, even a call with null. Before that, null leaves it unset and returns
         * false. For example, setDefaultImpl(new Default()) returns true, and any later call
         * throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IServiceDownStreamInterface impl) {
            if (Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IServiceDownStreamInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IServiceDownStreamInterface {
            /**
             * Shared by every Proxy of this interface. It is read only when transact returns false
             * and is written only through Stub.setDefaultImpl.
             */
            public static IServiceDownStreamInterface sDefaultImpl;

            /**
             * Binder that receives all transactions. asBinder returns it, so callers get the real
             * binder rather than this wrapper.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.lanlavia.jawskiosk.IServiceDownStreamInterface";
            }

            @Override
            public void onJAWSServiceCreated() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Literal 1 must equal the matching TRANSACTION_ constant on the receiving
                    // Stub.
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    // transact returns false when the remote side does not handle the code. If no
                    // default is set, the method still goes on to readException as if the call had
                    // been handled.
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSServiceCreated();
                        return;
                    }
                    // After the Stub's writeNoException this reads the success marker and returns
                    // normally. If the remote side wrote an exception instead, it is rethrown
                    // here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSServiceDestroy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 2 pairs with the destroy constant; the flow is otherwise identical to
                    // the created call above.
                    boolean _status = this.mRemote.transact(2, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSServiceDestroy();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSServiceResumed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 3 goes to the resumed handler in onTransact.
                    boolean _status = this.mRemote.transact(3, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSServiceResumed();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSServiceSuspended() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 4 goes to the suspended handler.
                    boolean _status = this.mRemote.transact(4, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSServiceSuspended();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSServiceFirstInteractionOfSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 5 goes to the first-interaction handler.
                    boolean _status = this.mRemote.transact(5, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSServiceFirstInteractionOfSession();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSServiceSessionReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 6 goes to the session-ready handler.
                    boolean _status = this.mRemote.transact(6, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSServiceSessionReady();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSKioskSessionPause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 7 pairs with the session-pause constant. The pause and resume calls use
                    // the same blocking round trip and fallback as the other callbacks.
                    boolean _status = this.mRemote.transact(7, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSKioskSessionPause();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onJAWSKioskSessionResume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.lanlavia.jawskiosk.IServiceDownStreamInterface");
                    // Code 8, the highest in use. A new callback would need both a new constant
                    // and a matching literal here.
                    boolean _status = this.mRemote.transact(8, _data, _reply, 0);
                    if (!_status && IServiceDownStreamInterface.Stub.getDefaultImpl() != null) {
                        IServiceDownStreamInterface.Stub.getDefaultImpl().onJAWSKioskSessionResume();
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
     * With no arguments and no result, each reply carries only the success-or-exception marker.
     */
    void onJAWSServiceCreated() throws RemoteException;

    void onJAWSServiceDestroy() throws RemoteException;

    void onJAWSServiceResumed() throws RemoteException;

    void onJAWSServiceSuspended() throws RemoteException;

    void onJAWSServiceFirstInteractionOfSession() throws RemoteException;

    void onJAWSServiceSessionReady() throws RemoteException;

    void onJAWSKioskSessionPause() throws RemoteException;

    void onJAWSKioskSessionResume() throws RemoteException;

    /**
     * No-op implementation of every callback. It can be registered as the fallback through
     * Stub.setDefaultImpl, or subclassed to override only some callbacks.
     */
    class Default implements IServiceDownStreamInterface {
        @Override
        public void onJAWSServiceCreated() throws RemoteException {

        }

        @Override
        public void onJAWSServiceDestroy() throws RemoteException {

        }

        @Override
        public void onJAWSServiceResumed() throws RemoteException {

        }

        @Override
        public void onJAWSServiceSuspended() throws RemoteException {

        }

        @Override
        public void onJAWSServiceFirstInteractionOfSession() throws RemoteException {

        }

        @Override
        public void onJAWSServiceSessionReady() throws RemoteException {

        }


        @Override
        public void onJAWSKioskSessionPause() throws RemoteException {

        }

        @Override
        public void onJAWSKioskSessionResume() throws RemoteException {

        }

        /**
         * Returns null because no binder backs this object, so it cannot itself be sent to another
         * process.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
