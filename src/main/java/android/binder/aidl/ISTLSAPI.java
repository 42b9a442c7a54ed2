/*
 * Defines a Binder IPC contract in three parts: the ISTLSAPI method set, a Default that answers
 * every call with 0 and has no binder, and Stub. A service extends Stub to receive calls, and a
 * client uses Stub's nested Proxy to send them. A client turns an IBinder into an ISTLSAPI through
 * Stub.asInterface. Each Proxy method writes the interface token and its arguments into a Parcel,
 * calls transact with that method's code, then reads back the status and any arrays. On the
 * service side, Stub.onTransact switches on the same code, checks the token, reads the arguments
 * in the same order, calls the implementation and writes the reply, so codes and argument order
 * must match on both ends. A one-time, process-wide fallback implementation answers a call when
 * transact reports it was not handled.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the terminal's secure TLS service ("android.binder.stls"): key profiles (key
 * pair, CSR, CA and certificate), TLS contexts and sessions kept by the service under integer ids.
 * Every call returns a status (0 = success); array arguments are in/out buffers.
 */
public interface ISTLSAPI extends IInterface {
    /**
     * Interface token written first into every Proxy request and checked by onTransact before any
     * argument is read, so a Parcel meant for another interface is refused. It is also the key
     * Stub registers with attachInterface and the one asInterface looks up. Changing it breaks
     * calls with any peer that still uses the old string.
     */
    public static String DESCRIPTOR = "android.binder.aidl.ISTLSAPI";

    /**
     * All three arguments are plain ints sent by value, and the returned int is the only result;
     * no caller memory is written by this call.
     */
    public int createProfile(int profileId, int keyType, int size) throws RemoteException;

    /**
     * Sends a single id and gets back only the status; no array takes part, so nothing in the
     * caller's memory changes.
     */
    public int deleteProfile(int profileId) throws RemoteException;

    /**
     * The only call with no argument at all: the request Parcel holds nothing but the interface
     * token.
     */
    public int deleteAllProfile() throws RemoteException;

    /**
     * out is sent to the service and its contents copied back after the call. The service receives
     * an array of exactly the caller's length and cannot enlarge it. For example, passing new
     * byte[256] lets the service fill at most 256 bytes.
     */
    public int listProfile(int type, byte[] out) throws RemoteException;

    /**
     * offset travels as a plain int after the buffer and is not sent back. Only out and the status
     * return to the caller, and out's length is set by the caller before the call.
     */
    public int getProfileCSR(int profileId, byte[] out, int offset) throws RemoteException;

    /**
     * Same wire layout as getProfileCSR: id, buffer and offset go in, status and buffer come out.
     * Only the transaction code differs, 5 above FIRST_CALL_TRANSACTION.
     */
    public int getProfileCA(int profileId, byte[] out, int offset) throws RemoteException;

    /**
     * Marshalled exactly like getProfileCA under its own code, 6 above FIRST_CALL_TRANSACTION.
     */
    public int getProfileCRT(int profileId, byte[] out, int offset) throws RemoteException;

    /**
     * Although data carries input, it is also written back in the reply and copied over the
     * caller's array. After the call it holds whatever the service left in its copy, not
     * necessarily the bytes passed in.
     */
    public int setProfileCA(int profileId, byte[] data, int offset) throws RemoteException;

    /**
     * Shares the layout of setProfileCA: data makes the round trip, while offset travels one way
     * only.
     */
    public int setProfileCRT(int profileId, byte[] data, int offset) throws RemoteException;

    /**
     * csrInfo is the only payload. Like every byte[] argument in this interface, it is copied back
     * into the caller's array after the call.
     */
    public int setProfileCSRInfo(int profileId, byte[] csrInfo) throws RemoteException;

    /**
     * The one call with two arrays. message is sent first and out second, and the reply returns
     * them in that same order, so both of the caller's arrays are overwritten with the service's
     * copies.
     */
    public int privateEncrypt(int profileId, byte[] message, byte[] out) throws RemoteException;

    /**
     * contextId is an int array so the service can hand a value back through it. The reply is
     * copied into the caller's array element by element, so an empty array leaves the service
     * nowhere to put anything.
     */
    public int new_CTX(int method, int[] contextId) throws RemoteException;

