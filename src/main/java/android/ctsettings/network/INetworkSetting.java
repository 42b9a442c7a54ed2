package android.ctsettings.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's network settings service ("android.ctsettings.network"): an
 * operator scan and its result as text, "[]" while empty, else "[OperatorInfo long/short/numeric/state, ...]".
 */
public interface INetworkSetting extends IInterface {
    public static String DESCRIPTOR = "android.ctsettings.network.INetworkSetting";

    public void scanOperatorNetwork(int sim) throws RemoteException;

    public String getAvailableNetworkList() throws RemoteException;

    /** Default implementation for INetworkSetting. */
    public static class Default implements INetworkSetting {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void scanOperatorNetwork(int sim) throws RemoteException { }

        @Override
        public String getAvailableNetworkList() throws RemoteException { return null; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements INetworkSetting {
        static final int TRANSACTION_scanOperatorNetwork = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getAvailableNetworkList = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INetworkSetting asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof INetworkSetting))) {
                return ((INetworkSetting) iin);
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
                case TRANSACTION_scanOperatorNetwork: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.scanOperatorNetwork(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAvailableNetworkList: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAvailableNetworkList();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements INetworkSetting {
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
            public void scanOperatorNetwork(int sim) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sim);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_scanOperatorNetwork, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().scanOperatorNetwork(sim);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAvailableNetworkList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAvailableNetworkList, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getAvailableNetworkList();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static INetworkSetting sDefaultImpl;
        }

        public static boolean setDefaultImpl(INetworkSetting impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static INetworkSetting getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
