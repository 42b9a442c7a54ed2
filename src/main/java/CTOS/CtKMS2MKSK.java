/*
 * Builds the request buffers for cipher and PIN operations on a selected key and parses the
 * replies into ciphertext and a PIN digit count. Each builder writes a fixed field order of single
 * bytes and big-endian 2- or 4-byte values, with the sk bytes behind a length prefix. Each parser
 * reads big-endian length prefixes to slice the payload. Builders read the sk field and the
 * inherited keySet, keyIndex and inputData when they run, so setSK and key selection must come
 * first. The v1 dispatch builders put a 2-byte function ID in front; the binder builders do not.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2MKSK extends CtKMS2SymmetryKey.Inner {

    private static final String TAG = "CtKMS2MKSK";
    /**
     * Starts empty, so every sk length field encodes 0 until setSK is called.
     */
    private byte[] sk = new byte[0];

    public CtKMS2MKSK() {
        // Qualified superclass constructor call for an inner class: each instance gets its own new
        // enclosing CtKMS2SymmetryKey.
        new CtKMS2SymmetryKey().super();
        classID = 2;
    }

    public CtKMS2MKSK(int keySet, int keyIndex) throws CtKMS2Exception {
        new CtKMS2SymmetryKey().super();
        classID = 2;
        // A CtKMS2Exception from selectKey leaves the constructor, so no object is returned.
        super.selectKey(keySet, keyIndex);
    }

    @Override
    protected byte[] getAdditionalData_Crypto() {
        // Layout is a 2-byte big-endian length, then sk; a 16-byte sk gives 18 bytes starting 0x00
        // 0x10.
        ByteBuffer bb = ByteBuffer.allocate(sk.length + 2);
        bb.put(toByteArray_USHORT(sk.length));
        bb.put(sk);

        return bb.array();
    }

    @Override
    protected byte[] parseDispatchOut_CipherData_v2(byte[] returnBuffer) {
        short CRYPTO_Data_Len = toShort16(returnBuffer, 0);
        // Reply is a 2-byte length, then the data: a length of 8 yields bytes 2 to 9.
        byte[] cipherData = Arrays.copyOfRange(returnBuffer, 2, CRYPTO_Data_Len + 2);

        return cipherData;
    }

    @Override
    protected byte[] parseDispatchOut_PINCrypto_v2(byte[] returnBuffer) {
        short CRYPTO_Data_Len = toShort16(returnBuffer, 0);
        // Layout is [2-byte cipher length][cipher][2-byte user length][user data]; with 8 cipher
        // bytes the user length sits at offset 10 and the user data starts at 12.
        byte[] cipherData = Arrays.copyOfRange(returnBuffer, 2, 2 + CRYPTO_Data_Len);

        short USER_DATA_Len = toShort16(returnBuffer, 2 + CRYPTO_Data_Len);
        byte[] dataReturned = Arrays.copyOfRange(returnBuffer, 2 + CRYPTO_Data_Len + 2, 2 + CRYPTO_Data_Len + 2 + USER_DATA_Len);
        // The first two bytes of the user data carry the PIN digit count.
        this.pinDigitLength = toShort16(dataReturned, 0);

        return cipherData;
    }

    public final void setSK(byte[] sk) {
        // Keeps the caller's array without copying, so later changes to it show up in built
        // buffers.
        this.sk = sk;
    }

    public final void setSK(byte[] sk, int offset, int size) {
        // Arrays.copyOfRange pads with zeros when offset + size runs past the source and throws
        // when offset exceeds its length.
        this.sk = Arrays.copyOfRange(sk, offset, offset + size);
    }

    @Override
    protected byte[] generateBinderBuffer_CipherData(byte encMethod, byte[] IIC) {
        // Sizes follow the put order below; only the low 8 bits of the sk and IIC lengths are
        // written, so the one-byte count matches the data only up to 255 bytes.
        ByteBuffer bb = ByteBuffer.allocate(1 + 2 + 2 + 1 + 1 + 1 + sk.length + 1 + IIC.length + 2 + inputData.length);
        bb.put((byte) 0);
        bb.put(toByteArray_USHORT(keySet));
        bb.put(toByteArray_USHORT(keyIndex));
        bb.put(encMethod);
        bb.put((byte) 0);
        bb.put(new Integer(sk.length).byteValue());
        bb.put(sk);
        bb.put(new Integer(IIC.length).byteValue());
        bb.put(IIC);
        bb.put(toByteArray_USHORT(inputData.length));
        bb.put(inputData);

        return bb.array();
    }

    @Override
    protected byte[] generateBinderBuffer_PINCrypto(byte getPinMode, byte minPINlen, byte maxPINlen, byte encFlag, byte encMethod, int timeout, int counter, byte[] IIC, int[][] cardConfig) {
        // The 3 covers minPINlen, maxPINlen and encFlag; 1 + 1 covers the constant and encMethod;
        // 4 + 4 cover timeout and counter. The size matches what the loop writes only when IIC has
        // 16 bytes and cardConfig is 16 by 4.
        ByteBuffer bb = ByteBuffer.allocate(1 + 2 + 2 + 1 + 1 + 1 + sk.length + 3 + 1 + inputData.length + 1 + 1 + 4 + 4 + cardConfig.length * cardConfig[0].length * 2 + IIC.length);
        bb.put((byte) 5);
        bb.put(toByteArray_USHORT(keySet));
        bb.put(toByteArray_USHORT(keyIndex));
        bb.put(getPinMode);
        bb.put((byte) 0);
        bb.put(new Integer(sk.length).byteValue());
        bb.put(sk);
        bb.put(minPINlen);
        bb.put(maxPINlen);
        bb.put(encFlag);
        // Here inputData gets a one-byte length, unlike the 2-byte length in the cipher layout.
        bb.put(new Integer(inputData.length).byteValue());
        bb.put(inputData);
        bb.put((byte) 32);
        bb.put(encMethod);
        bb.put(toByteArray_UINT(timeout));
        bb.put(toByteArray_UINT(counter));

        // fixed layout: 16 entries, each one byte followed by 4 ushort values
        for (int i = 0; i < 16; i++) {
            bb.put(IIC[i]);
            for (int j = 0; j < 4; j++)
                bb.put(toByteArray_USHORT(cardConfig[i][j]));
        }

        return bb.array();
    }

    @Override
    protected byte[] parseBinderBufferOut(byte[] returnBuffer, int[] parseResult) {
        // The payload starts at fixed offset 20 and has length parseResult[1]. With a 3-entry
        // parseResult, its last byte is the digit count: parseResult[1] = 9 reads bytes 20 to 28
        // and takes byte 28.
        byte[] EncryptedPin = Arrays.copyOfRange(returnBuffer, 20, 20 + parseResult[1]);
        if (parseResult.length == 3)
            this.pinDigitLength = returnBuffer[20 + parseResult[1] - 1];

        return EncryptedPin;
    }

    @Override
    protected byte[] generatedispatch_CipherData_v1(byte type, byte encMethod, byte[] IIC) {
        // Sizes are the function ID, a zero byte, keySet, keyIndex, encMethod, IIC length and IIC,
        // inputData length and inputData, a zero byte, sk length and sk, in put order.
        ByteBuffer bb = ByteBuffer.allocate(2 + 1 + 2 + 2 + 1 + 1 + IIC.length + 2 + inputData.length + 1 + 1 + sk.length);
        // dispatch function id depends on the data type
        if (type == 1)
            bb.put(toByteArray_USHORT(20));
        else if (type == 2)
            bb.put(toByteArray_USHORT(21));
        else
            bb.put(toByteArray_USHORT(19));
        bb.put((byte) 0);
        bb.put(toByteArray_USHORT(keySet));
        bb.put(toByteArray_USHORT(keyIndex));
        bb.put(encMethod);
        bb.put(new Integer(IIC.length).byteValue());
        bb.put(IIC);
        bb.put(toByteArray_USHORT(inputData.length));
        bb.put(inputData);
        bb.put((byte) 0);
        bb.put(new Integer(sk.length).byteValue());
        bb.put(sk);

        return bb.array();
    }

    @Override
    protected byte[] generatedispatch_PINCrypto_v1(byte getPinMode, byte minPINlen, byte maxPINlen, byte encFlag, byte encMethod, int timeout, int counter, byte[] IIC, int[][] cardConfig) {
        // Reuses the binder layout unchanged behind a 2-byte function ID, so the result is 2 bytes
        // longer.
        byte BinderBuffer[] = generateBinderBuffer_PINCrypto(getPinMode, minPINlen, maxPINlen, encFlag, encMethod, timeout, counter, IIC, cardConfig);
        ByteBuffer bb = ByteBuffer.allocate(2 + BinderBuffer.length);
        bb.put(toByteArray_USHORT(ID_VirtualGetPIN_DEPRECATED));
        bb.put(BinderBuffer);

        return bb.array();
    }

    @Override
    protected byte[] parseDispatchOut_CipherData_v1(byte[] returnBuffer) {
        byte CRYPTO_RETURN_result_len = returnBuffer[0];
        // v1 reply is [1-byte result length r][r bytes][2-byte data length][data]; with r = 4 the
        // data length is at 5 and the data starts at 7.
        short CRYPTO_Data_Len = toShort16(returnBuffer, 1 + CRYPTO_RETURN_result_len);
        byte[] cipherData = Arrays.copyOfRange(returnBuffer, CRYPTO_RETURN_result_len + 3, CRYPTO_RETURN_result_len + 3 + CRYPTO_Data_Len);

        return cipherData;
    }

    @Override
    protected byte[] parseDispatchOut_PINCrypto_v1(byte[] returnBuffer) {
        byte CRYPTO_RETURN_result_len = returnBuffer[0];
        short CRYPTO_Data_Len = toShort16(returnBuffer, 1 + CRYPTO_RETURN_result_len);
        byte[] cipherData = Arrays.copyOfRange(returnBuffer, CRYPTO_RETURN_result_len + 3, CRYPTO_RETURN_result_len + 3 + CRYPTO_Data_Len);
        // Skips a 2-byte field after the data; with r = 4 and 8 data bytes the digit count is byte
        // 4 + 3 + 8 + 2 = 17.
        this.pinDigitLength = returnBuffer[CRYPTO_RETURN_result_len + 3 + CRYPTO_Data_Len + 2];

        return cipherData;
    }
}
