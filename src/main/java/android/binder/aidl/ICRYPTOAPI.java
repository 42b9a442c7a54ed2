/*
 * Defines a Binder IPC contract for a random-number call and four DES/AES block-mode calls, each
 * of which fills a caller-supplied result array and returns a status int. On the client,
 * Stub.asInterface returns the local object when the service lives in the same process, and a
 * Proxy otherwise. Proxy writes a request into a Parcel, sends a numbered transaction and copies
 * the reply back into the caller's array. On the service, Stub.onTransact unpacks that same
 * layout, calls the subclass's method and writes the status and array back. If a transaction goes
 * unhandled, Proxy falls back to a process-wide default implementation.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICRYPTOAPI extends IInterface
{
  /**
   * Written first in every request and checked by enforceInterface on the service side, so both
   * ends must use the same string.
   */
  String DESCRIPTOR = "android.binder.aidl.ICRYPTOAPI";

  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements ICRYPTOAPI
  {
      // 对应 onTransact 中 case code

    static final int TRANSACTION_rng = (IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION with rng first. Client and service must
     * agree on them, so inserting a code anywhere but at the end renumbers the rest.
     */
    static final int TRANSACTION_des_ecb = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_des_cbc = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_aes_ecb = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_aes_cbc = (IBinder.FIRST_CALL_TRANSACTION + 4);
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under the descriptor is what lets queryLocalInterface find this object from
      // within the same process.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an ICRYPTOAPI interface,
     * generating a proxy if needed.
     */
    public static ICRYPTOAPI asInterface(IBinder obj)
    {
      // 判断是不是同进程的，同进程的话，直接返回本地binder，不需要使用Proxy了
      if ((obj == null)) {
        return null;
      }

      // A match means methods are called directly, with arrays passed by reference and no Parcel
      // copying at all.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof ICRYPTOAPI))) {
        return ((ICRYPTOAPI)iin);
      }
      // The binder is remote, so every call goes through the marshalling Proxy below.
      return new ICRYPTOAPI.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Accepts one non-null default per process. Passing null returns false and changes nothing,
     * and any call after a successful one throws IllegalStateException.
     */
    public static boolean setDefaultImpl(ICRYPTOAPI impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static ICRYPTOAPI getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
    /**
     * Dispatches incoming transactions to the service implementation.
     */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      // Answers a client asking which descriptor this binder serves. It is handled before the
      // switch and needs no interface token.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }

      switch (code) {
        case TRANSACTION_rng:
          data.enforceInterface(DESCRIPTOR);
          int num = 0;
          num = data.readInt();
          byte[] result1 = null;
          // Only the wanted result length travels in the request, with -1 meaning none. A new
          // array of that size is allocated here for the implementation to fill.
          int _arraylen0 = data.readInt();
          if (_arraylen0 >= 0) {
            result1 = new byte[_arraylen0];
          }
          // 调用子类(Service)实现的方法
          int _result = rng(num, result1);
          // Reply layout is a no-exception marker, then the status int, then the filled array, and
          // Proxy reads them back in that order.
          reply.writeNoException();
          reply.writeInt(_result);
          reply.writeByteArray(result1);
          return true;
        case TRANSACTION_des_ecb:
          data.enforceInterface(DESCRIPTOR);
          byte[] input2 = null;
          // Cipher requests carry the input bytes first and then the requested result length, so
          // the service never receives the caller's result contents.
          input2 = data.createByteArray();
          byte[] result2 = null;
          int _arraylen1 = data.readInt();
          if (_arraylen1 >= 0) {
            result2 = new byte[_arraylen1];
          }
          int _result1 = des_ecb(input2, result2);
          reply.writeNoException();
          reply.writeInt(_result1);
          reply.writeByteArray(result2);
          return true;
        case TRANSACTION_des_cbc:
          data.enforceInterface(DESCRIPTOR);
          byte[] input3 = null;
          input3 = data.createByteArray();
          byte[] result3 = null;
          int _arraylen2 = data.readInt();
          if (_arraylen2 >= 0) {
            result3 = new byte[_arraylen2];
          }
          int _result2 = des_cbc(input3, result3);
          reply.writeNoException();
          reply.writeInt(_result2);
          reply.writeByteArray(result3);
          return true;
        case TRANSACTION_aes_ecb:
          data.enforceInterface(DESCRIPTOR);
          byte[] input4 = null;
          input4 = data.createByteArray();
          byte[] result4 = null;
          int _arraylen3 = data.readInt();
          if (_arraylen3 >= 0) {
            result4 = new byte[_arraylen3];
          }
          int _result3 = aes_ecb(input4, result4);
          reply.writeNoException();
          reply.writeInt(_result3);
          reply.writeByteArray(result4);
          return true;
        case TRANSACTION_aes_cbc:
          data.enforceInterface(DESCRIPTOR);
          byte[] input5 = null;
          input5 = data.createByteArray();
          byte[] result5 = null;
          int _arraylen4 = data.readInt();
          if (_arraylen4 >= 0) {
            result5 = new byte[_arraylen4];
          }
          int _result4 = aes_cbc(input5, result5);
          reply.writeNoException();
          reply.writeInt(_result4);
          reply.writeByteArray(result5);
          return true;
      }
      // Codes not listed here are left to Binder's own handling.
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements ICRYPTOAPI
    {
      /**
       * Every transaction this proxy makes goes to this binder.
       */
      private IBinder mRemote;
      Proxy(IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public int rng(int num, byte[] result) throws RemoteException
      {
        // Both parcels come from a pool and are recycled in finally, whether the call returns,
        // falls back to the default or throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(num);
          // Sends only the buffer size. For example, a 16-byte result buffer sends 16, and the
          // service allocates its own 16-byte array to fill.
          if ((result == null)) {
            _data.writeInt(-1);
          }
          else {
            _data.writeInt(result.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_rng, _data, _reply, 0);
          // A false status means the remote did not handle the code. The registered default, if
          // there is one, then serves the call and the reply is never read.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().rng(num, result);
          }
          // Rethrows any exception the service recorded before the status int.
          _reply.readException();
          _result = _reply.readInt();
          // Copies the returned bytes into the caller's own array, which is how output reaches the
          // caller. Parcel.readByteArray expects the returned length to equal result.length.
          _reply.readByteArray(result);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int des_ecb(byte[] input, byte[] result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(input);
          if ((result == null)) {
            _data.writeInt(-1);
          }
          else {
            _data.writeInt(result.length);
          }
          // Same sequence as rng, except that the input bytes precede the result length in the
          // request.
          boolean _status = mRemote.transact(Stub.TRANSACTION_des_ecb, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().des_ecb(input, result);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(result);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int des_cbc(byte[] input, byte[] result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(input);
          if ((result == null)) {
            _data.writeInt(-1);
          }
          else {
            _data.writeInt(result.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_des_cbc, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().des_cbc(input, result);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(result);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int aes_ecb(byte[] input, byte[] result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(input);
          if ((result == null)) {
            _data.writeInt(-1);
          }
          else {
            _data.writeInt(result.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_aes_ecb, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().aes_ecb(input, result);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(result);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int aes_cbc(byte[] input, byte[] result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(input);
          if ((result == null)) {
            _data.writeInt(-1);
          }
          else {
            _data.writeInt(result.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_aes_cbc, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().aes_cbc(input, result);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(result);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Process-wide fallback set through Stub.setDefaultImpl and shared by every Proxy instance.
       */
      public static ICRYPTOAPI sDefaultImpl;
    }
  }
  public int rng(int num, byte[] result) throws RemoteException;

  //*** AES/DES equivalent functions ***//
  public int des_ecb(byte[] input, byte[] result) throws RemoteException;

  public int des_cbc(byte[] input, byte[] result) throws RemoteException;

  public int aes_ecb(byte[] input, byte[] result) throws RemoteException;

  /**
   * Every call returns 0 and leaves the result array untouched, and asBinder gives null because no
   * binder backs it.
   */
  public static class Default implements ICRYPTOAPI
  {
    @Override public IBinder asBinder() {
      return null;
    }
    @Override public int rng(int num, byte[] result) throws RemoteException {
      return 0;
    }
    @Override public int des_ecb(byte[] input, byte[] result) throws RemoteException {
      return 0;
    }
    @Override public int des_cbc(byte[] input, byte[] result) throws RemoteException {
      return 0;
    }
    @Override public int aes_ecb(byte[] input, byte[] result) throws RemoteException {
      return 0;
    }
    @Override public int aes_cbc(byte[] input, byte[] result) throws RemoteException {
      return 0;
    }
  }
  /**
   * Declared after Default but still part of the interface, so Stub subclasses, Proxy and Default
   * all implement it.
   */
  public int aes_cbc(byte[] input, byte[] result) throws RemoteException;
}
