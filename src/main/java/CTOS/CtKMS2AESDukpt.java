/*
 * AES DUKPT key variant of CtKMS2Dukpt. It tags itself with class id 4 and stores a derived key
 * type and usage, which are appended to the crypto request data built by the parent. The setters
 * must run before the crypto call that uses them, because getAdditionalData_Crypto reads both
 * fields when the request is built.
 */
package CTOS;

import java.nio.ByteBuffer;


public class CtKMS2AESDukpt extends CtKMS2Dukpt {
    public static final int DerivedKeyType_2TDEA = 0;
    public static final int DerivedKeyType_3TDEA = 1;
    public static final int DerivedKeyType_AES128 = 2;
    public static final int DerivedKeyType_AES192 = 3;
    public static final int DerivedKeyType_AES256 = 4;

    public static final int DerivedKeyUsage_PINEncryption = 1;
    public static final int DerivedKeyUsage_MessageAuthenticationGeneration = 2;
    public static final int DerivedKeyUsage_MessageAuthenticationVerification = 3;
    public static final int DerivedKeyUsage_MessageAuthenticationBothWays = 4;
    public static final int DerivedKeyUsage_DataEncryptionEncrypt = 5;
    public static final int DerivedKeyUsage_DataEncryptionDecrypt = 6;
    public static final int DerivedKeyUsage_DataEncryptionBothWays = 7;

    /**
     * Both start at 0, which matches none of the usage constants; type 0 is DerivedKeyType_2TDEA.
     */
    private int derivedKeyUsage = 0, derivedKeyType = 0;

    private static final String TAG = "CtKMS2AESDukpt";

    public CtKMS2AESDukpt() {
        // classID is set before any request is built; the second constructor sets it before
        // selectKey runs.
        classID = 4;
    }

    public CtKMS2AESDukpt(int KeySet, int KeyIndex) throws CtKMS2Exception {
        classID = 4;
        super.selectKey(KeySet, KeyIndex);
    }

    @Override
    protected byte[] getAdditionalData_Crypto() {
        byte[] data = super.getAdditionalData_Crypto();
        // Two extra bytes follow the parent's data: usage first, then type, each narrowed by
        // toBYTE.
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length + 2);

        byteBuffer.put(data);

        byteBuffer.put(toBYTE(derivedKeyUsage));
        byteBuffer.put(toBYTE(derivedKeyType));

        return byteBuffer.array();
    }

    /**
     * The parameters arrive as type then usage, but the wire order in getAdditionalData_Crypto is
     * usage then type.
     */
    public final void setDerivedKey(int derivedkeytype, int derivedkeyusage) {
        derivedKeyType = derivedkeytype;
        derivedKeyUsage = derivedkeyusage;
    }

    public final void setDerivedKeyType(int derivedkeytype) {
        derivedKeyType = derivedkeytype;
    }

    public final void setDerivedKeyUsage(int derivedkeyusage) {
        derivedKeyUsage = derivedkeyusage;
    }
}
