/*
 * Base for RSA and EC keys. Each operation frames a request as a two-byte command number, a small
 * payload that names the key, and subclass-supplied additional data, then sends it through the
 * inherited dispatch. A subclass hook parses the reply. classID selects the command and limits
 * which operations are allowed: cipher operations are RSA only, sign and verify are EC only.
 * keySet and keyIndex identify the key used by an operation, while keyLocation_KeySet and
 * keyLocation_KeyIndex name where generateKeyPair places a new pair.
 */
package CTOS;

import java.nio.ByteBuffer;


abstract class CtKMS2AsymmetricKey extends CtKMS2Key {
    protected static final int ID_RSA = 1;
    protected static final int ID_EC = 2;

    /**
     * Subclasses set this to ID_RSA or ID_EC; the default of 0 makes every operation throw
     * JAR_ERROR.
     */
    protected int classID = 0;
    protected static final int MaxBufferLen = 4096;
    private byte keyVersion = (byte) 0x00;
    private int keyAttribute = 0x00000000;
    /**
     * Target slot for generateKeyPair, kept apart from the selected keySet/keyIndex used by the
     * other operations.
     */
    private int keyLocation_KeySet = 0, keyLocation_KeyIndex = 0;

    private static final byte ASYMMETRYKEY_PUBLIC = 0x00;
    private static final byte ASYMMETRYKEY_PRIVATE = 0x01;

    private static final String TAG = "CtKMS2AsymmetricKey";

    protected abstract byte[] getAdditionalData_Crypto();

    protected abstract byte[] getAdditionalData_GetPublicKey();

    protected abstract byte[] getAdditionalData_GenKeyPair();

    protected abstract byte[] getAdditionalData_Sign();

    protected abstract byte[] getAdditionalData_Verify();

    protected abstract byte[] parseDispatchOut_CipherData(byte[] input);

    protected abstract byte[] parseDispatchOut_GetAsymmetricKeyInfo(byte[] input);

    protected abstract byte[] parseDispatchOut_GenKeyPairData(byte[] input);

    protected abstract byte[] parseDispatchOut_GetSignData(byte[] input);

    /**
     * Becomes true after a key-info request is dispatched without an exception. It is cleared in
     * generateKeyPair's recovery path and, under the condition in selectKey, when a different key
     * is selected.
     */
    protected boolean isGetPublicKeyInfo = false;

