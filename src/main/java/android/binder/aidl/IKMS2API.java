/*
 * Defines remote-callable key, data and PIN operations that return an int status, plus four void
 * key-press callbacks, together with the Binder plumbing that carries them between processes. A
 * caller gets an implementation through Stub.asInterface. In the same process it receives the Stub
 * subclass itself. In another process it receives a Proxy, which writes the interface token and
 * arguments into a Parcel, sends them under a numbered transaction code, and reads back the
 * status, the int result and any output arrays. On the service side, Stub.onTransact checks the
 * token, rebuilds the arguments in the same order, calls the abstract method and writes the reply.
 * Output arrays travel only as a length: the service allocates a fresh array of that size, and its
 * contents are copied back into the caller's array. Default supplies do-nothing implementations,
 * which Proxy falls back to after setDefaultImpl when a transaction code goes unhandled.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method here declares RemoteException because a Proxy call crosses a process boundary. The
 * int returned by the key and data methods is whatever the service implementation produces,
 * carried back unchanged in the reply.
 */
public interface IKMS2API extends IInterface {
    public int init() throws RemoteException;

    /**
     * Arguments are matched by position on the wire, not by name. The first int Proxy writes,
     * which Proxy names sectorNum, arrives here as aOffset.
     */
    public int checkKey(int aOffset, int aSectorNum) throws RemoteException;

    public int checkAllKey() throws RemoteException;

    public int deleteKey(int sectorNum, int offset) throws RemoteException;

    public int deleteAllKey() throws RemoteException;

    public int swapKey(int sectorNum, int sectorOffset, int sectorNumDes, int sectorOffSetDes) throws RemoteException;

    /**
     * keyInfo is an output buffer. Across processes only its length is sent, not its contents, and
     * the service's writes are copied back into it after the call.
     */
    public int getKeyinfo(int sectorNum, int offset, byte[] keyInfo) throws RemoteException;

    /**
     * data is an output buffer here, like keyInfo in getKeyinfo, while the two ints are plain
     * inputs. userDataWrite below is the opposite: it sends the whole data array and copies
     * nothing back.
     */
    public int userDataRead(int keyIndex, int dataLength, byte[] data, int outdataLength) throws RemoteException;

    public int userDataWrite(int keyIndex, int dataLength, byte[] data, int outdataLength) throws RemoteException;

    public int writeKeyByTR31(byte[] keyBlock) throws RemoteException;

    public int writeKeyByCKBB(byte[] jsonInfo) throws RemoteException;

    /**
     * mac, dataEncrypt, dataDecrypt, getPin, getVirtualPin and dispatch share one shape. The first
     * array is input, and the second byte array and the int array are filled by the service and
     * copied back, so callers must size them before the call.
     */
    public int mac(byte[] aData, byte[] aMacData, int[] aMacLen) throws RemoteException;

    public int dataEncrypt(byte[] aIndata, byte[] aOutData, int[] aOutLen) throws RemoteException;

    public int dataDecrypt(byte[] aIndata, byte[] aOutData, int[] aOutLen) throws RemoteException;

    public int getPin(byte[] aInData, byte[] aOutData, int[] aOutDataLen) throws RemoteException;

    public int rtn() throws RemoteException;

    public int getVirtualPin(byte[] aInData, byte[] aOutData, int[] aOutDataLen) throws RemoteException;

    public int dukptGetKSN(int aOffset, int aSectorNum, byte[] aOutKSNData, int[] aOutKSNDataLength) throws RemoteException;

    public int getKMS2LibVersion(byte[] versionNum, int[] versionNumLength) throws RemoteException;

    public int dispatch(byte[] aIndata, byte[] aOutData, int[] aOutLen) throws RemoteException;

    public int TestCancel() throws RemoteException;

    /**
     * These callbacks return nothing, yet Proxy sends them as ordinary two-way transactions. The
     * caller therefore blocks until the service finishes and rethrows any exception the service
     * reports.
     */
    public void OnGetPINDigit(byte index) throws RemoteException;

    public void OnGetPINCancel() throws RemoteException;

    public void OnGetPINBackspace(byte index) throws RemoteException;

    public void OnGetPINOtherKeys(byte index) throws RemoteException;


    /**
     * The service side subclasses this. It is both the Binder object handed to other processes and
     * the IKMS2API implementation, and onTransact turns each incoming Parcel into a call on the
     * subclass's methods.
     */
    public static abstract class Stub extends Binder implements IKMS2API {

