/*
 * Drives DUKPT key operations against the KMS2 service: it builds request buffers for cipher and
 * PIN operations and for KSN queries, and it parses replies that carry the key serial number ahead
 * of the result. The inherited dispatchVersion chooses the wire format. Version 2 replies use
 * two-byte length prefixes, version 1 replies use a one-byte KSN length, and KSN queries below
 * version 2 call the binder API directly. Every parse method replaces the ksn field, so getKSN
 * reflects the last parsed reply. The flag set by useCurrentKey is written into the cipher and PIN
 * request buffers.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2Dukpt extends CtKMS2SymmetryKey.Inner {
    private static final String TAG = "CtKMS2Dukpt";
    /**
     * KSN from the most recent parsed reply. It starts empty and is replaced on each parse, never
     * appended to.
     */
    private byte[] ksn;
    /**
     * Written as one byte (1 or 0) into cipher and PIN requests. It stays false until
     * useCurrentKey sets it.
     */
    private boolean isCurrentKey;

    public CtKMS2Dukpt() {
        // The superclass is an inner class of CtKMS2SymmetryKey, so its constructor needs an
        // enclosing instance. A fresh CtKMS2SymmetryKey is created only to supply it.
        new CtKMS2SymmetryKey().super();
        this.isCurrentKey = false;
        this.ksn = new byte[0];
        this.classID = 3;
    }

    public CtKMS2Dukpt(int _keySet, int _keyIndex) throws CtKMS2Exception {
        new CtKMS2SymmetryKey().super();
        this.isCurrentKey = false;
        this.ksn = new byte[0];
        // classID is assigned before selectKey runs, so any use of classID inside that call sees
        // 3.
        this.classID = 3;
        super.selectKey(_keySet, _keyIndex);
    }

    /**
     * The extra crypto data is a single byte: 1 when isCurrentKey is set, otherwise 0.
     */
    protected byte[] getAdditionalData_Crypto() {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        byte isCurrentData = this.isCurrentKey ? (byte) 1 : 0;
        buffer.put(isCurrentData);
        return buffer.array();
    }

    /**
     * Version 2 reply layout is [2-byte KSN length][KSN][2-byte ciphertext length][ciphertext].
     * For a 10-byte KSN, the KSN is bytes 2..11, the ciphertext length sits at 12 and the
     * ciphertext starts at 14.
     */
    protected byte[] parseDispatchOut_CipherData_v2(byte[] output) {
        short ksnLength = toShort16(output, 0);
        this.ksn = Arrays.copyOfRange(output, 2, 2 + ksnLength);
        short ciphertextlength = toShort16(output, 2 + ksnLength);
        return Arrays.copyOfRange(output, 4 + ksnLength,
                4 + ksnLength + ciphertextlength);
    }

    /**
     * After the PIN block comes a third length-prefixed field whose first two bytes become
     * pinDigitLength. With a 10-byte KSN and an 8-byte PIN block, the block is bytes 14..21, the
     * digit length is read at 22 and the digit data starts at 24. Only the PIN block is returned.
     */
    protected byte[] parseDispatchOut_PINCrypto_v2(byte[] output) {
        short ksnLength = toShort16(output, 0);
        this.ksn = Arrays.copyOfRange(output, 2, 2 + ksnLength);
        short pinBlockLength = toShort16(output, 2 + ksnLength);
        byte[] pinblock = Arrays.copyOfRange(output, 4 + ksnLength,
                4 + ksnLength + pinBlockLength);
        short digitLength = toShort16(output, 4 + ksnLength + pinBlockLength);
        byte[] DigitData = Arrays.copyOfRange(output, 6 + ksnLength
                + pinBlockLength, 6 + ksnLength + pinBlockLength + digitLength);
        this.pinDigitLength = toShort16(DigitData, 0);
        return pinblock;
    }

    @Deprecated
    public final void isUseCurrentKey(boolean _isCurrentKey) {
        this.useCurrentKey(_isCurrentKey);
    }

    public final void useCurrentKey(boolean _isCurrentKey) {
        this.isCurrentKey = _isCurrentKey;
    }

    /**
     * Only stores the choice in the inherited isResponseKey field.
     */
    public final void chooseResponseKey(boolean _isResponseKey) {
        this.isResponseKey = _isResponseKey;
    }

    /**
     * Returns the field's own array, not a copy. It stays empty until a crypto reply has been
     * parsed.
     */
    public final byte[] getKSN() {
        return this.ksn;
    }

    /**
     * Queries the service for the KSN instead of returning the cached field, and does not update
     * that field. It uses request 13 on dispatch version 2 or later, otherwise dukptGetKSN.
     */
    public final byte[] getNextKSN() throws CtKMS2Exception {
        byte[] ksn;
        if (dispatchVersion >= 2) {
            // Six bytes: the two-byte request code 13, then keySet and keyIndex as two bytes each.
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.put(toByteArray_USHORT(13));
            buffer.put(toByteArray_USHORT(this.keySet));
            buffer.put(toByteArray_USHORT(this.keyIndex));
            byte[] output = this.dispatch(buffer.array(), 14);
            // The KSN length is the single byte at index 1, and the KSN follows from index 2. A
            // length of 10 gives bytes 2..11.
            ksn = Arrays.copyOfRange(output, 2, 2 + output[1]);
        } else {
            // dukptGetKSN fills up to 20 bytes and reports the real length through the one-element
            // length array.
            byte[] result = new byte[20];
            int length[] = new int[1];
            int ret;
            try {
                ret = this.getIKMS2API().dukptGetKSN(this.keySet,
                        this.keyIndex, result, length);
            } catch (Exception e) {
                // Any exception while reaching or calling the binder API is reported as
                // GETIKMS2API_FAIL.
                CtKMS2Log.e("CtKMS2Dukpt", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL,
                        "KMS2API is incorrect");
            }
            if (ret != 0) {
                throw new CtKMS2Exception(ret);
            } else {
                ksn = Arrays.copyOfRange(result, 0, length[0]);
            }
        }
        return ksn;
    }

    /**
     * Reports whether the DUKPT key is usable. On version 2 it sends the same request 13 as
     * getNextKSN and treats a first reply byte of 1 as enabled. Otherwise success from dukptGetKSN
     * means true, DUKPT_KEY_EXPIRED means false, and any other status is thrown.
     */
    public final boolean isEnable() throws CtKMS2Exception {
        boolean Enable = false;
        if (dispatchVersion >= 2) {
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.put(toByteArray_USHORT(13));
            buffer.put(toByteArray_USHORT(this.keySet));
            buffer.put(toByteArray_USHORT(this.keyIndex));
            byte[] output = this.dispatch(buffer.array(), 14);
            if (output[0] == 1) {
                Enable = true;
            } else {
                Enable = false;
            }
        } else {
            byte[] result = new byte[20];
            int length[] = new int[1];
            int ret;
            try {
                ret = this.getIKMS2API().dukptGetKSN(this.keySet,
                        this.keyIndex, result, length);
            } catch (Exception e) {
                CtKMS2Log.e("CtKMS2Dukpt", e.toString());
                throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL,
                        "KMS2API is incorrect");
            }
            if (ret == 0) {
                return true;
            } else if (ret == CtKMS2Exception.DUKPT_KEY_EXPIRED) {
                return false;
            } else {
                throw new CtKMS2Exception(ret);
            }

        }
        return Enable;
    }

    /*
     * classID: 00 carg0: {byte}[classID] [USHORT]carg1: [USHORT]carg2:
     * {byte}[mode] {byte}input1 {byte}padding [byte]cinput2: {array_byte[]}data
     * [USHORT]cinput3: {array_byte[]}data
     */
    protected byte[] generateBinderBuffer_CipherData(byte mode, byte[] keyData) {
        // The allocation matches the puts exactly: nine fixed header bytes, keyData, a two-byte
        // input length and inputData. A 16-byte keyData with an 8-byte input gives 9 + 16 + 2 + 8
        // = 35 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 2 + 1 + 1 + 1 + 1
                + keyData.length + 2 + this.inputData.length);
        buffer.put((byte) 0);
        buffer.put(toByteArray_USHORT(this.keySet));
        buffer.put(toByteArray_USHORT(this.keyIndex));
        buffer.put(mode);
        byte isCurrentkey = (this.isCurrentKey == true) ? (byte) 1 : 0;
        buffer.put(isCurrentkey);
        buffer.put((byte)0x00);
        // The key length is one byte, so only lengths 0..255 are represented; byteValue keeps the
        // low eight bits of larger values.
        buffer.put((new Integer(keyData.length)).byteValue());
        buffer.put(keyData);
        buffer.put(toByteArray_USHORT(this.inputData.length));
        buffer.put(this.inputData);

        return buffer.array();
    }

    /*
     * classID: 05 carg0: {byte}[classID] [USHORT]carg1: [USHORT]carg2:
     * {byte}[mode] {byte}input2 {byte}padding [byte]cinput3: {array_byte[]}data
     * [USHORT]cinput5: {array_byte[]}data
     */
    protected byte[] generateBinderBuffer_PINCrypto(byte keyMode,
            byte checkLenMode, byte format, byte bypassOrDispay,
            byte algorithm, int inputformat, int len, byte[] pinData,
            int[][] keyData) {

        // Sized for a 12-byte header, inputData and 10 bytes of algorithm and format fields. Then
        // come keyData.length * keyData[0].length two-byte values plus pinData.length bytes. For
        // 16-byte pinData and 16 rows of 4, that tail is 16 + 128 = 144 bytes, exactly what the
        // loop writes.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 2 + 1 + 1 + 1 +1+1+1
                + 1 + this.inputData.length + 1+1+4+4
                + keyData.length * keyData[0].length * 2 + pinData.length);
        buffer.put((byte) 5);
        buffer.put(toByteArray_USHORT(this.keySet));
        buffer.put(toByteArray_USHORT(this.keyIndex));
        buffer.put(keyMode);
        byte isCurrentkey = (this.isCurrentKey == true) ? (byte) 1 : 0;
        buffer.put(isCurrentkey);
        buffer.put((byte)0x00);
        buffer.put(checkLenMode);
        buffer.put(format);
        buffer.put(bypassOrDispay);
        buffer.put((new Integer(inputData.length)).byteValue());
        buffer.put(inputData);
        buffer.put((byte)0x20);
        buffer.put(algorithm);
        buffer.put(toByteArray_UINT(inputformat));
        buffer.put(toByteArray_UINT(len));
        // Each of 16 rows writes one pinData byte followed by four two-byte keyData values.
        // pinData needs at least 16 bytes and keyData at least 16 rows of 4, or an index exception
        // is thrown.
        for (int i = 0; i < 16; i++) {
            buffer.put(pinData[i]);
            for (int j = 0; j < 4; j++)
                buffer.put(toByteArray_USHORT(keyData[i][j]));
        }
        return buffer.array();
    }

    /**
     * The KSN fills the start of the reply (length[0] bytes), and the result starts at offset 20
     * with length[1] bytes. A third length entry marks a PIN reply: pinDigitLength is the byte at
     * 19 + length[1], the last copied byte. For length[1] = 8 the data is bytes 20..27 and the
     * digit length is byte 27.
     */
    protected byte[] parseBinderBufferOut(byte[] output, int[] length) {
        byte[] outputData = Arrays.copyOfRange(output, 20, 20 + length[1]);
        this.ksn = Arrays.copyOfRange(output, 0, length[0]);
        if (length.length == 3)
            this.pinDigitLength = output[19 + length[1]];
        return outputData;
    }

    protected byte[] generatedispatch_CipherData_v1(byte op, byte mode,
            byte[] keyData) {
        ByteBuffer buffer = ByteBuffer.allocate(2 + 1 + 2 + 2 + 1 + 1
                + keyData.length + 2 + this.inputData.length + 1+1);
        // The command is 20 for op 1, 21 for op 2 and 19 for any other op. The rest of the layout
        // differs from the binder buffer: the isCurrentKey byte and a zero come after inputData
        // instead of after mode.
        if (op == 1)
            buffer.put(toByteArray_USHORT(20));
        else if (op == 2)
            buffer.put(toByteArray_USHORT(21));
        else
            buffer.put(toByteArray_USHORT(19));

        buffer.put((byte) 0);
        buffer.put(toByteArray_USHORT(this.keySet));
        buffer.put(toByteArray_USHORT(this.keyIndex));
        buffer.put(mode);
        buffer.put((new Integer(keyData.length)).byteValue());
        buffer.put(keyData);
        buffer.put(toByteArray_USHORT(this.inputData.length));
        buffer.put(this.inputData);
        byte isCurrentkey = (this.isCurrentKey == true) ? (byte) 1 : 0;
        buffer.put(isCurrentkey);
        buffer.put((byte) 0);
        return buffer.array();
    }

    /**
     * Reuses the binder PIN buffer unchanged and prefixes it with the two-byte command 65282.
     */
    protected byte[] generatedispatch_PINCrypto_v1(byte keyMode,
            byte checkLenMode, byte format, byte bypassOrDispay,
            byte algorithm, int inputformat, int len, byte[] pinData,
            int[][] keyData) {
        byte[] analyzedData = this.generateBinderBuffer_PINCrypto(keyMode,
                checkLenMode, format, bypassOrDispay, algorithm, inputformat,
                len, pinData, keyData);
        ByteBuffer buffer = ByteBuffer.allocate(2 + analyzedData.length);
        buffer.put(toByteArray_USHORT(65282));
        buffer.put(analyzedData);
        return buffer.array();
    }

    /**
     * The KSN length is one byte at index 0. If it holds 10, the KSN is bytes 1..10, the two-byte
     * ciphertext length is at 11 and the ciphertext starts at 13.
     */
    protected byte[] parseDispatchOut_CipherData_v1(byte[] output) {
        short index = output[0];
        this.ksn = Arrays.copyOfRange(output, 1, 1 + index);
        short ciphertextlength = toShort16(output, 1 + index);
        return Arrays.copyOfRange(output, 3 + index, 3 + index
                + ciphertextlength);
    }

    protected byte[] parseDispatchOut_PINCrypto_v1(byte[] output) {
        short index = output[0];
        this.ksn = Arrays.copyOfRange(output, 1, 1 + index);
        short pinBlockLength = toShort16(output, 1 + index);
        byte[] pinblock = Arrays.copyOfRange(output, 3 + index, 3 + index
                + pinBlockLength);
        // Skips the two bytes after the PIN block and reads the next single byte. With a 10-byte
        // KSN and an 8-byte block (bytes 13..20), that is byte 23.
        this.pinDigitLength = output[3 + index + pinBlockLength + 2];
        return pinblock;
    }
}