    /**
     * Two ids in one call: the context id goes first and the profile id second, which is the order
     * onTransact reads them in.
     */
    public int loadFromProfile_CTX(int contextId, int profileId) throws RemoteException;

    /**
     * The cipher list goes over as raw bytes, so text encoding and any terminator are a matter
     * between caller and service. The array is copied back afterwards.
     */
    public int setCipherList_CTX(int contextId, byte[] cipherList) throws RemoteException;

    /**
     * sni is raw bytes with no conversion on this side, round-tripped like the other byte[]
     * arguments.
     */
    public int useSNI_CTX(int contextId, byte[] sni) throws RemoteException;

    /**
     * timeoutSeconds is written as an int with no range check in this code, so zero or negative
     * values reach the service exactly as given.
     */
    public int setTimeout_CTX(int contextId, int timeoutSeconds) throws RemoteException;

    /**
     * verifyMode is passed through unchanged; this layer does not restrict which values are
     * allowed.
     */
    public int setVerificationMode_CTX(int contextId, int verifyMode) throws RemoteException;

    /**
     * Sends only the context id and returns the status. The caller's own int cannot be changed by
     * the service, whatever the result.
     */
    public int free_CTX(int contextId) throws RemoteException;

    /**
     * Takes a context id by value and a sessionId array that is filled from the reply, the same
     * out-parameter pattern new_CTX uses.
     */
    public int new_SSL(int contextId, int[] sessionId) throws RemoteException;

    /**
     * Session-level counterpart of setCipherList_CTX with the same wire shape; the leading int
     * here is a session id, not a context id.
     */
    public int setCipherList_SSL(int sessionId, byte[] cipherList) throws RemoteException;

    /**
     * Two ints, session id then timeout, written and read in that order on both sides.
     */
    public int setTimeout_SSL(int sessionId, int timeout) throws RemoteException;

    /**
     * mode is forwarded as a plain int and is not interpreted anywhere in this code.
     */
    public int setVerificationMode_SSL(int sessionId, int mode) throws RemoteException;

    /**
     * version goes over unchanged as an int; what each value selects is decided by the service.
     */
    public int setProtocolVersion_SSL(int sessionId, int version) throws RemoteException;

    /**
     * domainName is a byte array that is sent and then copied back, so it may differ after the
     * call.
     */
    public int enableDomainNameCheck_SSL(int sessionId, byte[] domainName) throws RemoteException;

    /**
     * Through Proxy this blocks the calling thread until the service replies, because transact is
     * called with flags 0, a two-way call. Any wait inside the service is felt by the caller.
     */
    public int connect(int sessionId) throws RemoteException;

    /**
     * length is an int array filled from the reply. The caller reads the value from it after the
     * call, not from the return value.
     */
    public int pending(int sessionId, int[] length) throws RemoteException;

    /**
     * The caller's out array both sets how many bytes the service can fill and receives them.
     * Every element is copied back whether or not the service wrote to it.
     */
    public int read(int sessionId, byte[] out) throws RemoteException;

    /**
     * data is sent whole, and the reply then overwrites it with the array's state on the service
     * side.
     */
    public int write(int sessionId, byte[] data) throws RemoteException;

    /**
     * Only the session id goes over; the status is the sole result.
     */
    public int disconnect(int sessionId) throws RemoteException;

    /**
     * out is a fixed-size byte buffer supplied by the caller. Any text the service puts in it is
     * limited to that length.
     */
    public int getErrorMessage(int sessionId, byte[] out) throws RemoteException;

    /**
     * Returns only an int; any information this call yields comes through that value alone.
     */
    public int getSession_SSL(int sessionId) throws RemoteException;

    /**
     * Takes just the session id; no per-call options are passed.
     */
    public int useSecureRenegotiation(int sessionId) throws RemoteException;

    /**
     * socketInfo is an opaque byte array to this code and makes the same round trip as the other
     * byte[] arguments.
     */
    public int setSocket(int sessionId, byte[] socketInfo) throws RemoteException;

    /**
     * Last method in the interface, with code 33 above FIRST_CALL_TRANSACTION; it sends only the
     * session id.
     */
    public int free_SSL(int sessionId) throws RemoteException;

