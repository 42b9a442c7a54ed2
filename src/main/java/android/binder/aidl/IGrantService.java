/*
 * Carries requests to grant or revoke a package's runtime permission for a user across a Binder
 * connection. A caller passes the service's binder to Stub.asInterface and gets either the local
 * object or a Proxy. The Proxy writes the interface token, package name, permission name and user
 * id into a Parcel and sends them under a transaction code. On the service side a Stub subclass
 * receives them in onTransact, reads the same fields in the same order and calls its own grant or
 * revoke method. A process-wide fallback set with setDefaultImpl takes calls that the remote side
 * does not handle.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's permission service ("android.binder.GrantService"), which
 * grants and revokes runtime permissions of an installed package for a user.
 */
public interface IGrantService extends IInterface {
    /**
     * Interface fields are implicitly final, so this token is constant. The Proxy writes it first
     * and onTransact checks it, so both sides must carry the same string or the call fails with a
     * SecurityException.
     */
    public static String DESCRIPTOR = "android.binder.aidl.IGrantService";

    public void grantRuntimePermission(String packageName, String permissionName, int userId) throws RemoteException;

    public void revokeRuntimePermission(String packageName, String permissionName, int userId) throws RemoteException;

    /** Default implementation for IGrantService. */
    public static class Default implements IGrantService {
        /**
         * Returns null, so a Default has no binder to hand to another process; its grant and
         * revoke methods below do nothing and raise no error.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void grantRuntimePermission(String packageName, String permissionName, int userId) throws RemoteException { }

        @Override
        public void revokeRuntimePermission(String packageName, String permissionName, int userId) throws RemoteException { }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements IGrantService {
        /**
         * Each code is FIRST_CALL_TRANSACTION (1) plus the method's index, giving 1 for grant and
         * 2 for revoke. Renumbering or reordering them breaks calls to a peer that still uses the
         * old numbers.
         */
        static final int TRANSACTION_grantRuntimePermission = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_revokeRuntimePermission = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it, and callers in the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that lives in this process and implements
         * IGrantService is returned as is. Any other binder is wrapped in a new Proxy, and a fresh
         * Proxy is made on each call.
         */
        public static IGrantService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IGrantService))) {
                return ((IGrantService) iin);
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
                // Answers the platform's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_grantRuntimePermission: {
                    // Throws SecurityException unless the caller's token is DESCRIPTOR. The reads
                    // below must follow the Proxy's write order: package, permission, then user
                    // id.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.grantRuntimePermission(_arg0, _arg1, _arg2);
                    // Marks success so that the Proxy's readException returns normally; an
                    // exception thrown by the call above skips this line.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_revokeRuntimePermission: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.revokeRuntimePermission(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed above go to Binder.onTransact. It handles the platform's
                    // own codes and returns false for the rest, and the Proxy sees that false as
                    // _status.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side forwarder. mRemote is the binder every call is sent to, and asBinder returns
         * it so the proxy can be passed on.
         */
        private static class Proxy implements IGrantService {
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
            public void grantRuntimePermission(String packageName, String permissionName, int userId) throws RemoteException {
                // Both parcels come from the platform's pool. They are recycled in the finally
                // block whether the call returns, falls back or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(permissionName);
                    _data.writeInt(userId);
                    // Flags 0 make this a two-way call that blocks until the service has run
                    // grantRuntimePermission and replied. Code 1 selects the grant case in the
                    // service's onTransact.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_grantRuntimePermission, _data, _reply, 0);
                    // transact returns false when the remote does not recognize the code. In that
                    // case an installed fallback takes the call instead, and the reply is not
                    // read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().grantRuntimePermission(packageName, permissionName, userId);
                        return;
                    }
                    // Rethrows an exception the service wrote into the reply, such as a
                    // SecurityException from enforceInterface; after writeNoException it returns
                    // normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void revokeRuntimePermission(String packageName, String permissionName, int userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(permissionName);
                    _data.writeInt(userId);
                    // Same layout as grant, but with code 2.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_revokeRuntimePermission, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().revokeRuntimePermission(packageName, permissionName, userId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One fallback for this interface, shared by every Proxy of it in the process.
             */
            public static IGrantService sDefaultImpl;
        }

        /**
         * A second call after a successful one throws IllegalStateException. A null argument
         * returns false and leaves the slot empty, so a later call can still fill it.
         */
        public static boolean setDefaultImpl(IGrantService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IGrantService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
