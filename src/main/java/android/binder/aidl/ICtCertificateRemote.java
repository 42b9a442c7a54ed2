/*
 * Defines a Binder IPC contract for managing CA certificates and key-store entries across
 * processes. A caller gets an instance through Stub.asInterface. In the same process that is the
 * local Stub subclass itself; otherwise it is a Proxy that packs each call into a Parcel, tagged
 * with the interface descriptor and a transaction code. On the service side, Stub.onTransact
 * matches the code, checks the descriptor, and reads the arguments in the order the Proxy wrote
 * them. It then calls the abstract method a subclass implements and writes a no-exception marker
 * followed by the result. Booleans travel as ints, 1 for true and 0 for false.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ICtCertificateRemote extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements ICtCertificateRemote {
        /**
         * Token written at the start of every request and checked by enforceInterface on arrival;
         * it is also the key under which the local object is registered. Both ends must use the
         * same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "android.binder.aidl.ICtCertificateRemote";

        /**
         * Transaction codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and Stub share
         * these constants. A peer built with different numbers would dispatch a request to the
         * wrong method, so existing values must not be renumbered.
         */
        static final int TRANSACTION_deleteCaCertificate = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_getUserCaAliases = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_getEncodedCaCertificate = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_installCaCert = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_keyStoreList = IBinder.FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_keyStoreDelete = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_keyStorePut = IBinder.FIRST_CALL_TRANSACTION + 6;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns this
            // object and asInterface can skip the proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICtCertificateRemote interface,
         * generating a proxy if needed.
         */
        public static ICtCertificateRemote asInterface(android.os.IBinder obj) {
            // A null binder, such as one from a service that is not connected, yields null rather
            // than a proxy.
            if ((obj == null)) {
                return null;
            }
            // Returns non-null only when the binder is a local object attached under the same
            // descriptor; calls then run directly, without parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICtCertificateRemote))) {
                return ((ICtCertificateRemote) iin);
            }
            // The binder lives in another process, or its interface did not match, so calls must
            // be marshaled through a Proxy.
            return new ICtCertificateRemote.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel parent, Parcel reply, int flags) throws RemoteException {
            switch (code)
            {
                // Standard query for the interface name; it is answered before any
                // enforceInterface check because the caller sends no token.
                case INTERFACE_TRANSACTION:
                    {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                case TRANSACTION_deleteCaCertificate:
                    {
                        // Parcel.enforceInterface reads the token written by writeInterfaceToken
                        // and throws SecurityException if it differs from DESCRIPTOR, so the
                        // arguments are never read for a mismatched caller.
                        parent.enforceInterface(DESCRIPTOR);
                        boolean _result = deleteCaCertificate(parent.readString());
                        reply.writeNoException();
                        // The boolean result is sent as an int; the Proxy turns any nonzero value
                        // back into true.
                        reply.writeInt(((_result) ? (1) : (0)));
                        return true;
                    }
                case TRANSACTION_getUserCaAliases:
                    {
                        parent.enforceInterface(DESCRIPTOR);
                        List<String> _result = getUserCaAliases();
                        reply.writeNoException();
                        reply.writeStringList(_result);
                        return true;
                    }
                case TRANSACTION_getEncodedCaCertificate:
                    {
                        parent.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the alias string is read
                        // before the flag int, matching the order in which the Proxy writes them.
                        byte[] _result = getEncodedCaCertificate(parent.readString(), (0 != parent.readInt()));
                        reply.writeNoException();
                        reply.writeByteArray(_result);
                        return true;
                    }
                case TRANSACTION_installCaCert:
                    {
                        parent.enforceInterface(DESCRIPTOR);
                        // createByteArray allocates a new array of the length the sender wrote, or
                        // gives null when the sender passed null.
                        boolean _result = installCaCert(parent.createByteArray());
                        reply.writeNoException();
                        reply.writeInt(((_result) ? (1) : (0)));
                        return true;
                    }
                case TRANSACTION_keyStorePut:
                    {
                        parent.enforceInterface(DESCRIPTOR);
                        // Reads alias, then value, then the flag: the same order keyStorePut in
                        // the Proxy writes them.
                        boolean _result = keyStorePut(parent.readString(), parent.readString(), (0 != parent.readInt()));
                        reply.writeNoException();
                        reply.writeInt(((_result) ? (1) : (0)));
                        return true;
                    }
                case TRANSACTION_keyStoreList:
                    {
                        parent.enforceInterface(DESCRIPTOR);
                        String[] _result = keyStoreList((0 != parent.readInt()));
                        reply.writeNoException();
                        reply.writeStringArray(_result);
                        return true;
                    }
                case TRANSACTION_keyStoreDelete:
                    {
                        parent.enforceInterface(DESCRIPTOR);
                        boolean _result= keyStoreDelete(parent.readString(), (0 != parent.readInt()));
                        reply.writeNoException();
                        reply.writeInt(((_result) ? (1) : (0)));
                        return true;
                    }
            }
            // Codes not handled above go to Binder.onTransact, which handles standard system codes
            // and returns false for anything else.
            return super.onTransact(code, parent, reply, flags);
        }

        /**
         * Client-side marshaler. Each method obtains two pooled Parcels, writes the token and
         * arguments, and sends a blocking transaction (flags 0). It then rethrows any exception
         * reported by the service, reads the result and recycles both Parcels.
         */
        private static class Proxy implements ICtCertificateRemote {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, not the proxy, so callers can pass it on or link to
                // its death.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean deleteCaCertificate(String alias) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(alias);
                    mRemote.transact(Stub.TRANSACTION_deleteCaCertificate, data, reply, 0);
                    // Must come before reading the result, because the Stub writes the exception
                    // or no-exception marker first. A remote failure is rethrown here instead of
                    // being misread as data.
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<String> getUserCaAliases() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUserCaAliases, data, reply, 0);
                    reply.readException();
                    // Builds a new list from the reply; it is null if the service returned a null
                    // list.
                    _result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public byte[] getEncodedCaCertificate(String alias, boolean includeChain) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(alias);
                    // The flag follows the alias as an int, which the Stub reads second.
                    data.writeInt(((includeChain) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_getEncodedCaCertificate, data, reply, 0);
                    reply.readException();
                    _result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean installCaCert(byte[] certificate) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null certificate is written as a null marker, and the Stub's
                    // createByteArray then passes null to installCaCert.
                    data.writeByteArray(certificate);
                    mRemote.transact(Stub.TRANSACTION_installCaCert, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean keyStorePut(String alias, String value, boolean type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(alias);
                    data.writeString(value);
                    // Written last, after both strings; reordering these writes without changing
                    // the Stub would swap alias and value.
                    data.writeInt(((type) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_keyStorePut, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public String[] keyStoreList(boolean type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String[] _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(((type) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_keyStoreList, data, reply, 0);
                    reply.readException();
                    // Gives a new String array, or null if the service returned null.
                    _result = reply.createStringArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean keyStoreDelete(String alias, boolean type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(alias);
                    // The alias is written first and the flag second, matching the Stub's read
                    // order for this code.
                    data.writeInt(((type) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_keyStoreDelete, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * Installs the specified CA certificate.
     */
    boolean installCaCert(byte[] certificate) throws RemoteException;

    boolean deleteCaCertificate(String alias) throws RemoteException;

    List<String> getUserCaAliases() throws RemoteException;

    byte[] getEncodedCaCertificate(String alias, boolean includeChain) throws RemoteException;

    /**
     * KeyStore
     */

    boolean keyStorePut(String alias, String value, boolean type) throws RemoteException;

    /**
     * The flag is forwarded to the service unchanged; the same flag is also passed to keyStorePut
     * and keyStoreDelete.
     */
    String[] keyStoreList(boolean type) throws RemoteException;

    boolean keyStoreDelete(String alias, boolean type) throws RemoteException;

}
