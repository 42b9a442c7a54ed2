/*
 * Connects a client to the kiosk service in another process through one Binder, and lets the
 * service answer it. A client turns an IBinder into this interface with Stub.asInterface. Each
 * call on the resulting Proxy writes the interface token and its arguments into a Parcel, sends
 * them under the method's code, and then reads back either the service's exception or the result.
 * On the service side, Stub.onTransact checks the token, reads the same arguments in the same
 * order, runs the service's own method and writes the reply. The only state kept between calls is
 * the remote binder the Proxy holds.
 */
package com.lanlavia.jawskiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.List;

/**
 * Main Binder interface of the JAWS Kiosk service, the one JAWSServiceConnector binds to. Each
 * method has one fixed transaction code, FIRST_CALL_TRANSACTION plus its place in the list below,
 * and both ends must agree on the codes and the descriptor. Callback interfaces travel as binders.
 */
public interface IJAWSAidlInterface extends IInterface {
    /**
     * The service extends this abstract class and supplies the interface methods. The Stub object
     * is itself the Binder, and onTransact routes each incoming code to one of those methods.
     */
    abstract class Stub extends Binder implements IJAWSAidlInterface {
        /**
         * Every Proxy call writes this string as its interface token, and every onTransact case
         * checks it with enforceInterface. attachInterface and queryLocalInterface also use it as
         * their key, so two ends holding different strings reject each other's calls.
         */
        private static final String DESCRIPTOR = "com.lanlavia.jawskiosk.IJAWSAidlInterface";

