/*
 * Defines a binder contract of five calls that each return an int and pass caller-owned arrays
 * across processes, together with the client and server halves that carry it. A caller turns an
 * IBinder into an IMSRAPI through Stub.asInterface, which gives back either the in-process Stub or
 * a Proxy. Each Proxy call writes the interface token and the length of each array into a Parcel,
 * transacts, then reads back the int result and refills the caller's arrays. Stub.onTransact
 * reverses these steps on the serving side, calls the concrete implementation, and writes the
 * result and the arrays back in the same order. A process-wide fallback, installed once through
 * setDefaultImpl, answers a call when the remote side does not handle its code.
 */
package android.binder.aidl;

public interface IMSRAPI extends android.os.IInterface
{
  /** Default implementation for IMSRAPI. */
  public static class Default implements IMSRAPI
  {
    /**
     * Every method of this fallback returns 0 and leaves each array as it was passed in; asBinder
     * below returns null because no binder stands behind this object.
     */
    @Override public int read(byte[] in, byte[] out_data, byte[] out_spare, int[] isLogOfPbReducedLen) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getLastErr(byte[] out_err) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int dualRead(byte[] in, byte[] out_data, byte[] out_spare, byte[] in_node_Dual, byte[] out_data_Dual, byte[] out_spare_Dual, int[] isLogOfPbReducedLen) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int dualGetLastErrEx(byte[] out_err) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int init() throws android.os.RemoteException
    {
      return 0;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
	
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IMSRAPI
  {
    /**
     * Interface token that every Proxy call writes first and that enforceInterface checks in
     * onTransact; it is also the key the Stub registers under, so client and server must hold the
     * same string.
     */
    private static final java.lang.String DESCRIPTOR = "android.binder.aidl.IMSRAPI";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets queryLocalInterface find this object when a caller in
      // the same process holds its binder.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an android.binder.aidl.IMSRAPI interface,
     * generating a proxy if needed.
     */
    public static IMSRAPI asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null interface rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      // For a binder in this process, queryLocalInterface returns the Stub itself, and calls then
      // reach it directly without parceling; for a remote binder it returns null and a Proxy wraps
      // the binder instead.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IMSRAPI))) {
        return ((IMSRAPI)iin);
      }
      return new IMSRAPI.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; Proxy and onTransact
     * must agree on them, so reordering or inserting an entry changes the code that every later
     * method sends.
     */
    static final int TRANSACTION_read = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getLastErr = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_dualRead = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_dualGetLastErrEx = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_init = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);	
		
