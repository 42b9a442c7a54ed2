/*
 * Represents an elliptic-curve key held by the KMS2 service. It fills in request payloads for
 * key-pair generation, signing, verification and ECDH, and turns the service's length-prefixed
 * replies into byte forms for the caller. Public keys are kept in a Point and handed out as 0x04
 * followed by x and y, and signatures come back as DER sequences built by Signature. curveID,
 * hashType, inputData and r/s are shared state: setters fill them before the getAdditionalData
 * methods read them. getCurve and getPublicKey fetch key info from the service only while
 * isGetPublicKeyInfo is false.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2ECKey extends CtKMS2AsymmetricKey {
    public static final int CURVE_ID_SECP192_K1 = 0;
    public static final int CURVE_ID_SECP192_R1 = 1;
    public static final int CURVE_ID_SECP224_R1 = 3;
    public static final int CURVE_ID_SECP256_K1 = 4;
    public static final int CURVE_ID_SECP256_R1 = 5;
    public static final int CURVE_ID_SECP384_R1 = 6;
    public static final int CURVE_ID_SECP521_R1 = 7;
    public static final int ECDSA_HASHTYPE_NULL = 0;
    public static final int ECDSA_HASHTYPE_SHA1 = 1;
    public static final int ECDSA_HASHTYPE_SHA256 = 2;
    public static final int ATTR_EC_DSA_SIGN = 8192;
    public static final int ATTR_EC_DSA_VERIFY = 16384;
    public static final int ATTR_EC_DH = 4096;
    private static final String TAG = "CtKMS2ECKey";
    /**
     * Defaults to CURVE_ID_SECP256_R1. It is overwritten by setCurve and by every key-info reply.
     */
    private int curveID;
    private int hashType;
    private byte[] signature;
    /**
     * Cached public key, empty until a key-generation or key-info reply is parsed.
     */
    private Point publicKey;
    /**
     * r and s for the next verify request, stored as copies by setVerifyRS.
     */
    public byte[] r;
    public byte[] s;
    /**
     * Last ECDH result, which generateSharedSecret also returns.
     */
    private byte[] sharedSecret;

    public CtKMS2ECKey() {
        this.curveID = CURVE_ID_SECP256_R1;
        this.hashType = ECDSA_HASHTYPE_NULL;
        this.signature = new byte[0];
        this.publicKey = new Point();
        this.r = new byte[0];
        this.s = new byte[0];
        this.sharedSecret = new byte[0];
        this.classID = 2;
    }

    public CtKMS2ECKey(int _keySet, int _keyIndex) throws CtKMS2Exception {
        this.curveID = CURVE_ID_SECP256_R1;
        this.hashType = ECDSA_HASHTYPE_NULL;
        this.signature = new byte[0];
        this.publicKey = new Point();
        this.r = new byte[0];
        this.s = new byte[0];
        this.sharedSecret = new byte[0];
        this.classID = 2;
        // Every field, including classID 2, is set before selectKey runs.
        super.selectKey(_keySet, _keyIndex);
    }

    /**
     * Crypto, public-key and key-info requests carry no EC-specific payload, and the plain cipher
     * reply parser yields an empty result.
     */
    protected byte[] getAdditionalData_Crypto() {

        return new byte[0];
    }

    protected byte[] getAdditionalData_GetPublicKey() {
        return new byte[0];
    }

    protected byte[] parseDispatchOut_CipherData(byte[] output) {
        return new byte[0];
    }

    protected byte[] getAdditionalData_GetAsymmetricKeyInfo() {
        return new byte[0];
    }

    /**
     * The payload is the byte 5 followed by the two-byte curveID, so the curve must be set before
     * the request is built.
     */
    protected byte[] getAdditionalData_GenKeyPair() {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.put((byte) 5);
        buffer.put(toByteArray_USHORT(this.curveID));
        return buffer.array();
    }

    /**
     * Sign payload: hashType as one byte, a two-byte input length, then inputData. A 32-byte
     * digest gives 35 bytes.
     */
    protected byte[] getAdditionalData_Sign() {

        ByteBuffer buffer = ByteBuffer
                .allocate(3 + this.inputData.length);
        buffer.put(toBYTE(this.hashType));
        buffer.put(toByteArray_USHORT(this.inputData.length));
        buffer.put(this.inputData);
        return buffer.array();
    }

    /**
     * Extends the sign layout with length-prefixed r and s. A 32-byte digest with 32-byte r and s
     * gives 1 + 2 + 32 + 2 + 32 + 2 + 32 = 103 bytes.
     */
    protected byte[] getAdditionalData_Verify() {

        ByteBuffer buffer = ByteBuffer
                .allocate(1 + 2 + 2 + 2 + this.inputData.length + this.r.length
                        + this.s.length);
        buffer.put(toBYTE(this.hashType));
        buffer.put(toByteArray_USHORT(this.inputData.length));
        buffer.put(this.inputData);
        buffer.put(toByteArray_USHORT(this.r.length));
        buffer.put(this.r);
        buffer.put(toByteArray_USHORT(this.s.length));
        buffer.put(this.s);
        return buffer.array();
    }

    /**
     * Reply layout is [2-byte x length][x][2-byte y length][y]. For 32-byte coordinates, x is
     * bytes 2..33, the y length is at 34 and y is bytes 36..67, and the returned point is 65
     * bytes.
     */
    protected byte[] parseDispatchOut_GenKeyPairData(byte[] output) {
        short xLength = toShort16(output, 0);
        this.publicKey.x = Arrays.copyOfRange(output, 2, 2 + xLength);
        short yLength = toShort16(output, 2 + xLength);
        this.publicKey.y = Arrays.copyOfRange(output, 4 + xLength,
                4 + xLength + yLength);
        return this.publicKey.getBytes();
    }

    /**
     * Same layout as key generation but preceded by a two-byte curve ID that replaces curveID, so
     * every offset shifts by two.
     */
    protected byte[] parseDispatchOut_GetAsymmetricKeyInfo(byte[] output) {
        this.curveID = toShort16(output, 0);
        short xLength = toShort16(output, 2);
        this.publicKey.x = Arrays.copyOfRange(output, 4, 4 + xLength);
        short yLength = toShort16(output, 4 + xLength);
        this.publicKey.y = Arrays.copyOfRange(output, 6 + xLength,
                6 + xLength + yLength);
        return this.publicKey.getBytes();
    }

    /**
     * Reads length-prefixed r and s, then re-encodes them as DER through Signature.getBytes.
     */
    protected byte[] parseDispatchOut_GetSignData(byte[] output) {
        Signature sin = new Signature();
        short rLength = toShort16(output, 0);
        sin.r = Arrays.copyOfRange(output, 2, 2 + rLength);
        short sLength = toShort16(output, 2 + rLength);
        sin.s = Arrays.copyOfRange(output, 4 + rLength, 4 + rLength
                + sLength);
        return sin.getBytes();
    }

    public final int getCurve() throws CtKMS2Exception {
        CtKMS2Log.d("CtKMS2ECKey",
                "EC super.keySet: " + new Integer(super.keySet));
        CtKMS2Log.d("CtKMS2ECKey",
                "EC super.keyIndex: " + new Integer(super.keyIndex));
        // Key info is loaded here so curveID reflects the stored key rather than the constructor
        // default.
        if (!isGetPublicKeyInfo) {
            super.getAsymmetricKeyInfo();
        }
        return this.curveID;
    }

    public final byte[] getPublicKey() throws CtKMS2Exception {
        if (!isGetPublicKeyInfo) {
            super.getAsymmetricKeyInfo();
        }
        return this.publicKey.getBytes();
    }

    public final byte[] generateKeyPair(int _curveID)
            throws CtKMS2Exception {
        // setCurve runs first because getAdditionalData_GenKeyPair writes curveID into the
        // request.
        this.setCurve(_curveID);
        return super.generateKeyPair();
    }

    @Deprecated
    public final void setCurve(int _curveID) {
        this.curveID = _curveID;
    }

    public final void setHashType(byte _hashType) {
        this.hashType = _hashType;
    }

    /**
     * Copies both arrays, so later changes to the caller's arrays do not alter the verify request.
     * Null arguments throw NullPointerException.
     */
    public final void setVerifyRS(byte[] _r, byte[] _s) {
        this.r = Arrays.copyOfRange(_r, 0, _r.length);
        this.s = Arrays.copyOfRange(_s, 0, _s.length);
    }

    @Deprecated
    public final byte[] generateKeyPair() throws CtKMS2Exception {
        return this.generateKeyPair(this.curveID);
    }

    public final byte[] generateSharedSecret(byte[] peerpublickey)
            throws CtKMS2Exception {
        // Throws JAVAKMS_INVALID unless the peer key starts with the 0x04 prefix.
        Point peerPublickey = new Point(peerpublickey);
        ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 2 + 2 + 2
                + peerPublickey.x.length + 2 + peerPublickey.y.length);

        // Request 33 carries class byte 0, the key slot, and the peer x and y each with a two-byte
        // length.
        buffer.put(toByteArray_USHORT(33));
        buffer.put((byte) 0);
        buffer.put(toByteArray_USHORT(this.keySet));
        buffer.put(toByteArray_USHORT(this.keyIndex));
        buffer.put(toByteArray_USHORT(peerPublickey.x.length));
        buffer.put(peerPublickey.x);
        buffer.put(toByteArray_USHORT(peerPublickey.y.length));
        buffer.put(peerPublickey.y);
        byte[] buf = this.dispatch(buffer.array(), 4096);
        // The reply is [2-byte length][secret]. A length of 32 gives bytes 2..33, which replace
        // sharedSecret.
        this.sharedSecret = Arrays.copyOfRange(buf, 2, 2 + toShort16(buf, 0));
        return this.sharedSecret;
    }

    private class Point {
        public byte[] x;
        public byte[] y;

        public Point() {
            this.x = new byte[0];
            this.y = new byte[0];
        }

        public Point(byte[] _value) throws CtKMS2Exception {
            this.x = new byte[0];
            this.y = new byte[0];
            // Only the 0x04 prefix is accepted, and the remaining bytes are halved. 65 bytes give
            // 32-byte x and y; with 66 bytes the final byte is ignored. An empty array throws
            // ArrayIndexOutOfBoundsException.
            if (_value[0] == 4) {
                int coordinateLength = (_value.length - 1) / 2;
                this.x = Arrays.copyOfRange(_value, 1, 1 + coordinateLength);
                this.y = Arrays.copyOfRange(_value, 1 + coordinateLength, 1 + coordinateLength + coordinateLength);
            } else {
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID, "point is Incorrect");
            }
        }

        /**
         * Inverse of the parsing constructor: 0x04, then x, then y.
         */
        public byte[] getBytes() {
            ByteBuffer buffer = ByteBuffer
                    .allocate(1 + this.x.length + this.y.length);
            buffer.put((byte) 4);
            buffer.put(this.x);
            buffer.put(this.y);
            return buffer.array();
        }
    }

    /**
     * ECDSA signature held as raw r and s, convertible to and from a DER SEQUENCE of two INTEGERs.
     */
    private class Signature {
        public byte[] r;
        public byte[] s;

        public Signature() {
            this.r = new byte[0];
            this.s = new byte[0];
        }

        public Signature(byte[] der) throws CtKMS2Exception {
            this.r = new byte[0];
            this.s = new byte[0];
            int index = 0, rlen = 0, slen = 0;
            if (der[index] != 0x30)
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                        "signature is Incorrect");
            else {
                // A length byte with the high bit set is treated as the 0x81 long form. index
                // moves by one so that der[index + 1] is the actual length.
                if ((der[index + 1] & 0x80) != 0) {
                    index++;
                }
                // The stated length must equal the array length minus two, and the first element
                // must be an INTEGER (tag 2). For 30 44 02 20 <32 bytes> 02 20 <32 bytes>, a
                // 70-byte array, 0x44 = 68 passes. rlen 32 is read at index 3, r is bytes 4..35
                // and s is bytes 38..69.
                if (der[index + 1] == (der.length - 2) && der[index + 2] == 2) {
                    index = index + 3;
                    rlen = der[index++];
                    if (der[index + rlen] == 2) {
                        // A leading 0x00 is DER sign padding and is dropped, keeping only the
                        // magnitude bytes. s is handled the same way.
                        if (der[index] != 0x00) {
                            this.r = Arrays.copyOfRange(der, index, index
                                    + der[index - 1]);
                        } else {
                            this.r = Arrays.copyOfRange(der, index + 1, index
                                    + der[index - 1]);
                        }
                        index = index + rlen;
                        if (der[index + 2] != 0x00) {
                            this.s = Arrays.copyOfRange(der, index + 2, index
                                    + der[index + 1] + 2);
                        } else {
                            this.s = Arrays.copyOfRange(der, index + 3, index
                                    + der[index + 1] + 2);
                        }
                    } else {
                        throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                                "signature is Incorrect");
                    }
                } else {
                    throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                            "signature is Incorrect");
                }

            }
        }

        public byte[] getBytes() {
            ByteBuffer buffer;
            // Six header bytes (SEQUENCE tag and length, two INTEGER tags and lengths) plus r and
            // s. One more byte is added for each value whose leading bit is set, since it needs a
            // 0x00 pad to stay positive. Two 32-byte values with high bits give 72, encoded as 30
            // 46 02 21 00 r 02 21 00 s. r and s must be non-empty.
            int size = 1 + 1 + 1 + this.r.length + 1 + 1 + 1 + this.s.length;
            if ((this.r[0] & 0x80) != 0) {
                size++;
            }
            if ((this.s[0] & 0x80) != 0) {
                size++;
            }
            // Below 128 the content length fits one short-form byte; otherwise the 0x81 long form
            // adds one byte to the allocation.
            if (size < 128) {
                buffer = ByteBuffer.allocate(size);
                buffer.put((byte) 0x30);
                buffer.put(CtKMS2Object.toBYTE(size - 2));
            } else {
                buffer = ByteBuffer.allocate(size + 1);
                buffer.put((byte) 0x30);
                buffer.put((byte) 0x81);
                buffer.put(CtKMS2Object.toBYTE(size - 2));
            }
            buffer.put((byte) 2);
            if ((this.r[0] & 0x80) != 0) {
                buffer.put(CtKMS2Object.toBYTE(this.r.length + 1));
                buffer.put((byte) 0x0);
            } else
                buffer.put(CtKMS2Object.toBYTE(this.r.length));
            buffer.put(this.r);
            buffer.put((byte) 2);
            if ((this.s[0] & 0x80) != 0) {
                buffer.put(CtKMS2Object.toBYTE(this.s.length + 1));
                buffer.put((byte) 0x0);
            } else
                buffer.put(CtKMS2Object.toBYTE(this.s.length));
            buffer.put(this.s);

            return buffer.array();
        }
    }
}