        /**
         * IBinder.FIRST_CALL_TRANSACTION is 1, so isConnectionAllowed travels as 1, getPid as 1 +
         * 4 = 5 and enableWelcomeMessage as 1 + 40 = 41. Codes are matched by number alone.
         * Inserting a method before the last one, or reordering these, shifts every later code.
         * The other end, if it keeps the old numbering, would then run the wrong method and read
         * the arguments under the wrong layout.
         */
        static final int TRANSACTION_isConnectionAllowed = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerServiceDownStream = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getSuportSDKVersion = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getMinSuportSDKVersion = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_startSession = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stopSession = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_terminateSession = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_pauseJAWSSession = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_resumeJAWSSession = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_say = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_sayText = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getSupportedLanguages = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getInstalledLanguages = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_changeLanguage = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_setDefaultLanguage = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_removeLanguageSettings = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_setPrivacyScreen = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_getPrivacyScreenStatus = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_prepareForNewSettings = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_prepareForNewSettingsAPI = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_write = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_applySettings = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_applySettingsWithOption = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_applySettingWithListener = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_applySettingWithListenerParams = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getSettings = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_getJAWSSettings = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_getDiagnostics = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_registerUserInactivityListener = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_unRegisterUserInactivityListener = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_subscribeToUserAccessibilityInteractions = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_unSubscribeFromAccessibilityInteractions = (IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_registerSessionConfigFetchers = (IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_unRegisterSessionConfigFetchers = (IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_getInstalledVoices = (IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_setDefaultVoice = (IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_setTutorVoice = (IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_uninstallVoices = (IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_setWelcomeMessage = (IBinder.FIRST_CALL_TRANSACTION + 39);
        /**
         * This is the highest code in use, so the next method added without disturbing the others
         * takes FIRST_CALL_TRANSACTION + 41.
         */
        static final int TRANSACTION_enableWelcomeMessage = (IBinder.FIRST_CALL_TRANSACTION + 40);

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // object itself. asInterface relies on that to skip parceling when client and service
            // share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Picks how the binder will be called. Null stays null. A binder in this process whose
         * local interface is an IJAWSAidlInterface is returned as is, and anything else is wrapped
         * in a new Proxy. With a local object, calls are plain Java calls, so arguments are never
         * written to a Parcel.
         */
        public static IJAWSAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder that lives in another process has no local interface here, so this yields
            // null, fails the instanceof test below and ends on the Proxy path.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IJAWSAidlInterface) {
                return (IJAWSAidlInterface) iin;
            }
            // A fresh Proxy is made on each call. It holds nothing but the binder, so two Proxies
            // for the same binder behave the same way.
            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder. This is the object a service hands out, and what goes into a
         * Parcel when a Stub is sent as an argument.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a Binder thread of the service process for each incoming call. Every case
         * mirrors one Proxy method: it checks the token, reads the arguments in the order the
         * Proxy wrote them, and calls the abstract method on this object. It then writes the
         * no-exception marker and the result, and returns true to report the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR and no token check, so
                // a peer can learn which interface the binder serves before making any other call.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isConnectionAllowed: {
                    // Throws when the incoming token differs from DESCRIPTOR, before any argument
                    // is read, so a Parcel laid out for another interface is never decoded as one
                    // of these calls.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isConnectionAllowed();
                    // The marker must come before the result, because the Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false. The Proxy reads any
                    // nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerServiceDownStream: {
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder is turned back into the callback type by that type's own
                    // Stub.asInterface. The service therefore gets an object whose calls go back
                    // into the client.
                    IServiceDownStreamInterface _arg0 = IServiceDownStreamInterface.Stub.asInterface(data.readStrongBinder());
                    this.registerServiceDownStream(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSuportSDKVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getSuportSDKVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getMinSuportSDKVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMinSuportSDKVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPid: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_startSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.startSession();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_stopSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.stopSession();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_terminateSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.terminateSession();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_pauseJAWSSession: {
                    data.enforceInterface(DESCRIPTOR);
                    IJAWSPauseListener _arg0 = IJAWSPauseListener.Stub.asInterface(data.readStrongBinder());
                    int _result = this.pauseJAWSSession(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_resumeJAWSSession: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.resumeJAWSSession();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_say: {
                    data.enforceInterface(DESCRIPTOR);
                    // The message is read with TextUtils' CharSequence creator, the counterpart of
                    // TextUtils.writeToParcel on the Proxy side. Reading it with readString
                    // instead would misplace _arg1 and every field after it.
                    CharSequence _arg0 = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
                    String _arg1 = data.readString();
                    int _result = this.say(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_sayText: {
                    data.enforceInterface(DESCRIPTOR);
                    CharSequence _arg0 = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
                    String _arg1 = data.readString();
                    int _result = this.sayText(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSupportedLanguages: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = this.getSupportedLanguages();
                    reply.writeNoException();
                    // A null list is written with a marker that the Proxy's createStringArrayList
                    // turns back into null, so the client can get null as well as an empty list.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getInstalledLanguages: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = this.getInstalledLanguages();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_changeLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.changeLanguage(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setDefaultLanguage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.setDefaultLanguage(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_removeLanguageSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.removeLanguageSettings(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPrivacyScreen: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as an int written by the Proxy as 1 or 0. Any nonzero value
                    // counts as true here.
                    boolean _arg0 = data.readInt() != 0;
                    int _result = this.setPrivacyScreen(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPrivacyScreenStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPrivacyScreenStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // This method returns nothing, yet the reply still carries the marker, so the
                // Proxy's readException sees a normal return.
                case TRANSACTION_prepareForNewSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    this.prepareForNewSettings();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareForNewSettingsAPI: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.prepareForNewSettingsAPI();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_write: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length-prefixed array the Proxy wrote with
                    // writeByteArray. A null array sent by the client arrives here as null, and an
                    // empty one as a zero-length array.
                    byte[] _arg0 = data.createByteArray();
                    boolean _result = this.write(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_applySettings: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.applySettings();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_applySettingsWithOption: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.applySettingsWithOption(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_applySettingWithListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    IApplySettingsInterface _arg1 = IApplySettingsInterface.Stub.asInterface(data.readStrongBinder());
                    this.applySettingWithListener(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_applySettingWithListenerParams: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    IApplySettingsInterface _arg1 = IApplySettingsInterface.Stub.asInterface(data.readStrongBinder());
                    String _arg2 = data.readString();
                    this.applySettingWithListenerParams(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // The comment string is followed by two int flags, includeAdminPassword first
                    // and includeLicense second, and then the listener binder. Swapping the read
                    // or write order on either side would swap what the two flags mean.
                    boolean _arg1 = data.readInt() != 0;
                    boolean _arg2 = data.readInt() != 0;
                    ISettingsListener _arg3 = ISettingsListener.Stub.asInterface(data.readStrongBinder());
                    this.getSettings(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getJAWSSettings: {
                    data.enforceInterface(DESCRIPTOR);
                    // limit is read as a four-byte int to match the Proxy's writeInt. Reading a
                    // different width would misplace every field after it.
                    int _arg0 = data.readInt();
                    String _result = this.getJAWSSettings(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getDiagnostics: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getDiagnostics();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_registerUserInactivityListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // timeOutMillis is read as a long to match writeLong. Reading it with readInt
                    // would take only part of it and leave the listener binder at the wrong
                    // position.
                    long _arg0 = data.readLong();
                    IJAWSUserInactivityListener _arg1 = IJAWSUserInactivityListener.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerUserInactivityListener(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterUserInactivityListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.unRegisterUserInactivityListener();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_subscribeToUserAccessibilityInteractions: {
                    data.enforceInterface(DESCRIPTOR);
                    IJAWSAccessibilityInteractionInterface _arg0 = IJAWSAccessibilityInteractionInterface.Stub.asInterface(data.readStrongBinder());
                    int _result = this.subscribeToUserAccessibilityInteractions(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unSubscribeFromAccessibilityInteractions: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.unSubscribeFromAccessibilityInteractions();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_registerSessionConfigFetchers: {
                    data.enforceInterface(DESCRIPTOR);
                    ISessionConfigFetchers _arg0 = ISessionConfigFetchers.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerSessionConfigFetchers(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_unRegisterSessionConfigFetchers: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.unRegisterSessionConfigFetchers();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getInstalledVoices: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _result = this.getInstalledVoices(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setDefaultVoice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.setDefaultVoice(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setTutorVoice: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.setTutorVoice(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_uninstallVoices: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.uninstallVoices(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setWelcomeMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _result = this.setWelcomeMessage(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_enableWelcomeMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    int _result = this.enableWelcomeMessage(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            // Codes not matched above go to Binder's own onTransact. That method handles the
            // framework's reserved codes and returns false for any other.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side of the interface, used when the service's binder lives in another process.
         * Its only state is that binder, and every method builds and discards its own Parcels.
         */
        private static class Proxy implements IJAWSAidlInterface {
            /**
             * The service's binder. Every call goes through its transact, and asBinder returns it
             * so the Proxy can itself be written into another Parcel.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this Proxy, so anything that parcels a Proxy
                // sends the service's own binder on.
                return mRemote;
            }

            /**
             * Not part of the interface. It gives code holding a Proxy the same descriptor that
             * the Stub checks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Shows the pattern every Proxy method follows. It takes two Parcels from the pool,
             * writes the token and arguments, and transacts synchronously. It then rethrows any
             * exception the service reported, reads the result, and recycles both Parcels in
             * finally.
             */
            @Override
            public boolean isConnectionAllowed() throws RemoteException {
                // Parcel.obtain draws from a shared pool, which is why both Parcels are recycled
                // when the call ends, whether it succeeds or fails.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first, because enforceInterface on the Stub side reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking two-way call. The calling thread waits until
                    // the service's method has returned and the reply has been filled in.
                    mRemote.transact(TRANSACTION_isConnectionAllowed, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply in place of the
                    // no-exception marker. Only after this step can the result be read.
                    _reply.readException();
                    // The value is read before finally recycles the reply, so the returned boolean
                    // no longer depends on the Parcel.
                    return _reply.readInt() != 0;
                } finally {
                    // The reply is recycled first and then the data Parcel. Both run even when
                    // transact throws RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerServiceDownStream(IServiceDownStreamInterface callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder. Otherwise only its binder crosses,
                    // and the service calls the client back through it.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerServiceDownStream, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSuportSDKVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSuportSDKVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getMinSuportSDKVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getMinSuportSDKVersion, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends only the token, under code 1 + 4 = 5, and reads a single int from the reply.
             */
            @Override
            public int getPid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPid, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int startSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_startSession, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopSession, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int terminateSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_terminateSession, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The listener binder is the only argument. The int result comes back once the
             * service's pauseJAWSSession has returned.
             */
            @Override
            public int pauseJAWSSession(IJAWSPauseListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_pauseJAWSSession, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int resumeJAWSSession() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resumeJAWSSession, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int say(CharSequence message, String speakType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // TextUtils.writeToParcel writes the CharSequence in the form the Stub's
                    // CHAR_SEQUENCE_CREATOR reads. speakType must follow it, in this order.
                    TextUtils.writeToParcel(message, _data, 0);
                    _data.writeString(speakType);
                    mRemote.transact(TRANSACTION_say, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as say, a CharSequence and then a string, under code 1 + 11 = 12 instead
             * of 11. Here the string is speechParams.
             */
            @Override
            public int sayText(CharSequence message, String speechParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    TextUtils.writeToParcel(message, _data, 0);
                    _data.writeString(speechParams);
                    mRemote.transact(TRANSACTION_sayText, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getSupportedLanguages() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getSupportedLanguages, _data, _reply, 0);
                    _reply.readException();
                    // createStringArrayList builds a new ArrayList from the reply. It returns null
                    // if the service wrote a null list.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getInstalledLanguages() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getInstalledLanguages, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * changeLanguage, setDefaultLanguage and removeLanguageSettings share one layout: one
             * string in and one int out. Only their codes tell them apart: 1 + 14 = 15, 16 and 17.
             */
            @Override
            public int changeLanguage(String languageCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(languageCode);
                    mRemote.transact(TRANSACTION_changeLanguage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setDefaultLanguage(String languageCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(languageCode);
                    mRemote.transact(TRANSACTION_setDefaultLanguage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int removeLanguageSettings(String languageCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(languageCode);
                    mRemote.transact(TRANSACTION_removeLanguageSettings, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setPrivacyScreen(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0, which the Stub decodes with readInt() !=
                    // 0.
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_setPrivacyScreen, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPrivacyScreenStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPrivacyScreenStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Even with no return value, the call blocks until the service finishes, and
             * readException still surfaces a failure raised there.
             */
            @Override
            public void prepareForNewSettings() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_prepareForNewSettings, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Differs from prepareForNewSettings only in its code, 1 + 20 = 21 against 20, and in
             * reading back an int result.
             */
            @Override
            public int prepareForNewSettingsAPI() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_prepareForNewSettingsAPI, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean write(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray writes a length before the bytes, so null and empty stay
                    // distinct. The Stub gets null for null and a zero-length array for an empty
                    // one.
                    _data.writeByteArray(data);
                    mRemote.transact(TRANSACTION_write, _data, _reply, 0);
                    _reply.readException();
                    // A nonzero int reads as true, matching the 1 or 0 the Stub writes.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int applySettings() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_applySettings, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int applySettingsWithOption(String mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mode);
                    mRemote.transact(TRANSACTION_applySettingsWithOption, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void applySettingWithListener(String mode, IApplySettingsInterface listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mode);
                    // mode is written before the listener, the order in which the Stub reads them
                    // for code 1 + 24 = 25.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_applySettingWithListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void applySettingWithListenerParams(String mode, IApplySettingsInterface listener, String speechParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mode);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // speechParams is the last of the three fields, after the listener binder,
                    // matching the Stub's reads for code 1 + 25 = 26.
                    _data.writeString(speechParams);
                    mRemote.transact(TRANSACTION_applySettingWithListenerParams, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getSettings(String comment, boolean includeAdminPassword, boolean includeLicense, ISettingsListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(comment);
                    // Both flags travel as ints ahead of the listener, includeAdminPassword first,
                    // in the order the Stub reads them.
                    _data.writeInt(includeAdminPassword ? 1 : 0);
                    _data.writeInt(includeLicense ? 1 : 0);
                    // The listener goes last. The reply carries no value, only the exception
                    // marker.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_getSettings, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getJAWSSettings(int limit) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(limit);
                    mRemote.transact(TRANSACTION_getJAWSSettings, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null when the service returned null, so callers of
                    // getJAWSSettings must allow for that.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDiagnostics() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDiagnostics, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerUserInactivityListener(long timeOutMillis, IJAWSUserInactivityListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // timeOutMillis is written as a long before the listener. The Stub reads it at
                    // the same position with readLong.
                    _data.writeLong(timeOutMillis);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerUserInactivityListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterUserInactivityListener() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unRegisterUserInactivityListener, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int subscribeToUserAccessibilityInteractions(IJAWSAccessibilityInteractionInterface listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_subscribeToUserAccessibilityInteractions, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unSubscribeFromAccessibilityInteractions() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unSubscribeFromAccessibilityInteractions, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerSessionConfigFetchers(ISessionConfigFetchers fetchers) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The fetchers object crosses as a binder like the listeners. A null fetchers
                    // argument is sent as a null binder.
                    _data.writeStrongBinder(fetchers != null ? fetchers.asBinder() : null);
                    mRemote.transact(TRANSACTION_registerSessionConfigFetchers, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int unRegisterSessionConfigFetchers() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unRegisterSessionConfigFetchers, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * One string in and one string out, under code 1 + 35 = 36. A null reply string
             * reaches the caller as null.
             */
            @Override
            public String getInstalledVoices(String languageCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(languageCode);
                    mRemote.transact(TRANSACTION_getInstalledVoices, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * setDefaultVoice, setTutorVoice and uninstallVoices share one layout: a single string
             * in and an int out. Their codes are 37, 38 and 39.
             */
            @Override
            public int setDefaultVoice(String voiceJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(voiceJson);
                    mRemote.transact(TRANSACTION_setDefaultVoice, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setTutorVoice(String voiceJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(voiceJson);
                    mRemote.transact(TRANSACTION_setTutorVoice, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int uninstallVoices(String voiceJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(voiceJson);
                    mRemote.transact(TRANSACTION_uninstallVoices, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Code 1 + 39 = 40, one string in and an int out. enableWelcomeMessage below takes the
             * last code, 41, and sends its flag as an int.
             */
            @Override
            public int setWelcomeMessage(String welcomeMessageJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(welcomeMessageJson);
                    mRemote.transact(TRANSACTION_setWelcomeMessage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int enableWelcomeMessage(boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_enableWelcomeMessage, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Every method declares RemoteException because, through a Proxy, the call can fail in
     * transport, for instance when the service process has died. A direct call on a local Stub has
     * no such transport step.
     */
    boolean isConnectionAllowed() throws RemoteException;

    /**
     * No value returns, but a Proxy call still blocks until the service method finishes.
     */
    void registerServiceDownStream(IServiceDownStreamInterface callback) throws RemoteException;

    int getSuportSDKVersion() throws RemoteException;

    int getMinSuportSDKVersion() throws RemoteException;

    int getPid() throws RemoteException;

    int startSession() throws RemoteException;

    int stopSession() throws RemoteException;

    int terminateSession() throws RemoteException;

    int pauseJAWSSession(IJAWSPauseListener listener) throws RemoteException;

    int resumeJAWSSession() throws RemoteException;

    int say(CharSequence message, String speakType) throws RemoteException;

    int sayText(CharSequence message, String speechParams) throws RemoteException;

    /**
     * Through a Proxy the result is a new ArrayList built from the reply, or null when the service
     * returned null.
     */
    List<String> getSupportedLanguages() throws RemoteException;

    List<String> getInstalledLanguages() throws RemoteException;

    int changeLanguage(String languageCode) throws RemoteException;

    int setDefaultLanguage(String languageCode) throws RemoteException;

    int removeLanguageSettings(String languageCode) throws RemoteException;

    int setPrivacyScreen(boolean enable) throws RemoteException;

    int getPrivacyScreenStatus() throws RemoteException;

    void prepareForNewSettings() throws RemoteException;

    int prepareForNewSettingsAPI() throws RemoteException;

    /**
     * The array crosses with its length, and the boolean answer comes back as an int, any nonzero
     * value meaning true.
     */
    boolean write(byte[] data) throws RemoteException;

    int applySettings() throws RemoteException;

    int applySettingsWithOption(String mode) throws RemoteException;

    void applySettingWithListener(String mode, IApplySettingsInterface listener) throws RemoteException;

    void applySettingWithListenerParams(String mode, IApplySettingsInterface listener, String speechParams) throws RemoteException;

    /**
     * Fields are sent in parameter order: the comment string, the two flags as ints, then the
     * listener binder.
     */
    void getSettings(String comment, boolean includeAdminPassword, boolean includeLicense, ISettingsListener listener) throws RemoteException;

    String getJAWSSettings(int limit) throws RemoteException;

    String getDiagnostics() throws RemoteException;

    /**
     * timeOutMillis is the one long argument in the interface. Both ends write and read it as a
     * long.
     */
    int registerUserInactivityListener(long timeOutMillis, IJAWSUserInactivityListener listener) throws RemoteException;

    int unRegisterUserInactivityListener() throws RemoteException;

    int subscribeToUserAccessibilityInteractions(IJAWSAccessibilityInteractionInterface listener) throws RemoteException;

    int unSubscribeFromAccessibilityInteractions() throws RemoteException;

    int registerSessionConfigFetchers(ISessionConfigFetchers fetchers) throws RemoteException;

    int unRegisterSessionConfigFetchers() throws RemoteException;

    String getInstalledVoices(String languageCode) throws RemoteException;

    int setDefaultVoice(String voiceJson) throws RemoteException;

    int setTutorVoice(String voiceJson) throws RemoteException;

    int uninstallVoices(String voiceJson) throws RemoteException;

    int setWelcomeMessage(String welcomeMessageJson) throws RemoteException;

    int enableWelcomeMessage(boolean enable) throws RemoteException;
}