    /**
     * Dispatches one incoming call by its code. For each array argument the client sent only a
     * length: a negative length becomes null, and any other length becomes a zero-filled array of
     * that size, so a caller's byte[16] arrives here as new byte[16]. After the implementation
     * runs, the int result and then every array, in argument order, go into the reply.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Holds the int result of whichever method runs; each case writes it straight after
      // writeNoException, so the Proxy can read it before the arrays.
      int intR = 0;
      switch (code)
      {
      // Answers a descriptor query with the interface token and reads nothing from data.
      case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }		
      case TRANSACTION_read:
        {
          // Rejects a parcel whose leading token is not DESCRIPTOR before any argument is read.
          data.enforceInterface(descriptor);
          byte[] arg0;
          // -1 is the Proxy's marker for a null array; lengths must be read in the same order the
          // Proxy wrote them, first argument first.
          int _array_length_0 = data.readInt();
          if (_array_length_0<0)
          {
            arg0 = null;
          }
          else
          {
            arg0 = new byte[_array_length_0];
          }
          byte[] arg1;
          int _array_length_1 = data.readInt();
          if (_array_length_1<0)
          {
            arg1 = null;
          }
          else
          {
            arg1 = new byte[_array_length_1];
          }
          byte[] arg2;
          int _array_length_2 = data.readInt();
          if (_array_length_2<0)
          {
            arg2 = null;
          }
          else
          {
            arg2 = new byte[_array_length_2];
          }
          int[] isLogOfPbReducedLen;
          int _array_length_3 = data.readInt();
          if (_array_length_3<0)
          {
            isLogOfPbReducedLen = null;
          }
          else
          {
            isLogOfPbReducedLen = new int[_array_length_3];
          }
          // The implementation fills these arrays in place; their contents, not the references,
          // are what reach the client.
          intR = this.read(arg0, arg1, arg2, isLogOfPbReducedLen);
          reply.writeNoException();
          reply.writeInt(intR);
          // Every array follows the result, including the one passed as in, because the Proxy
          // reads each of them back in this order.
          reply.writeByteArray(arg0);
          reply.writeByteArray(arg1);
          reply.writeByteArray(arg2);
          reply.writeIntArray(isLogOfPbReducedLen);
          return true;
        }
      case TRANSACTION_getLastErr:
        {
          data.enforceInterface(descriptor);
          byte[] arg0;
          int _array_length_0 = data.readInt();
          if (_array_length_0<0)
          {
            arg0 = null;
          }
          else
          {
            arg0 = new byte[_array_length_0];
          }
          // Same scheme with a single buffer: only its length arrived, and whatever the
          // implementation writes into it is sent back after the result.
          intR = this.getLastErr(arg0);
          reply.writeNoException();
          reply.writeInt(intR);
          reply.writeByteArray(arg0);
          return true;
        }
      case TRANSACTION_dualRead:
        {
          data.enforceInterface(descriptor);
          byte[] in;
          int _array_length_0 = data.readInt();
          if (_array_length_0<0)
          {
            in = null;
          }
          else
          {
            in = new byte[_array_length_0];
          }
          byte[] out_data;
          int _array_length_1 = data.readInt();
          if (_array_length_1<0)
          {
            out_data = null;
          }
          else
          {
            out_data = new byte[_array_length_1];
          }
          byte[] out_spare;
          int _array_length_2 = data.readInt();
          if (_array_length_2<0)
          {
            out_spare = null;
          }
          else
          {
            out_spare = new byte[_array_length_2];
          }
          byte[] in_node_Dual;
          int _array_length_3 = data.readInt();
          if (_array_length_3<0)
          {
            in_node_Dual = null;
          }
          else
          {
            in_node_Dual = new byte[_array_length_3];
          }
          byte[] out_data_Dual;
          int _array_length_4 = data.readInt();
          if (_array_length_4<0)
          {
            out_data_Dual = null;
          }
          else
          {
            out_data_Dual = new byte[_array_length_4];
          }
          byte[] out_spare_Dual;
          int _array_length_5 = data.readInt();
          if (_array_length_5<0)
          {
            out_spare_Dual = null;
          }
          else
          {
            out_spare_Dual = new byte[_array_length_5];
          }
          int[] isLogOfPbReducedLen;
          int _array_length_6 = data.readInt();
          if (_array_length_6<0)
          {
            isLogOfPbReducedLen = null;
          }
          else
          {
            isLogOfPbReducedLen = new int[_array_length_6];
          }
          // Seven arrays arrive as lengths, and all seven go back after the result, in the order
          // the Proxy passed them.
          intR = this.dualRead(in, out_data, out_spare, in_node_Dual, out_data_Dual, out_spare_Dual, isLogOfPbReducedLen);
          reply.writeNoException();
          reply.writeInt(intR);
          reply.writeByteArray(in);
          reply.writeByteArray(out_data);
          reply.writeByteArray(out_spare);
          reply.writeByteArray(in_node_Dual);
          reply.writeByteArray(out_data_Dual);
          reply.writeByteArray(out_spare_Dual);
          reply.writeIntArray(isLogOfPbReducedLen);
          return true;
        }
      case TRANSACTION_dualGetLastErrEx:
        {
          data.enforceInterface(descriptor);
          byte[] arg0;
          int _array_length_0 = data.readInt();
          if (_array_length_0<0)
          {
            arg0 = null;
          }
          else
          {
            arg0 = new byte[_array_length_0];
          }
          intR = this.dualGetLastErrEx(arg0);
          reply.writeNoException();
          reply.writeInt(intR);
          reply.writeByteArray(arg0);
          return true;
        }
      case TRANSACTION_init:
        {
          data.enforceInterface(descriptor);
          // init takes no arguments, so only the token is checked before the int result is
          // returned.
          intR = this.init();
          reply.writeNoException();
          reply.writeInt(intR);
          return true;
        }
      default:
        {
          // Binder handles its own system codes here and returns false for any other code; a Proxy
          // that sees false from transact turns to the default implementation.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
		
    private static class Proxy implements IMSRAPI
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }

      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      /**
       * Shared by every Proxy in the process; Stub.setDefaultImpl sets it and Stub.getDefaultImpl
       * reads it.
       */
      public static IMSRAPI sDefaultImpl;
      /**
       * Sends only the token and each array's length (-1 for null), not the bytes of in. The
       * server builds arrays of those sizes, and the reply's copies are read back into the
       * caller's arrays, so anything the caller put in them is replaced by what the server
       * returns.
       */
      @Override public int read(byte[] in, byte[] out_data, byte[] out_spare, int[] isLogOfPbReducedLen) throws android.os.RemoteException
      {
        // Both parcels come from the pool and go back in the finally block on every path,
        // including the early return through the default implementation.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (in == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(in.length);
          }
          if (out_data == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_data.length);
          }
          if (out_spare == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_spare.length);
          }
          if (isLogOfPbReducedLen == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(isLogOfPbReducedLen.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_read, _data, _reply, 0);
          // transact returns false when the remote side did not handle the code; if a default
          // implementation is set, its answer is returned instead of reading an empty reply.
          if (!_status && IMSRAPI.Stub.getDefaultImpl() != null) {
            return IMSRAPI.Stub.getDefaultImpl().read(in, out_data, out_spare, isLogOfPbReducedLen);
          }
          // readException rethrows an exception the server wrote in place of writeNoException,
          // before any result is read.
          _reply.readException();
          _result = _reply.readInt();
          // Reads must follow the stub's write order: the result, then in, out_data, out_spare and
          // isLogOfPbReducedLen.
          _reply.readByteArray(in);
          _reply.readByteArray(out_data);
          _reply.readByteArray(out_spare);
          _reply.readIntArray(isLogOfPbReducedLen);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Round-trips one buffer: its length goes out, the server's bytes come back into out_err,
       * and the server's int is returned.
       */
      @Override public int getLastErr(byte[] out_err) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (out_err == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_err.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLastErr, _data, _reply, 0);
          if (!_status && IMSRAPI.Stub.getDefaultImpl() != null) {
            return IMSRAPI.Stub.getDefaultImpl().getLastErr(out_err);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(out_err);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Same scheme as read, widened to seven arrays; the lengths go out in parameter order and
       * come back in that order after the result.
       */
      @Override public int dualRead(byte[] in, byte[] out_data, byte[] out_spare, byte[] in_node_Dual, byte[] out_data_Dual, byte[] out_spare_Dual, int[] isLogOfPbReducedLen) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (in == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(in.length);
          }
          if (out_data == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_data.length);
          }
          if (out_spare == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_spare.length);
          }
          if (in_node_Dual == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(in_node_Dual.length);
          }
          if (out_data_Dual == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_data_Dual.length);
          }
          if (out_spare_Dual == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_spare_Dual.length);
          }
          if (isLogOfPbReducedLen == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(isLogOfPbReducedLen.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_dualRead, _data, _reply, 0);
          if (!_status && IMSRAPI.Stub.getDefaultImpl() != null) {
            return IMSRAPI.Stub.getDefaultImpl().dualRead(in, out_data, out_spare, in_node_Dual, out_data_Dual, out_spare_Dual, isLogOfPbReducedLen);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(in);
          _reply.readByteArray(out_data);
          _reply.readByteArray(out_spare);
          _reply.readByteArray(in_node_Dual);
          _reply.readByteArray(out_data_Dual);
          _reply.readByteArray(out_spare_Dual);
          _reply.readIntArray(isLogOfPbReducedLen);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int dualGetLastErrEx(byte[] out_err) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (out_err == null)
          {
            _data.writeInt(-1);
          }
          else
          {
            _data.writeInt(out_err.length);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_dualGetLastErrEx, _data, _reply, 0);
          if (!_status && IMSRAPI.Stub.getDefaultImpl() != null) {
            return IMSRAPI.Stub.getDefaultImpl().dualGetLastErrEx(out_err);
          }
          _reply.readException();
          _result = _reply.readInt();
          _reply.readByteArray(out_err);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Only the token is sent; the result is the server's int, or the default implementation's
       * when transact returns false.
       */
      @Override public int init() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
          if (!_status && IMSRAPI.Stub.getDefaultImpl() != null) {
            return IMSRAPI.Stub.getDefaultImpl().init();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }

    /**
     * Installs the fallback at most once: the first non-null impl is stored and true is returned,
     * while null, or any call after one is stored, returns false and leaves the field unchanged.
     */
    public static boolean setDefaultImpl(IMSRAPI impl) {
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static IMSRAPI getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
		
  }
		
	
    /**
     * Each call returns an int from the server; the array arguments are refilled in place, and
     * their lengths set the size of the arrays the server is given.
     */
    public int read(byte[] in, byte[] out_data, byte[] out_spare, int[] isLogOfPbReducedLen) throws android.os.RemoteException;
    public int getLastErr(byte[] out_err) throws android.os.RemoteException;
    public int dualRead(byte[] in, byte[] out_data, byte[] out_spare, byte[] in_node_Dual, byte[] out_data_Dual, byte[] out_spare_Dual, int[] isLogOfPbReducedLen) throws android.os.RemoteException;
    public int dualGetLastErrEx(byte[] out_err) throws android.os.RemoteException;
    public int init() throws android.os.RemoteException;
}
