/*
 * Defines a binder contract with one call that returns the configured Wi-Fi networks as a list of
 * WifiConfiguration objects. Stub.asInterface gives same-process callers the service object and
 * gives others a Proxy. The Proxy sends only the interface token, onTransact on the service side
 * answers with a typed list, and the Proxy rebuilds that list on return. The Proxy uses the static
 * default implementation only when the remote does not handle the transaction code.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.net.wifi.WifiConfiguration;

/**
 * Binder interface of the terminal's Wi-Fi service ("android.binder.CtWifiService"), which lists
 * the configured networks.
 */
public interface IWifiService extends IInterface {
    public static String DESCRIPTOR = "android.binder.aidl.IWifiService";

    public java.util.List<WifiConfiguration> getConfigurationNetworks() throws RemoteException;

    /** Default implementation for IWifiService. */
    public static class Default implements IWifiService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public java.util.List<WifiConfiguration> getConfigurationNetworks() throws RemoteException { return null; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements IWifiService {
        /**
         * Code 1 (FIRST_CALL_TRANSACTION plus 0). The Proxy and onTransact must use the same
         * value.
         */
        static final int TRANSACTION_getConfigurationNetworks = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IWifiService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Succeeds only for a Stub created in this process, whose list is then returned
            // directly without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IWifiService))) {
                return ((IWifiService) iin);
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
                case TRANSACTION_getConfigurationNetworks: {
                    // Throws SecurityException when the token sent by the Proxy does not equal
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.util.List<WifiConfiguration> _result = this.getConfigurationNetworks();
                    reply.writeNoException();
                    // A null list is written as count -1, which the Proxy turns back into null.
                    // Callers must therefore handle both null and empty results.
                    reply.writeTypedList(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IWifiService {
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
            public java.util.List<WifiConfiguration> getConfigurationNetworks() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.util.List<WifiConfiguration> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking call that waits for the service's reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getConfigurationNetworks, _data, _reply, 0);
                    // Only a code the remote did not handle reaches the registered default.
                    // Without one, the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getConfigurationNetworks();
                    }
                    _reply.readException();
                    // Each element is rebuilt with WifiConfiguration.CREATOR, in the order the
                    // service wrote them.
                    _result = _reply.createTypedArrayList(WifiConfiguration.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static IWifiService sDefaultImpl;
        }

        /**
         * Allows one default per process: a second call after a successful one throws
         * IllegalStateException, and a null argument is refused with false.
         */
        public static boolean setDefaultImpl(IWifiService impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IWifiService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