    /**
     * Layout: one zero byte, keySet, keyIndex and the input length as two-byte fields, then the
     * input. For example, 256 input bytes give a 263-byte payload.
     */
    private byte[] generateCipherDataBuffer() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 + (2 + 2 + 2) + inputData.length);

        byteBuffer.put(ASYMMETRYKEY_PUBLIC);
        byteBuffer.put(toByteArray_USHORT(keySet));
        byteBuffer.put(toByteArray_USHORT(keyIndex));
        byteBuffer.put(toByteArray_USHORT(inputData.length));
        byteBuffer.put(inputData);

        return byteBuffer.array();
    }

    /**
     * Fixed 10 bytes: a zero byte, the target key set and index, the version byte, then the
     * four-byte attribute.
     */
    private byte[] generateGenKeyPairBuffer() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(1 + (2 + 2 + 1 + 4));

        byteBuffer.put(ASYMMETRYKEY_PUBLIC);
        byteBuffer.put(toByteArray_USHORT(keyLocation_KeySet));
        byteBuffer.put(toByteArray_USHORT(keyLocation_KeyIndex));
        byteBuffer.put(keyVersion);
        byteBuffer.put(toByteArray_UINT(keyAttribute));

        return byteBuffer.array();
    }

    /**
     * Five bytes: a zero byte followed by the selected keySet and keyIndex. The sign and verify
     * builders below produce the same layout.
     */
    private byte[] generateGetPublicKeyBuffer() {
        int payloadLen = 1 + (2 + 2);
        ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLen);

        byteBuffer.put(ASYMMETRYKEY_PUBLIC);
        byteBuffer.put(toByteArray_USHORT(keySet));
        byteBuffer.put(toByteArray_USHORT(keyIndex));

        return byteBuffer.array();
    }

    private byte[] generateGenSignBuffer() {
        int payloadLen = 1 + (2 + 2);
        ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLen);

        byteBuffer.put(ASYMMETRYKEY_PUBLIC);
        byteBuffer.put(toByteArray_USHORT(keySet));
        byteBuffer.put(toByteArray_USHORT(keyIndex));

        return byteBuffer.array();
    }

    private byte[] generateGenVerifyBuffer() {
        int payloadLen = 1 + (2 + 2);
        ByteBuffer byteBuffer = ByteBuffer.allocate(payloadLen);

        byteBuffer.put(ASYMMETRYKEY_PUBLIC);
        byteBuffer.put(toByteArray_USHORT(keySet));
        byteBuffer.put(toByteArray_USHORT(keyIndex));

        return byteBuffer.array();
    }

    @Override
    public void selectKey(int KeySet, int KeyIndex) throws CtKMS2Exception {
        super.selectKey(KeySet, KeyIndex);
        if (this.keySet != KeySet && this.keyIndex != KeyIndex)
            isGetPublicKeyInfo = false;
    }

    public final void setKeyVersion(byte KeyVersion) {
        this.keyVersion = KeyVersion;
    }

    public final void setKeyAttribute(int KeyAttribute) {
        this.keyAttribute = KeyAttribute;
    }

    public final void setKeyLocation(int KeySet, int KeyIndex) {
        this.keyLocation_KeySet = KeySet;
        this.keyLocation_KeyIndex = KeyIndex;
    }

    /**
     * Shared by encrypt and decrypt; only the trailing flag byte differs (0 or 1).
     */
    private byte[] cipherDate(byte Flag) throws CtKMS2Exception {
        int command = 6;
        byte[] payload;
        byte[] additionalData;

        if (classID != ID_RSA)
            throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);

        payload = generateCipherDataBuffer();
        additionalData = getAdditionalData_Crypto();

        // The command (2) + payload + additional data + flag (1). With a 263-byte payload and 0
        // bytes of additional data, 266 bytes are sent.
        int length = 2 + payload.length + additionalData.length + 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);

        byteBuffer.put(toByteArray_USHORT(command));
        byteBuffer.put(payload);
        byteBuffer.put(additionalData);
        byteBuffer.put(Flag);

        // Passes 514 here, while the other operations pass MaxBufferLen.
        byte[] result = super.dispatch(byteBuffer.array(), 514);
        outputData = parseDispatchOut_CipherData(result);

        return outputData;
    }

    public byte[] encryptByPublicKey() throws CtKMS2Exception {
        return cipherDate(ASYMMETRYKEY_PUBLIC);
    }

    public byte[] decryptByPrivateKey() throws CtKMS2Exception {
        return cipherDate(ASYMMETRYKEY_PRIVATE);
    }

    protected byte[] getAsymmetricKeyInfo() throws CtKMS2Exception {
        int command;
        ByteBuffer byteBuffer;


        CtKMS2Log.d(TAG, "isGetPublicKeyInfo: " + isGetPublicKeyInfo);
        // RSA uses command 5 and EC uses command 32; any other classID is rejected before anything
        // is sent.
        switch (classID) {
            case ID_RSA: {
                command = 5;
            }
            break;
            case ID_EC:
                command = 32;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }

        byte[] payload = generateGetPublicKeyBuffer();
        byte[] additionalData = getAdditionalData_GetPublicKey();

        byteBuffer = ByteBuffer.allocate(2 + payload.length + additionalData.length);

        byteBuffer.put(toByteArray_USHORT(command));
        byteBuffer.put(payload);
        byteBuffer.put(additionalData);

        byte[] result = super.dispatch(byteBuffer.array(), MaxBufferLen);

        // Reached only when dispatch returned without throwing.
        isGetPublicKeyInfo = true;

        return parseDispatchOut_GetAsymmetricKeyInfo(result);
    }

    public byte[] generateKeyPair() throws CtKMS2Exception {
        int command, length;
        ByteBuffer byteBuffer;

        switch (classID) {
            case ID_RSA:
                command = 23;
                break;
            case ID_EC:
                command = 31;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }

        byte[] payload = generateGenKeyPairBuffer();
        byte[] additionalData = getAdditionalData_GenKeyPair();

        // Always true here, because the switch above already threw for any other classID.
        if (classID == ID_RSA || classID == ID_EC) {
            length = 2 + 4 + payload.length + additionalData.length;
            byteBuffer = ByteBuffer.allocate(length);

            // extra header in front of the command for key pair generation
            byteBuffer.put(toByteArray_USHORT(0xAAAA));
            // The two-byte command follows a four-byte prefix made of two two-byte values.
            byteBuffer.put(toByteArray_USHORT(8 * 15));
            byteBuffer.put(toByteArray_USHORT(command));
            byteBuffer.put(payload);
            byteBuffer.put(additionalData);
        } else {
            length = 2 + payload.length + additionalData.length;
            byteBuffer = ByteBuffer.allocate(length);

            byteBuffer.put(toByteArray_USHORT(command));
            byteBuffer.put(payload);
            byteBuffer.put(additionalData);
        }

        try {
            byte[] output2 = super.dispatch(byteBuffer.array(), MaxBufferLen);
            outputData = parseDispatchOut_GenKeyPairData(output2);
        } catch (CtKMS2Exception e) {
            int code = e.getErrorCode();
            String message = e.getMessage();

            CtKMS2Log.d(TAG, message + "[" + Integer.toHexString(code).toUpperCase() + "]");

            // For RSA, a failure whose message names RSAKey_KeyPairGenerate is not final. The key
            // at the generation target is selected and its public key info is read.
            if (classID == ID_RSA && message.contains("RSAKey_KeyPairGenerate")) {
                // Calls the parent selectKey directly, so the selected key stays switched to the
                // new pair after this method returns.
                super.selectKey(keyLocation_KeySet, keyLocation_KeyIndex);
                isGetPublicKeyInfo = false;

                // read the public key of the new pair until the generation error is gone
                do {
                    try {
                        outputData = getAsymmetricKeyInfo();
                        // An empty message marks success, which both ends the loop and skips the
                        // rethrow below.
                        message = "";
                    } catch (CtKMS2Exception e2) {
                        code = e2.getErrorCode();
                        message = e2.getMessage();
                        CtKMS2Log.d(TAG, message + "[" + Integer.toHexString(code).toUpperCase() + "]");
                    }
                } while (message.contains("RSAKey_KeyPairGenerate"));
            }

            // Any other failure, or a recovery that ended with a different error, is rethrown with
            // its last code and message.
            if (!message.equals(""))
                throw new CtKMS2Exception(code, message);
        }

        return outputData;
    }

    public byte[] sign() throws CtKMS2Exception {
        int command;
        byte[] payload;
        byte[] additionalData;
        ByteBuffer byteBuffer;

        switch (classID) {
            case ID_EC:
                command = 34;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }

        payload = generateGenSignBuffer();
        additionalData = getAdditionalData_Sign();

        byteBuffer = ByteBuffer.allocate(2 + payload.length + additionalData.length);

        byteBuffer.put(toByteArray_USHORT(command));
        byteBuffer.put(payload);
        byteBuffer.put(additionalData);

        byte[] result = super.dispatch(byteBuffer.array(), MaxBufferLen);

        outputData = parseDispatchOut_GetSignData(result);

        return outputData;
    }

    public boolean verify() throws CtKMS2Exception {
        int command;
        byte[] payload;
        byte[] additionalData;
        ByteBuffer byteBuffer;
        boolean isSuccess;

        switch (classID) {
            case ID_EC:
                command = 35;
                break;
            default:
                throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
        }

        payload = generateGenVerifyBuffer();
        additionalData = getAdditionalData_Verify();

        byteBuffer = ByteBuffer.allocate(2 + payload.length + additionalData.length);

        byteBuffer.put(toByteArray_USHORT(command));
        byteBuffer.put(payload);
        byteBuffer.put(additionalData);

        try {
            // Dispatched without an output length, because only success or failure matters here.
            super.dispatch(byteBuffer.array());
            isSuccess = true;
        } catch (CtKMS2Exception e) {
            switch (e.getErrorCode()) {
                // A mismatching signature is returned as false; any other code is rethrown with
                // its code only.
                case CtKMS2Exception.KEY_VERIFY_INCORRECT:
                    isSuccess = false;
                    break;
                default:
                    throw new CtKMS2Exception(e.getErrorCode());
            }
        }

        return isSuccess;
    }
}