    /** Default implementation for ISTLSAPI. */
    public static class Default implements ISTLSAPI {
        /**
         * Returns null because a Default object is not backed by any binder; code that calls
         * asBinder on it has to cope with null.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Every method of Default returns 0 and touches no array. Installed through
         * setDefaultImpl, it makes calls that the service did not handle report 0 as their status.
         */
        @Override
        public int createProfile(int profileId, int keyType, int size) throws RemoteException { return 0; }

        @Override
        public int deleteProfile(int profileId) throws RemoteException { return 0; }

        @Override
        public int deleteAllProfile() throws RemoteException { return 0; }

        @Override
        public int listProfile(int type, byte[] out) throws RemoteException { return 0; }

        @Override
        public int getProfileCSR(int profileId, byte[] out, int offset) throws RemoteException { return 0; }

        @Override
        public int getProfileCA(int profileId, byte[] out, int offset) throws RemoteException { return 0; }

        @Override
        public int getProfileCRT(int profileId, byte[] out, int offset) throws RemoteException { return 0; }

        @Override
        public int setProfileCA(int profileId, byte[] data, int offset) throws RemoteException { return 0; }

        @Override
        public int setProfileCRT(int profileId, byte[] data, int offset) throws RemoteException { return 0; }

        @Override
        public int setProfileCSRInfo(int profileId, byte[] csrInfo) throws RemoteException { return 0; }

        @Override
        public int privateEncrypt(int profileId, byte[] message, byte[] out) throws RemoteException { return 0; }

        /**
         * Writes nothing into contextId, so after a fallback call the caller's array keeps
         * whatever it held before.
         */
        @Override
        public int new_CTX(int method, int[] contextId) throws RemoteException { return 0; }

        @Override
        public int loadFromProfile_CTX(int contextId, int profileId) throws RemoteException { return 0; }

        @Override
        public int setCipherList_CTX(int contextId, byte[] cipherList) throws RemoteException { return 0; }

        @Override
        public int useSNI_CTX(int contextId, byte[] sni) throws RemoteException { return 0; }

        @Override
        public int setTimeout_CTX(int contextId, int timeoutSeconds) throws RemoteException { return 0; }

        @Override
        public int setVerificationMode_CTX(int contextId, int verifyMode) throws RemoteException { return 0; }

        @Override
        public int free_CTX(int contextId) throws RemoteException { return 0; }

        /**
         * Like new_CTX here, leaves sessionId untouched, so the caller sees no new value in it.
         */
        @Override
        public int new_SSL(int contextId, int[] sessionId) throws RemoteException { return 0; }

        @Override
        public int setCipherList_SSL(int sessionId, byte[] cipherList) throws RemoteException { return 0; }

        @Override
        public int setTimeout_SSL(int sessionId, int timeout) throws RemoteException { return 0; }

        @Override
        public int setVerificationMode_SSL(int sessionId, int mode) throws RemoteException { return 0; }

        @Override
        public int setProtocolVersion_SSL(int sessionId, int version) throws RemoteException { return 0; }

        @Override
        public int enableDomainNameCheck_SSL(int sessionId, byte[] domainName) throws RemoteException { return 0; }

        @Override
        public int connect(int sessionId) throws RemoteException { return 0; }

        /**
         * length is left as the caller passed it, not set to any count.
         */
        @Override
        public int pending(int sessionId, int[] length) throws RemoteException { return 0; }

        /**
         * out is not written, so its previous contents remain while the status says 0.
         */
        @Override
        public int read(int sessionId, byte[] out) throws RemoteException { return 0; }

        @Override
        public int write(int sessionId, byte[] data) throws RemoteException { return 0; }

        @Override
        public int disconnect(int sessionId) throws RemoteException { return 0; }

        @Override
        public int getErrorMessage(int sessionId, byte[] out) throws RemoteException { return 0; }

        @Override
        public int getSession_SSL(int sessionId) throws RemoteException { return 0; }

        @Override
        public int useSecureRenegotiation(int sessionId) throws RemoteException { return 0; }

        @Override
        public int setSocket(int sessionId, byte[] socketInfo) throws RemoteException { return 0; }

        @Override
        public int free_SSL(int sessionId) throws RemoteException { return 0; }

    }

