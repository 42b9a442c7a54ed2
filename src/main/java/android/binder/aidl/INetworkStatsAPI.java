/*
 * Carries seven binder calls, each of which returns one CtBucket or null. Four of them are queries
 * that take an int, a String and two longs, one with an extra int, and three are getNextBucket
 * calls with no arguments. Stub.asInterface gives a caller either the in-process Stub or a Proxy.
 * Proxy methods write the token and the arguments, transact, and rebuild the CtBucket from the
 * reply through its CREATOR. Stub.onTransact reads the same fields in the same order, calls the
 * implementation, and writes a presence flag followed by the bucket.
 */
package android.binder.aidl;

import CTOS.networkstats.CtBucket;

import android.os.RemoteException;

public interface INetworkStatsAPI extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder
			implements INetworkStatsAPI {
		/**
		 * Interface token that every Proxy call writes first and that onTransact checks; both
		 * sides must use this exact string.
		 */
		private static final String DESCRIPTOR = "android.binder.aidl.INetworkStatsAPI";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface return this object to callers
			// in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an android.binder.aidl.INetworkStatsAPI
		 * interface, generating a proxy if needed.
		 */
		public static INetworkStatsAPI asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A local hit returns the Stub itself, so calls skip parceling; otherwise a Proxy
			// wraps the remote binder.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof INetworkStatsAPI))) {
				return ((INetworkStatsAPI) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; client and server must share this
		 * numbering, so reordering the entries changes what each call sends.
		 */
		static final int TRANSACTION_querySummaryForDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_querySummary = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_queryDetailsForUid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_queryDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getNextBucketForquerySummary = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getNextBucketForqueryDetailsForUid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getNextBucketForqueryDetails = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

		/**
		 * Each result is framed as a flag int, either 1 followed by the bucket's parcel form or 0
		 * alone for null; the Proxy reads the flag to decide whether to call CtBucket.CREATOR.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws android.os.RemoteException {
			java.lang.String descriptor = DESCRIPTOR;
			// Holds the CtBucket from whichever case runs; null is a valid result and is sent as
			// flag 0.
			CtBucket boolR = null;
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(descriptor);
				return true;
			}
			case TRANSACTION_querySummaryForDevice: {
				// Arguments are read in the order the Proxy writes them: int, String, long, long;
				// reading them in any other order would misread every later field.
				data.enforceInterface(descriptor);
				int arg0;
				arg0 = data.readInt();
				String arg1;
				arg1 = data.readString();
				long arg2;
				arg2 = data.readLong();
				long arg3;
				arg3 = data.readLong();
				boolR = this.querySummaryForDevice(arg0, arg1, arg2, arg3);
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE tells the bucket's writeToParcel that it is
					// being written as a return value.
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_querySummary: {
				data.enforceInterface(descriptor);
				int arg0;
				arg0 = data.readInt();
				String arg1;
				arg1 = data.readString();
				long arg2;
				arg2 = data.readLong();
				long arg3;
				arg3 = data.readLong();
				boolR = this.querySummary(arg0, arg1, arg2, arg3);
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_queryDetailsForUid: {
				data.enforceInterface(descriptor);
				int arg0;
				arg0 = data.readInt();
				String arg1;
				arg1 = data.readString();
				long arg2;
				arg2 = data.readLong();
				long arg3;
				arg3 = data.readLong();
				int arg4;
				// queryDetailsForUid reads one extra int, last, after the two longs.
				arg4 = data.readInt();
				boolR = this.queryDetailsForUid(arg0, arg1, arg2, arg3, arg4);
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_queryDetails: {
				data.enforceInterface(descriptor);
				int arg0;
				arg0 = data.readInt();
				String arg1;
				arg1 = data.readString();
				long arg2;
				arg2 = data.readLong();
				long arg3;
				arg3 = data.readLong();
				boolR = this.queryDetails(arg0, arg1, arg2, arg3);
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getNextBucketForquerySummary: {
				data.enforceInterface(descriptor);
				// No arguments follow the token, so the bucket returned depends only on the
				// implementation's own state.
				boolR = this.getNextBucketForquerySummary();
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getNextBucketForqueryDetailsForUid: {
				data.enforceInterface(descriptor);
				boolR = this.getNextBucketForqueryDetailsForUid();
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getNextBucketForqueryDetails: {
				data.enforceInterface(descriptor);
				boolR = this.getNextBucketForqueryDetails();
				reply.writeNoException();
				if ((boolR != null)) {
					reply.writeInt(1);
					boolR.writeToParcel(reply,
							android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			default:
				// Binder handles its own system codes here and returns false for any other code.
				return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Forwards each call over mRemote. It reads the reply whatever transact returns and has no
		 * default implementation to fall back on.
		 */
		private static class Proxy implements INetworkStatsAPI {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Writes the token, then the int, String, long and long, matching the stub's reads;
			 * the reply holds a flag and, when the flag is non-zero, a CtBucket rebuilt through
			 * CREATOR, otherwise the result is null.
			 */
			@Override
			public CtBucket querySummaryForDevice(int arg0, String arg1, long arg2, long arg3)
					throws android.os.RemoteException {
				// Both parcels return to the pool in the finally block, even when transact or
				// readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(arg0);
					_data.writeString(arg1);
					_data.writeLong(arg2);
					_data.writeLong(arg3);
					mRemote.transact(
							Stub.TRANSACTION_querySummaryForDevice, _data,
							_reply, 0);
					// Rethrows an exception the server wrote in place of writeNoException, before
					// the flag is read.
					_reply.readException();
					// Any non-zero flag means a bucket follows; the stub writes 1 in that case and
					// 0 for null.
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Same framing as querySummaryForDevice, sent under its own transaction code.
			 */
			@Override
			public CTOS.networkstats.CtBucket querySummary(int arg0, String arg1,
					long arg2, long arg3)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(arg0);
					_data.writeString(arg1);
					_data.writeLong(arg2);
					_data.writeLong(arg3);
					mRemote.transact(Stub.TRANSACTION_querySummary,
							_data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Adds arg4 as a trailing int after the two longs, matching the stub's fifth read.
			 */
			@Override
			public CTOS.networkstats.CtBucket queryDetailsForUid(int arg0, String arg1, long arg2,
					long arg3, int arg4) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(arg0);
					_data.writeString(arg1);
					_data.writeLong(arg2);
					_data.writeLong(arg3);
					_data.writeInt(arg4);
					mRemote.transact(
							Stub.TRANSACTION_queryDetailsForUid, _data, _reply,
							0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			

			/**
			 * Same four-argument framing as querySummary, under the queryDetails code.
			 */
			@Override
			public CTOS.networkstats.CtBucket queryDetails(int arg0, String arg1, long arg2,
					long arg3)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(arg0);
					_data.writeString(arg1);
					_data.writeLong(arg2);
					_data.writeLong(arg3);
					mRemote.transact(Stub.TRANSACTION_queryDetails,
							_data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			/**
			 * Sends only the token; each call returns the bucket the server hands back, or null
			 * when the server writes flag 0.
			 */
			@Override
			public CtBucket getNextBucketForquerySummary()
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					mRemote.transact(
							Stub.TRANSACTION_getNextBucketForquerySummary,
							_data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			/**
			 * Token-only call like getNextBucketForquerySummary, sent under its own code.
			 */
			@Override
			public CtBucket getNextBucketForqueryDetailsForUid()
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					mRemote.transact(
							Stub.TRANSACTION_getNextBucketForqueryDetailsForUid,
							_data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			/**
			 * Token-only call; a null result comes from flag 0 in the reply.
			 */
			@Override
			public CtBucket getNextBucketForqueryDetails()
					throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				final CtBucket _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);

					mRemote.transact(
							Stub.TRANSACTION_getNextBucketForqueryDetails,
							_data, _reply, 0);
					_reply.readException();
					if ((0 != _reply.readInt())) {
						_result = CtBucket.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

	}

	

	/**
	 * Each method returns one CtBucket or null; the Proxy and Stub send arguments in the order
	 * declared here.
	 */
	public CtBucket querySummaryForDevice(int arg0, String arg1, long arg2,
			long arg3) throws android.os.RemoteException;

	public CtBucket querySummary(int arg0, String arg1, long arg2, long arg3)
			throws android.os.RemoteException;

	public CtBucket queryDetailsForUid(int arg0, String arg1, long arg2,
			long arg3, int arg4) throws android.os.RemoteException;

	public CtBucket queryDetails(int arg0, String arg1, long arg2, long arg3)
			throws android.os.RemoteException;

	public CtBucket getNextBucketForquerySummary() throws RemoteException;
	
	public CtBucket getNextBucketForqueryDetailsForUid() throws RemoteException;

	public CtBucket getNextBucketForqueryDetails() throws RemoteException;
}