        /**
         * Identifies the interface. Proxy writes it as the token at the head of each request,
         * onTransact checks it with enforceInterface, and attachInterface and queryLocalInterface
         * use it as the lookup key. Client and service must hold the identical string.
         */
        private static final String DESCRIPTOR = "android.binder.aidl.IKMS2API";

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly when the caller lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw IBinder into a callable IKMS2API. A null binder gives null. A local object
         * found under DESCRIPTOR is returned as is, so calls run directly on it with arrays passed
         * by reference and no marshalling. Otherwise a new Proxy wraps the binder and every call
         * goes through a Parcel.
         */
        public static IKMS2API asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // The instanceof test keeps a local object registered under this descriptor but of
                // another type from being cast. Such a binder is wrapped in a Proxy instead.
                return iin != null && iin instanceof IKMS2API ? (IKMS2API)iin : new IKMS2API.Stub.Proxy(obj);
            }
        }

        /**
         * Handles one request per call, with the code selecting the method. Each method branch
         * checks the token, reads the arguments in exactly the order the matching Proxy method
         * wrote them, and calls the method. It then writes the no-exception header, the int result
         * for non-void methods, and any output arrays, in the order Proxy reads them. Other codes
         * go to Binder.onTransact, and a false from there is what makes Proxy try the default
         * implementation.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // This code is answered with the descriptor string before the method switch is
            // reached, without any token check.
            if (code == 1598968902) {
                reply.writeString(IKMS2API.Stub.DESCRIPTOR);
                return true;
            } else {
                // These locals are reused across several cases. Each case assigns the ones it uses
                // before reading them, as Java's definite-assignment rule requires.
                int _result;
                byte[] _arg0_1;
                int _arg1_1;
                int _arg2_1;
                int _arg3_1;
                switch (code) {
                    // The five argument-free methods are grouped. They need no reads beyond the
                    // token, so this branch checks it once and an inner switch on the same code
                    // picks the call.
                    case TRANSACTION_init:
                    case TRANSACTION_checkAllKey:
                    case TRANSACTION_deleteAllKey:
                    case TRANSACTION_rtn:
                    case TRANSACTION_TestCancel:
                        // Declared inside this case but scoped to the whole outer switch block, so
                        // the byte-array cases further down assign and reuse it.
                        byte[] _arg0_0;
                        data.enforceInterface(DESCRIPTOR);
                        // These literal values equal TRANSACTION_init, TRANSACTION_checkAllKey,
                        // TRANSACTION_deleteAllKey, TRANSACTION_rtn and TRANSACTION_TestCancel.
                        // Renumbering those constants means changing these literals as well, or
                        // the inner switch will not match.
                        switch (code) {
                            case 1:
                                _result = this.init();
                                reply.writeNoException();
                                reply.writeInt(_result);
                                return true;
                            case 3:
                                _result = this.checkAllKey();
                                reply.writeNoException();
                                reply.writeInt(_result);
                                return true;
                            case 5:
                                _result = this.deleteAllKey();
                                reply.writeNoException();
                                reply.writeInt(_result);
                                return true;
                            case 16:
                                _result = this.rtn();
                                reply.writeNoException();
                                reply.writeInt(_result);
                                return true;
                            case 21:
                                _result = this.TestCancel();
                                reply.writeNoException();
                                reply.writeInt(_result);
                                return true;
                        }
                        break;
                    // checkKey and deleteKey read two ints and swapKey reads four, in the order
                    // Proxy wrote them. All are ints, so reading them in another order would pass
                    // swapped arguments without any error.
                    case TRANSACTION_checkKey:
                        data.enforceInterface(DESCRIPTOR);
                        // The first int read becomes the implementation's first parameter, named
                        // aOffset in the interface but sectorNum in Proxy.
                        int _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        _result = this.checkKey(_arg0_2, _arg1_1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    case TRANSACTION_deleteKey:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        _result = this.deleteKey(_arg0_2, _arg1_1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    case TRANSACTION_swapKey:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        int _arg2_2 = data.readInt();
                        _arg3_1 = data.readInt();
                        _result = this.swapKey(_arg0_2, _arg1_1, _arg2_2, _arg3_1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    // For an output byte array the request carries only its length. For example, a
                    // caller passing a 16-byte keyInfo sends 16. This branch allocates new
                    // byte[16], the implementation fills it, and writeByteArray returns those 16
                    // bytes for Proxy to copy back.
                    case TRANSACTION_getKeyinfo:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        _arg2_1 = data.readInt();
                        byte[] _arg2_3;
                        // A negative length is how Proxy encodes a null array, so the
                        // implementation then receives null. A length of zero gives an empty
                        // array.
                        if (_arg2_1 < 0) {
                            _arg2_3 = null;
                        } else {
                            _arg2_3 = new byte[_arg2_1];
                        }
                        // The implementation sees a fresh zero-filled array, not the caller's
                        // bytes, so the whole output it wants returned must be written into it.
                        _result = this.getKeyinfo(_arg0_2, _arg1_1, _arg2_3);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg2_3);
                        return true;
                    // Same pattern as getKeyinfo, but a fourth int follows the array length. The
                    // reads here are int, int, array length, int, matching Proxy.userDataRead.
                    case TRANSACTION_userDataRead:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        _arg2_1 = data.readInt();
                        byte[] _arg2_4;
                        if (_arg2_1 < 0) {
                            _arg2_4 = null;
                        } else {
                            _arg2_4 = new byte[_arg2_1];
                        }
                        // Read after the array length because Proxy writes the last parameter
                        // after it; moving this read earlier would mix up the length and this
                        // value.
                        _arg3_1 = data.readInt();
                        _result = this.userDataRead(_arg0_2, _arg1_1, _arg2_4, _arg3_1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg2_4);
                        return true;
                    // Here the third argument is an input. createByteArray rebuilds the full array
                    // Proxy wrote, and nothing is written back, so the reply holds only the status
                    // and the int result.
                    case TRANSACTION_userDataWrite:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        // createByteArray returns a new array sized from the request, so the
                        // implementation works on its own copy of the caller's bytes.
                        byte[] _arg2_5 = data.createByteArray();
                        _arg3_1 = data.readInt();
                        _result = this.userDataWrite(_arg0_2, _arg1_1, _arg2_5, _arg3_1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    // writeKeyByTR31 and writeKeyByCKBB each take a single input array, read whole
                    // with createByteArray, and return only an int.
                    case TRANSACTION_writeKeyByTR31:
                        data.enforceInterface(DESCRIPTOR);
                        byte[] _arg0_3 = data.createByteArray();
                        _result = this.writeKeyByTR31(_arg0_3);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    case TRANSACTION_writeKeyByCKBB:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_1 = data.createByteArray();
                        _result = this.writeKeyByCKBB(_arg0_1);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    // Request layout shared by mac, dataEncrypt, dataDecrypt, getPin,
                    // getVirtualPin and dispatch: token, the full input array, the byte output
                    // length, then the int output length. For example, mac with an 8-byte macData
                    // and a 1-element macLen arrives as token, data, 8, 1. The reply is status,
                    // result, 8 bytes, then 1 int.
                    case TRANSACTION_mac:
                        data.enforceInterface(DESCRIPTOR);
                        // The input array comes first in the request, so it is read before the two
                        // output lengths.
                        _arg0_0 = data.createByteArray();
                        _arg1_1 = data.readInt();
                        byte[] _arg1_2;
                        // Each output length is converted on its own, so a caller may pass null
                        // for one output array and a sized array for the other.
                        if (_arg1_1 < 0) {
                            _arg1_2 = null;
                        } else {
                            _arg1_2 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg2_6;
                        if (_arg2_1 < 0) {
                            _arg2_6 = null;
                        } else {
                            _arg2_6 = new int[_arg2_1];
                        }
                        // The implementation writes its output into _arg1_2 and _arg2_6, both
                        // freshly allocated above, and those are what the reply carries back.
                        _result = this.mac(_arg0_0, _arg1_2, _arg2_6);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        // The byte output is written before the int output, and Proxy.mac reads
                        // them back in that order. Swapping these two lines would misparse the
                        // reply.
                        reply.writeByteArray(_arg1_2);
                        reply.writeIntArray(_arg2_6);
                        return true;
                    // Same request layout and reply order as mac.
                    case TRANSACTION_dataEncrypt:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_0 = data.createByteArray();
                        _arg1_1 = data.readInt();
                        byte[] _arg1_3;
                        if (_arg1_1 < 0) {
                            _arg1_3 = null;
                        } else {
                            _arg1_3 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg2_7;
                        if (_arg2_1 < 0) {
                            _arg2_7 = null;
                        } else {
                            _arg2_7 = new int[_arg2_1];
                        }
                        _result = this.dataEncrypt(_arg0_0, _arg1_3, _arg2_7);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg1_3);
                        reply.writeIntArray(_arg2_7);
                        return true;
                    // Same layout as dataEncrypt; only the implementation method that runs
                    // differs.
                    case TRANSACTION_dataDecrypt:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_0 = data.createByteArray();
                        _arg1_1 = data.readInt();
                        byte[] _arg1_4;
                        if (_arg1_1 < 0) {
                            _arg1_4 = null;
                        } else {
                            _arg1_4 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg2_8;
                        if (_arg2_1 < 0) {
                            _arg2_8 = null;
                        } else {
                            _arg2_8 = new int[_arg2_1];
                        }
                        _result = this.dataDecrypt(_arg0_0, _arg1_4, _arg2_8);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg1_4);
                        reply.writeIntArray(_arg2_8);
                        return true;
                    // getPin uses the mac layout. The OnGetPIN callbacks further down arrive as
                    // separate transactions with their own codes, not inside this one.
                    case TRANSACTION_getPin:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_0 = data.createByteArray();
                        _arg1_1 = data.readInt();
                        byte[] _arg1_5;
                        if (_arg1_1 < 0) {
                            _arg1_5 = null;
                        } else {
                            _arg1_5 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg2_9;
                        if (_arg2_1 < 0) {
                            _arg2_9 = null;
                        } else {
                            _arg2_9 = new int[_arg2_1];
                        }
                        _result = this.getPin(_arg0_0, _arg1_5, _arg2_9);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg1_5);
                        reply.writeIntArray(_arg2_9);
                        return true;
                    // getVirtualPin uses the same three-array layout as getPin.
                    case TRANSACTION_getVirtualPin:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_0 = data.createByteArray();
                        _arg1_1 = data.readInt();
                        byte[] _arg1_6;
                        if (_arg1_1 < 0) {
                            _arg1_6 = null;
                        } else {
                            _arg1_6 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg2_10;
                        if (_arg2_1 < 0) {
                            _arg2_10 = null;
                        } else {
                            _arg2_10 = new int[_arg2_1];
                        }
                        _result = this.getVirtualPin(_arg0_0, _arg1_6, _arg2_10);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg1_6);
                        reply.writeIntArray(_arg2_10);
                        return true;
                    // dukptGetKSN mixes both kinds of argument: two input ints come first, then
                    // the lengths of the byte output and the int output. The reply returns the
                    // byte array before the int array.
                    case TRANSACTION_dukptGetKSN:
                        data.enforceInterface(DESCRIPTOR);
                        _arg0_2 = data.readInt();
                        _arg1_1 = data.readInt();
                        _arg2_1 = data.readInt();
                        byte[] _arg2_11;
                        if (_arg2_1 < 0) {
                            _arg2_11 = null;
                        } else {
                            _arg2_11 = new byte[_arg2_1];
                        }
                        _arg3_1 = data.readInt();
                        int[] _arg3_2;
                        if (_arg3_1 < 0) {
                            _arg3_2 = null;
                        } else {
                            _arg3_2 = new int[_arg3_1];
                        }
                        _result = this.dukptGetKSN(_arg0_2, _arg1_1, _arg2_11, _arg3_2);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg2_11);
                        reply.writeIntArray(_arg3_2);
                        return true;
                    // Both arguments are outputs, so after the token the request holds just two
                    // lengths. The reused locals hold, in order, the byte length (_arg1_1), the
                    // byte buffer (_arg0_1) and the int length (_arg2_1).
                    case TRANSACTION_getKMS2LibVersion:
                        data.enforceInterface(DESCRIPTOR);
                        // No input array precedes the lengths here, unlike the mac-style cases, so
                        // the first int after the token is already the byte output length.
                        _arg1_1 = data.readInt();
                        if (_arg1_1 < 0) {
                            _arg0_1 = null;
                        } else {
                            _arg0_1 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg1_7;
                        if (_arg2_1 < 0) {
                            _arg1_7 = null;
                        } else {
                            _arg1_7 = new int[_arg2_1];
                        }
                        _result = this.getKMS2LibVersion(_arg0_1, _arg1_7);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg0_1);
                        reply.writeIntArray(_arg1_7);
                        return true;
                    // dispatch has the mac layout: an input array, then the byte and int output
                    // lengths, with both outputs returned.
                    case TRANSACTION_dispatch:
                        data.enforceInterface(DESCRIPTOR);
                        byte[] _arg0_4 = data.createByteArray();
                        _arg1_1 = data.readInt();
                        byte[] _arg1_8;
                        if (_arg1_1 < 0) {
                            _arg1_8 = null;
                        } else {
                            _arg1_8 = new byte[_arg1_1];
                        }
                        _arg2_1 = data.readInt();
                        int[] _arg2_12;
                        if (_arg2_1 < 0) {
                            _arg2_12 = null;
                        } else {
                            _arg2_12 = new int[_arg2_1];
                        }
                        _result = this.dispatch(_arg0_4, _arg1_8, _arg2_12);
                        reply.writeNoException();
                        reply.writeInt(_result);
                        reply.writeByteArray(_arg1_8);
                        reply.writeIntArray(_arg2_12);
                        return true;
                    // The key-press callbacks carry at most one byte. Because they return void,
                    // the reply holds just the no-exception header.
                    case TRANSACTION_OnGetPINDigit:
                        data.enforceInterface(DESCRIPTOR);
                        byte _arg0_5 = data.readByte();
                        this.OnGetPINDigit(_arg0_5);
                        reply.writeNoException();
                        return true;
                    // OnGetPINCancel has no argument, so only the token is checked before the
                    // call.
                    case TRANSACTION_OnGetPINCancel:
                        data.enforceInterface(DESCRIPTOR);
                        this.OnGetPINCancel();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_OnGetPINBackspace:
                        data.enforceInterface(DESCRIPTOR);
                        byte _arg0_6 = data.readByte();
                        this.OnGetPINBackspace(_arg0_6);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_OnGetPINOtherKeys:
                        data.enforceInterface(DESCRIPTOR);
                        byte _arg0_7 = data.readByte();
                        this.OnGetPINOtherKeys(_arg0_7);
                        reply.writeNoException();
                        return true;
                    // Codes 1 to 25 and the descriptor code are handled above. Any other code
                    // falls through to Binder's own handling.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }

            return true;
        }

        /**
         * Registers the process-wide fallback that Proxy calls when transact returns false. The
         * first non-null impl wins and true is returned; later calls, or a null impl, change
         * nothing and return false. The field is static on Proxy, so one registration applies to
         * every Proxy in the process.
         */
        public static boolean setDefaultImpl(IKMS2API impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl succeeds. Proxy checks for null before delegating.
         */
        public static IKMS2API getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The Stub is its own Binder, so the object handed to other processes is this instance.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }


        /**
         * Transaction codes shared by Proxy and onTransact. They run 1 to 25 in the order the
         * methods are declared in the interface. They are each method's identity on the wire, so a
         * client and a service built with different numbering would invoke the wrong methods.
         */
        static final int TRANSACTION_init = 1;
        static final int TRANSACTION_checkKey = 2;
        static final int TRANSACTION_checkAllKey = 3;
        static final int TRANSACTION_deleteKey = 4;
        static final int TRANSACTION_deleteAllKey = 5;
        static final int TRANSACTION_swapKey = 6;
        static final int TRANSACTION_getKeyinfo = 7;
        static final int TRANSACTION_userDataRead = 8;
        static final int TRANSACTION_userDataWrite = 9;
        static final int TRANSACTION_writeKeyByTR31 = 10;
        static final int TRANSACTION_writeKeyByCKBB = 11;
        static final int TRANSACTION_mac = 12;
        static final int TRANSACTION_dataEncrypt = 13;
        static final int TRANSACTION_dataDecrypt = 14;
        static final int TRANSACTION_getPin = 15;
        static final int TRANSACTION_rtn = 16;
        static final int TRANSACTION_getVirtualPin = 17;
        static final int TRANSACTION_dukptGetKSN = 18;
        static final int TRANSACTION_getKMS2LibVersion = 19;
        static final int TRANSACTION_dispatch = 20;
        static final int TRANSACTION_TestCancel = 21;
        static final int TRANSACTION_OnGetPINDigit = 22;
        static final int TRANSACTION_OnGetPINCancel = 23;
        static final int TRANSACTION_OnGetPINBackspace = 24;
        static final int TRANSACTION_OnGetPINOtherKeys = 25;

        /**
         * Client-side implementation used when the service lives in another process. Each method
         * marshals its arguments into a Parcel, sends it synchronously through mRemote, and
         * unpacks the reply into the return value and the caller's output arrays.
         */
        private static class Proxy implements IKMS2API {
            /**
             * The service's binder, set once in the constructor and used for every transaction
             * from this Proxy.
             */
            private IBinder mRemote;
            /**
             * Fallback implementation shared by every Proxy. It is set through Stub.setDefaultImpl
             * and consulted when the service does not handle a transaction code.
             */
            public static IKMS2API sDefaultImpl;

            Proxy(IBinder obj) {
                this.mRemote = obj;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IKMS2API.Stub.DESCRIPTOR;
            }

            /**
             * Template that every Proxy method follows. It obtains two Parcels, writes the token
             * and arguments, and transacts with flags 0 so the call waits for a reply. It then
             * either delegates to the default implementation or reads the status and result. The
             * Parcels are recycled in finally, which also runs on the early return and when
             * readException throws.
             */
            public int init() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    // The token must be the first thing in the request, because onTransact begins
                    // each method branch with enforceInterface.
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    // transact returns false when the service's onTransact did not handle the
                    // code, for example when the service was built without this method number.
                    boolean _status = this.mRemote.transact(TRANSACTION_init, _data, _reply, 0);
                    // Delegation happens only when the call was unhandled and a default exists.
                    // With no default registered, execution goes on to read a reply that the
                    // service wrote nothing into.
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().init();
                        return _result;
                    }

                    // readException consumes the status header written by writeNoException and
                    // rethrows an exception the service reported, so it must come before readInt.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Writes the two ints in parameter order. onTransact passes the first to the
             * implementation's first parameter, whatever it is named there.
             */
            public int checkKey(int sectorNum, int sectorOffset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(sectorNum);
                    _data.writeInt(sectorOffset);
                    boolean _status = this.mRemote.transact(TRANSACTION_checkKey, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().checkKey(sectorNum, sectorOffset);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * No arguments beyond the token; the reply carries only status and result.
             */
            public int checkAllKey() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_checkAllKey, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().checkAllKey();
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same layout as checkKey under a different transaction code.
             */
            public int deleteKey(int sectorNum, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(sectorNum);
                    _data.writeInt(offset);
                    boolean _status = this.mRemote.transact(TRANSACTION_deleteKey, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().deleteKey(sectorNum, offset);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public int deleteAllKey() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_deleteAllKey, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().deleteAllKey();
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Four ints written in parameter order: the source sector and offset, then the
             * destination sector and offset, as named here.
             */
            public int swapKey(int sectorNum, int sectorOffset, int sectorNumDes, int sectorOffSetDes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(sectorNum);
                    _data.writeInt(sectorOffset);
                    _data.writeInt(sectorNumDes);
                    _data.writeInt(sectorOffSetDes);
                    boolean _status = this.mRemote.transact(TRANSACTION_swapKey, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().swapKey(sectorNum, sectorOffset, sectorNumDes, sectorOffSetDes);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * keyInfo is sized by the caller, and its length is all that is sent for it.
             */
            public int getKeyinfo(int sectorNum, int offset, byte[] keyInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(sectorNum);
                    _data.writeInt(offset);
                    // -1 stands for null, and the service then passes null to its implementation.
                    if (keyInfo == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(keyInfo.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_getKeyinfo, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().getKeyinfo(sectorNum, offset, keyInfo);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    // Copies the returned bytes into keyInfo in place, which is how the caller
                    // sees the output. The service returns an array of the length sent, so the two
                    // lengths agree.
                    _reply.readByteArray(keyInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * The fourth int is written after the output length, matching the order onTransact
             * reads. data's contents are not sent, only its length.
             */
            public int userDataRead(int keyIndex, int dataIndex, byte[] data, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(keyIndex);
                    _data.writeInt(dataIndex);
                    if (data == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(data.length);
                    }

                    _data.writeInt(length);
                    boolean _status = this.mRemote.transact(TRANSACTION_userDataRead, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().userDataRead(keyIndex, dataIndex, data, length);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Unlike userDataRead, data is written in full and not read back. Across processes,
             * changes the service makes to its copy never reach the caller.
             */
            public int userDataWrite(int keyIndex, int dataIndex, byte[] data, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(keyIndex);
                    _data.writeInt(dataIndex);
                    // writeByteArray sends the length and the bytes, which onTransact rebuilds
                    // with createByteArray.
                    _data.writeByteArray(data);
                    _data.writeInt(length);
                    boolean _status = this.mRemote.transact(TRANSACTION_userDataWrite, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().userDataWrite(keyIndex, dataIndex, data, length);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Sends keyBlock in full; the reply holds only status and result.
             */
            public int writeKeyByTR31(byte[] keyBlock) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(keyBlock);
                    boolean _status = this.mRemote.transact(TRANSACTION_writeKeyByTR31, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().writeKeyByTR31(keyBlock);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same shape as writeKeyByTR31. The parameter is called keyBlock here and jsonInfo in
             * the interface, but only its position matters.
             */
            public int writeKeyByCKBB(byte[] keyBlock) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(keyBlock);
                    boolean _status = this.mRemote.transact(TRANSACTION_writeKeyByCKBB, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().writeKeyByCKBB(keyBlock);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * The input data is sent whole, then only the lengths of macData and macLen; both are
             * filled from the reply.
             */
            public int mac(byte[] data, byte[] macData, int[] macLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(data);
                    // Each output is encoded separately as its length or -1, so the two can differ
                    // in nullness.
                    if (macData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(macData.length);
                    }

                    if (macLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(macLen.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_mac, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().mac(data, macData, macLen);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    // Reads the byte output before the int output, mirroring the write order in
                    // onTransact.
                    _reply.readByteArray(macData);
                    _reply.readIntArray(macLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same marshalling as mac: indata sent in full, outData and outLen sent by length,
             * both copied back.
             */
            public int dataEncrypt(byte[] indata, byte[] outData, int[] outLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(indata);
                    if (outData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outData.length);
                    }

                    if (outLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outLen.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_dataEncrypt, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().dataEncrypt(indata, outData, outLen);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Identical marshalling to dataEncrypt under its own code.
             */
            public int dataDecrypt(byte[] indata, byte[] outData, int[] outLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(indata);
                    if (outData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outData.length);
                    }

                    if (outLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outLen.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_dataDecrypt, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().dataDecrypt(indata, outData, outLen);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same marshalling as mac. Because flags is 0, the calling thread stays blocked in
             * transact until the service's getPin returns.
             */
            public int getPin(byte[] inData, byte[] outData, int[] outDataLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(inData);
                    if (outData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outData.length);
                    }

                    if (outDataLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outDataLen.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_getPin, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().getPin(inData, outData, outDataLen);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outDataLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Argument-free like init; only status and result come back.
             */
            public int rtn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_rtn, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().rtn();
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same marshalling as getPin under its own code.
             */
            public int getVirtualPin(byte[] inData, byte[] outData, int[] outDataLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(inData);
                    if (outData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outData.length);
                    }

                    if (outDataLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outDataLen.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_getVirtualPin, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().getVirtualPin(inData, outData, outDataLen);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outDataLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Two input ints precede the two output lengths, matching the read order in
             * onTransact.
             */
            public int dukptGetKSN(int sectorNum, int sectorOffset, byte[] outKSNData, int[] outKSNDataLength) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeInt(sectorNum);
                    _data.writeInt(sectorOffset);
                    if (outKSNData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outKSNData.length);
                    }

                    if (outKSNDataLength == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outKSNDataLength.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_dukptGetKSN, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().dukptGetKSN(sectorNum, sectorOffset, outKSNData, outKSNDataLength);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(outKSNData);
                    _reply.readIntArray(outKSNDataLength);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Both parameters are outputs, so after the token the request is just two lengths, and
             * the caller must size versionNum and versionNumLength before calling.
             */
            public int getKMS2LibVersion(byte[] versionNum, int[] versionNumLength) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    if (versionNum == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(versionNum.length);
                    }

                    if (versionNumLength == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(versionNumLength.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_getKMS2LibVersion, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().getKMS2LibVersion(versionNum, versionNumLength);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(versionNum);
                    _reply.readIntArray(versionNumLength);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Same marshalling as mac: one input array, then byte and int outputs copied back in
             * that order.
             */
            public int dispatch(byte[] indata, byte[] outData, int[] outLen) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByteArray(indata);
                    if (outData == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outData.length);
                    }

                    if (outLen == null) {
                        _data.writeInt(-1);
                    } else {
                        _data.writeInt(outLen.length);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_dispatch, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().dispatch(indata, outData, outLen);
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                    _reply.readByteArray(outData);
                    _reply.readIntArray(outLen);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Argument-free like init.
             */
            public int TestCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_TestCancel, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        _result = IKMS2API.Stub.getDefaultImpl().TestCancel();
                        return _result;
                    }

                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Callback proxies write at most one byte and read back only the status header. They
             * still wait for the reply, because flags is 0.
             */
            public void OnGetPINDigit(byte index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByte(index);
                    // If the service does not handle this code and a default is registered, the
                    // key press is passed to the default instead.
                    boolean _status = this.mRemote.transact(TRANSACTION_OnGetPINDigit, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        IKMS2API.Stub.getDefaultImpl().OnGetPINDigit(index);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * No payload beyond the token.
             */
            public void OnGetPINCancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    boolean _status = this.mRemote.transact(TRANSACTION_OnGetPINCancel, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        IKMS2API.Stub.getDefaultImpl().OnGetPINCancel();
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Same as OnGetPINDigit under its own code.
             */
            public void OnGetPINBackspace(byte index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByte(index);
                    boolean _status = this.mRemote.transact(TRANSACTION_OnGetPINBackspace, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        IKMS2API.Stub.getDefaultImpl().OnGetPINBackspace(index);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Same as OnGetPINDigit under its own code.
             */
            public void OnGetPINOtherKeys(byte index) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(IKMS2API.Stub.DESCRIPTOR);
                    _data.writeByte(index);
                    boolean _status = this.mRemote.transact(TRANSACTION_OnGetPINOtherKeys, _data, _reply, 0);
                    if (!_status && IKMS2API.Stub.getDefaultImpl() != null) {
                        IKMS2API.Stub.getDefaultImpl().OnGetPINOtherKeys(index);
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
     * Do-nothing implementation: every int method returns 0 and every void method returns at once,
     * leaving output arrays untouched. Registering it with setDefaultImpl makes unhandled Proxy
     * calls return 0.
     */
    public static class Default implements IKMS2API {
        @Override
        public void OnGetPINBackspace(byte index) throws RemoteException {}

        @Override
        public void OnGetPINCancel() throws RemoteException {}

        @Override
        public void OnGetPINDigit(byte index) throws RemoteException {}

        @Override
        public void OnGetPINOtherKeys(byte index) throws RemoteException {}

        /**
         * Returns 0 without side effects, like the other int methods here.
         */
        @Override
        public int TestCancel() throws RemoteException {
            return 0;
        }

        /**
         * Returns null because this class is not backed by any Binder.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int checkAllKey() throws RemoteException {
            return 0;
        }

        /**
         * Parameter names follow the interface; the result is 0 regardless of the arguments.
         */
        @Override
        public int checkKey(int aOffset, int aSectorNum) throws RemoteException {
            return 0;
        }

        @Override
        public int dataDecrypt(byte[] aIndata, byte[] aOutData, int[] aOutLen) throws RemoteException {
            return 0;
        }

        @Override
        public int dataEncrypt(byte[] aIndata, byte[] aOutData, int[] aOutLen) throws RemoteException {
            return 0;
        }

        @Override
        public int deleteAllKey() throws RemoteException {
            return 0;
        }

        @Override
        public int deleteKey(int sectorNum, int offset) throws RemoteException {
            return 0;
        }

        @Override
        public int dispatch(byte[] aIndata, byte[] aOutData, int[] aOutLen) throws RemoteException {
            return 0;
        }

        @Override
        public int dukptGetKSN(int aOffset, int aSectorNum, byte[] aOutKSNData, int[] aOutKSNDataLength) throws RemoteException {
            return 0;
        }

        @Override
        public int getKMS2LibVersion(byte[] versionNum, int[] versionNumLength) throws RemoteException {
            return 0;
        }

        @Override
        public int getKeyinfo(int sectorNum, int offset, byte[] keyInfo) throws RemoteException {
            return 0;
        }

        @Override
        public int getPin(byte[] aInData, byte[] aOutData, int[] aOutDataLen) throws RemoteException {
            return 0;
        }

        @Override
        public int getVirtualPin(byte[] aInData, byte[] aOutData, int[] aOutDataLen) throws RemoteException {
            return 0;
        }

        @Override
        public int init() throws RemoteException {
            return 0;
        }

        @Override
        public int mac(byte[] aData, byte[] aMacData, int[] aMacLen) throws RemoteException {
            return 0;
        }

        @Override
        public int rtn() throws RemoteException {
            return 0;
        }

        @Override
        public int swapKey(int sectorNum, int sectorOffset, int sectorNumDes, int sectorOffSetDes) throws RemoteException {
            return 0;
        }

        /**
         * Leaves data unchanged, so a caller falling back here gets back whatever its buffer held
         * before the call.
         */
        @Override
        public int userDataRead(int keyIndex, int dataLength, byte[] data, int outdataLength) throws RemoteException {
            return 0;
        }

        @Override
        public int userDataWrite(int keyIndex, int dataLength, byte[] data, int outdataLength) throws RemoteException {
            return 0;
        }

        @Override
        public int writeKeyByCKBB(byte[] jsonInfo) throws RemoteException {
            return 0;
        }

        @Override
        public int writeKeyByTR31(byte[] keyBlock) throws RemoteException {
            return 0;
        }
    }
}