    /** Local-side IPC implementation stub class. */
    public abstract static class Stub extends Binder implements ISTLSAPI {
        /**
         * Each code is FIRST_CALL_TRANSACTION (1) plus the method's position, so createProfile is
         * 1 and free_SSL is 34. Proxy and onTransact both use these constants. Inserting a method
         * in the middle would shift every later code and break peers built with the old numbering.
         */
        static final int TRANSACTION_createProfile = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_deleteProfile = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_deleteAllProfile = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_listProfile = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getProfileCSR = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getProfileCA = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getProfileCRT = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setProfileCA = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setProfileCRT = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_setProfileCSRInfo = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_privateEncrypt = (IBinder.FIRST_CALL_TRANSACTION + 10);
        /**
         * Context calls occupy offsets 11 to 17; new_CTX at 11 gives code 12 on the wire.
         */
        static final int TRANSACTION_new_CTX = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_loadFromProfile_CTX = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_setCipherList_CTX = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_useSNI_CTX = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_setTimeout_CTX = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_setVerificationMode_CTX = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_free_CTX = (IBinder.FIRST_CALL_TRANSACTION + 17);
        /**
         * Session calls begin here at offset 18; new_SSL travels as code 19.
         */
        static final int TRANSACTION_new_SSL = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_setCipherList_SSL = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setTimeout_SSL = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_setVerificationMode_SSL = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_setProtocolVersion_SSL = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_enableDomainNameCheck_SSL = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 24);
        /**
         * pending at offset 25 becomes code 26.
         */
        static final int TRANSACTION_pending = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_read = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_write = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getErrorMessage = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_getSession_SSL = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_useSecureRenegotiation = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_setSocket = (IBinder.FIRST_CALL_TRANSACTION + 32);
        /**
         * Highest code in use is 34. Anything above it, or any other unknown value, goes to
         * Binder's default handling in onTransact.
         */
        static final int TRANSACTION_free_SSL = (IBinder.FIRST_CALL_TRANSACTION + 33);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it. That is how asInterface recognises a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder into the interface. Null gives null. A binder whose local interface for
         * DESCRIPTOR is an ISTLSAPI is returned as is, and any other binder is wrapped in a new
         * Proxy.
         */
        public static ISTLSAPI asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process this yields the Stub itself, so calls skip Parcels and the
            // implementation writes straight into the caller's arrays. Across processes those
            // arrays are copied there and back instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISTLSAPI))) {
                return ((ISTLSAPI) iin);
            }
            // A fresh Proxy is made on each call for a remote binder. The Proxy holds nothing but
            // the binder, so two of them behave alike.
            return new Stub.Proxy(obj);
        }

        /**
         * A Stub is itself the binder, so it returns this; Proxy returns the remote binder it
         * wraps instead.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the service process for each incoming call. Each case checks the token and reads
         * arguments in the order Proxy wrote them. It then calls the implementation and writes the
         * no-exception marker, the int status and any arrays, in the order Proxy reads them back.
         * Returning true tells the sender the code was handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the platform's descriptor query. Answering with
                // DESCRIPTOR lets a peer learn which interface this binder speaks, and no token
                // check is made for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_createProfile: {
                    // Parcel.enforceInterface throws SecurityException when the token differs, so
                    // no argument is read from a foreign request.
                    data.enforceInterface(DESCRIPTOR);
                    // The three ints are read in the order the Proxy wrote them: profile id, key
                    // type, size. Swapping two reads would pass the values to the wrong parameters
                    // without any error.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _result = this.createProfile(_arg0, _arg1, _arg2);
                    // The no-exception header must precede the result, because Proxy calls
                    // readException before readInt. If the implementation throws, these writes are
                    // never reached.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deleteProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.deleteProfile(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_deleteAllProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.deleteAllProfile();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_listProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // createByteArray builds a new array with the length and bytes the caller
                    // sent. The implementation therefore works on a copy, which is written back
                    // after the status.
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.listProfile(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Sends the array back after the status; Proxy copies it into the caller's
                    // array of the same length.
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_getProfileCSR: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    // offset is read after the buffer because the Proxy wrote the buffer first; it
                    // is not echoed in the reply.
                    int _arg2 = data.readInt();
                    int _result = this.getProfileCSR(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_getProfileCA: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    int _result = this.getProfileCA(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Only the buffer is echoed; offset and id travel one way.
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_getProfileCRT: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    int _result = this.getProfileCRT(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_setProfileCA: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    int _result = this.setProfileCA(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The input array is echoed even though this call stores data. The Proxy will
                    // overwrite its caller's array with this copy.
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_setProfileCRT: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _arg2 = data.readInt();
                    int _result = this.setProfileCRT(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_setProfileCSRInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.setProfileCSRInfo(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_privateEncrypt: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    // Two arrays are read in order, message then out, each as its own independent
                    // copy.
                    byte[] _arg2 = data.createByteArray();
                    int _result = this.privateEncrypt(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Written back message first and out second, matching the two reads in Proxy.
                    reply.writeByteArray(_arg1);
                    reply.writeByteArray(_arg2);
                    return true;
                }
                case TRANSACTION_new_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // createIntArray gives a copy of the caller's int array with the same length.
                    // Any value the implementation stores in it is returned by the next
                    // writeIntArray.
                    int[] _arg1 = data.createIntArray();
                    int _result = this.new_CTX(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // The filled int array follows the status in the reply.
                    reply.writeIntArray(_arg1);
                    return true;
                }
                case TRANSACTION_loadFromProfile_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Second int is the profile id; neither value is echoed back.
                    int _arg1 = data.readInt();
                    int _result = this.loadFromProfile_CTX(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setCipherList_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.setCipherList_CTX(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_useSNI_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.useSNI_CTX(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_setTimeout_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The timeout int is read exactly as sent, with no conversion or bounds.
                    int _arg1 = data.readInt();
                    int _result = this.setTimeout_CTX(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVerificationMode_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.setVerificationMode_CTX(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_free_CTX: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.free_CTX(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_new_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // Same out-parameter handling as new_CTX: a copy of the caller's int array
                    // goes to the implementation and comes back after the status.
                    int[] _arg1 = data.createIntArray();
                    int _result = this.new_SSL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeIntArray(_arg1);
                    return true;
                }
                case TRANSACTION_setCipherList_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.setCipherList_SSL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_setTimeout_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.setTimeout_SSL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setVerificationMode_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.setVerificationMode_SSL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setProtocolVersion_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.setProtocolVersion_SSL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enableDomainNameCheck_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.enableDomainNameCheck_SSL(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.connect(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_pending: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The length array is created from the request, so its size is whatever the
                    // caller allocated, possibly zero.
                    int[] _arg1 = data.createIntArray();
                    int _result = this.pending(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeIntArray(_arg1);
                    return true;
                }
                case TRANSACTION_read: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // For read, the copy of out is what the implementation fills; it is sent back
                    // after the status.
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.read(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // write also returns its data array, so the caller's buffer is overwritten
                    // with the service's copy.
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.write(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.disconnect(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getErrorMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // The error buffer copy is returned after the status, the same way read
                    // returns its data.
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.getErrorMessage(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_getSession_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.getSession_SSL(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_useSecureRenegotiation: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.useSecureRenegotiation(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setSocket: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // socketInfo is copied in and then returned, like every byte[] here.
                    byte[] _arg1 = data.createByteArray();
                    int _result = this.setSocket(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_free_SSL: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.free_SSL(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Unknown codes go to Binder's own handling, which returns false for codes it does
                // not recognise. Proxy treats false as the cue to try the fallback implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: forwards each call to mRemote as a Parcel transaction and holds no state
         * besides that binder.
         */
        private static class Proxy implements ISTLSAPI {
            /**
             * Remote binder given by asInterface; every transact and asBinder call goes through
             * it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token each request carries first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Each Proxy method follows one pattern. It obtains two pooled Parcels, writes the
             * token and the arguments, and calls transact with flags 0 so the thread waits for the
             * reply. Then it reads the exception header, the status and any arrays. The finally
             * block returns both Parcels on every exit, including the early fallback return and
             * any thrown exception.
             */
            @Override
            public int createProfile(int profileId, int keyType, int size) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments are written in parameter order: profileId, keyType, size.
                    // onTransact reads them in exactly that sequence.
                    _data.writeInt(profileId);
                    _data.writeInt(keyType);
                    _data.writeInt(size);
                    // transact returns false when the service did not handle the code. Only then,
                    // and only if a fallback was installed, is the call answered locally with the
                    // original arguments.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_createProfile, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().createProfile(profileId, keyType, size);
                    }
                    // Rethrows an exception the service recorded in the reply. It must be read
                    // before the status because the exception header comes first on the wire.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both Parcels go back to the pool here; neither may be touched after
                    // recycling.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int deleteProfile(int profileId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteProfile, _data, _reply, 0);
                    // Falls back only for an unhandled code; a handled call always reads its
                    // status from the reply.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().deleteProfile(profileId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int deleteAllProfile() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token precedes the transact, since this call takes no argument.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_deleteAllProfile, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().deleteAllProfile();
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int listProfile(int type, byte[] out) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    // The buffer is sent even though it serves as output, so the service also
                    // receives its current contents along with its length.
                    _data.writeByteArray(out);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_listProfile, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().listProfile(type, out);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Copies the reply into the caller's own array. Parcel throws if the returned
                    // length differs from this array's length, which cannot happen when the
                    // service echoes its copy unchanged in size.
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getProfileCSR(int profileId, byte[] out, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    // Buffer before offset, the order onTransact reads them.
                    _data.writeByteArray(out);
                    _data.writeInt(offset);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getProfileCSR, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getProfileCSR(profileId, out, offset);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Caller's buffer receives the service's copy; offset is not read back.
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getProfileCA(int profileId, byte[] out, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    _data.writeByteArray(out);
                    _data.writeInt(offset);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getProfileCA, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getProfileCA(profileId, out, offset);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Same copy-back as getProfileCSR, using the CA transaction code.
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getProfileCRT(int profileId, byte[] out, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    _data.writeByteArray(out);
                    _data.writeInt(offset);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getProfileCRT, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getProfileCRT(profileId, out, offset);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Copy-back into the caller's buffer, as with the other profile getters.
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setProfileCA(int profileId, byte[] data, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    _data.writeByteArray(data);
                    _data.writeInt(offset);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setProfileCA, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setProfileCA(profileId, data, offset);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The caller's input array is overwritten with the returned bytes.
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setProfileCRT(int profileId, byte[] data, int offset) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    _data.writeByteArray(data);
                    _data.writeInt(offset);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setProfileCRT, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setProfileCRT(profileId, data, offset);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Like setProfileCA, the data array is refilled from the reply.
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setProfileCSRInfo(int profileId, byte[] csrInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    _data.writeByteArray(csrInfo);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setProfileCSRInfo, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setProfileCSRInfo(profileId, csrInfo);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // csrInfo is refilled from the reply after the status.
                    _reply.readByteArray(csrInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int privateEncrypt(int profileId, byte[] message, byte[] out) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(profileId);
                    _data.writeByteArray(message);
                    // out is written after message, which gives it the second array slot in the
                    // request.
                    _data.writeByteArray(out);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_privateEncrypt, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().privateEncrypt(profileId, message, out);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Read back in request order, message first, then out; reading them in the
                    // other order would mix the two arrays.
                    _reply.readByteArray(message);
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int new_CTX(int method, int[] contextId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(method);
                    // writeIntArray sends the length and every element. With new int[1], one int
                    // goes out and one comes back into contextId[0], holding whatever the service
                    // stored there.
                    _data.writeIntArray(contextId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_new_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().new_CTX(method, contextId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Fills the caller's contextId array from the reply; this is how a value
                    // reaches the caller besides the status.
                    _reply.readIntArray(contextId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int loadFromProfile_CTX(int contextId, int profileId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    // Second argument, the profile id, follows the context id.
                    _data.writeInt(profileId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_loadFromProfile_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().loadFromProfile_CTX(contextId, profileId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setCipherList_CTX(int contextId, byte[] cipherList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    _data.writeByteArray(cipherList);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCipherList_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCipherList_CTX(contextId, cipherList);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The cipher list array is refilled from the reply.
                    _reply.readByteArray(cipherList);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int useSNI_CTX(int contextId, byte[] sni) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    _data.writeByteArray(sni);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_useSNI_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().useSNI_CTX(contextId, sni);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // sni is refilled from the reply, like the other byte[] arguments.
                    _reply.readByteArray(sni);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setTimeout_CTX(int contextId, int timeoutSeconds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    // The timeout is sent as given, with no unit conversion.
                    _data.writeInt(timeoutSeconds);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setTimeout_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setTimeout_CTX(contextId, timeoutSeconds);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setVerificationMode_CTX(int contextId, int verifyMode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    _data.writeInt(verifyMode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setVerificationMode_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setVerificationMode_CTX(contextId, verifyMode);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int free_CTX(int contextId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    // If the service did not handle this code and no fallback exists, execution
                    // continues to read the reply as usual.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_free_CTX, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().free_CTX(contextId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int new_SSL(int contextId, int[] sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(contextId);
                    // sessionId array goes out with its current contents and length.
                    _data.writeIntArray(sessionId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_new_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().new_SSL(contextId, sessionId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The service's value lands in sessionId after the status is read.
                    _reply.readIntArray(sessionId);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setCipherList_SSL(int sessionId, byte[] cipherList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeByteArray(cipherList);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setCipherList_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCipherList_SSL(sessionId, cipherList);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // cipherList is overwritten from the reply after the status.
                    _reply.readByteArray(cipherList);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setTimeout_SSL(int sessionId, int timeout) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeInt(timeout);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setTimeout_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setTimeout_SSL(sessionId, timeout);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setVerificationMode_SSL(int sessionId, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeInt(mode);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setVerificationMode_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setVerificationMode_SSL(sessionId, mode);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setProtocolVersion_SSL(int sessionId, int version) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeInt(version);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setProtocolVersion_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setProtocolVersion_SSL(sessionId, version);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int enableDomainNameCheck_SSL(int sessionId, byte[] domainName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeByteArray(domainName);
                    // enableDomainNameCheck_SSL is code 24 on the wire, offset 23.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_enableDomainNameCheck_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().enableDomainNameCheck_SSL(sessionId, domainName);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // domainName is refilled from the reply.
                    _reply.readByteArray(domainName);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int connect(int sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // The wait for the service's reply happens inside this transact, since flags 0
                    // makes it a two-way call.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_connect, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().connect(sessionId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int pending(int sessionId, int[] length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // length is sent with its current contents; a one-element array gives one slot
                    // back.
                    _data.writeIntArray(length);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_pending, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().pending(sessionId, length);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Copies the service's values into the caller's length array after the status.
                    _reply.readIntArray(length);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int read(int sessionId, byte[] out) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // The read buffer is sent whole. Example: new byte[1024] carries 1024 bytes
                    // out and 1024 back, however many the service actually filled.
                    _data.writeByteArray(out);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_read, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().read(sessionId, out);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // Fills out from the reply. Nothing in this layer marks how many of those
                    // bytes are meaningful beyond what the returned int conveys.
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int write(int sessionId, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // The write payload goes out in one Parcel together with the session id.
                    _data.writeByteArray(data);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_write, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().write(sessionId, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // After the call the caller's data array holds the service's copy.
                    _reply.readByteArray(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int disconnect(int sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_disconnect, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().disconnect(sessionId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getErrorMessage(int sessionId, byte[] out) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeByteArray(out);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getErrorMessage, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getErrorMessage(sessionId, out);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The caller's error buffer receives the service's bytes.
                    _reply.readByteArray(out);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getSession_SSL(int sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSession_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSession_SSL(sessionId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int useSecureRenegotiation(int sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_useSecureRenegotiation, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().useSecureRenegotiation(sessionId);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setSocket(int sessionId, byte[] socketInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    _data.writeByteArray(socketInfo);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setSocket, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().setSocket(sessionId, socketInfo);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // socketInfo is refilled from the reply, like the other byte[] arguments.
                    _reply.readByteArray(socketInfo);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int free_SSL(int sessionId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(sessionId);
                    // free_SSL is code 34, the highest in this interface.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_free_SSL, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().free_SSL(sessionId);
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
             * Process-wide fallback shared by every Proxy, consulted on each call whose transact
             * returns false. It is null until setDefaultImpl stores one.
             */
            public static ISTLSAPI sDefaultImpl;
        }

        /**
         * Stores impl once per process. A call made after one has been stored throws
         * IllegalStateException. A null impl stores nothing and returns false. The first non-null
         * impl is stored and true is returned. For example, setDefaultImpl(null) followed by
         * setDefaultImpl(x) returns false and then true, because null never counts as set.
         */
        public static boolean setDefaultImpl(ISTLSAPI impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns the stored fallback or null; each Proxy method checks for null before delegating
         * to it.
         */
        public static ISTLSAPI getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
