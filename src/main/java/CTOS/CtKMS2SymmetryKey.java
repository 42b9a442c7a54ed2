package CTOS;

import android.app.Activity;
import android.binder.aidl.IKMS2Callback;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * <p>KMS2 API for Symmetric key .</p>
 * <p>The sharing features include:</p>
 * <ul>
 * <li>1. Encrypt/Decrypt</li>
 * <li>2. MAC</li>
 * <li>3. PINPAD</li>
 * <li>4. Set callback to receive the error message for getting suggest when encounter error</li>
 * </ul>
 */
public class CtKMS2SymmetryKey {

    public final static byte MAC_METHOD_CBC = 0x00;
    public final static byte MAC_METHOD_X9_19 = 0x01;
    public final static byte MAC_METHOD_X9_19_START = 0x02;
    public final static byte MAC_METHOD_X9_19_UPDATE = 0x03;
    public final static byte MAC_METHOD_X9_19_FINAL = 0x04;
    public final static byte MAC_METHOD_CMAC = 0x05;

    public final static byte DATA_CIPHER_METHOD_ECB = 0x00;
    public final static byte DATA_CIPHER_METHOD_CBC = 0x01;
    /**
     * These are deprecated aliases with the same values as the DATA_CIPHER_METHOD constants.
     */
    @Deprecated
    public final static byte DATA_ENCRYPT_METHOD_ECB = 0x00;
    @Deprecated
    public final static byte DATA_ENCRYPT_METHOD_CBC = 0x01;

    public final static byte PIN_CIPHER_METHOD_ECB = 0x00;
    public final static byte PIN_CIPHER_METHOD_CBC = 0x01;

    /**
     * These values do not follow the ISO format numbers: ISO-1 is 0x02, ISO-4 is 0x01 and ISO-3 is
     * 0x04. Pass the constant itself, never the format number.
     */
    public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_0 = 0x00;
    public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_1 = 0x02;
    public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_4 = 0x01;
    public final static byte PIN_BLOCKTYPE_ANSI_X9_8_ISO_3 = 0x04;

    public final static byte PIN_TAP_BEHAVIOR_TOUCH = 0x00;
    public final static byte PIN_TAP_BEHAVIOR_RELEASE = 0x01;

    public final static byte PIN_CLEAR_METHOD_ONE_PIN = 0x00;
    public final static byte PIN_CLEAR_METHOD_ALL_PIN = 0x01;

    private static final String TAG = "CtKMS2SymmetryKey";
    /**
     * This object is static, so it is shared by every key instance that shows the default layout.
     */
    private static Object syncToken = new Object();

    /**
     * Subclasses must set classID to one of the ID_ constants and supply the v1/v2 builders and
     * parsers. The per-class command codes come from classID alone.
     */
    abstract class Inner extends CtKMS2Key {

        protected int classID = 0;

        protected final static int ID_FIEXEDKEY = 1;
        protected final static int ID_MKSK = 2;
        protected final static int ID_DUKPT = 3;
        protected final static int ID_AESDUKPT = 4;

        protected final static byte SYMMETRYKEY_ENC = 0x01;
        protected final static byte SYMMETRYKEY_DEC = 0x02;
        protected final static byte SYMMETRYKEY_MAC = 0x03;

        private byte cipherMethod = 0x00;
        private byte[] icv = new byte[0];

        private byte blockType = 0x00;
        private byte pinDigitMaxLength = 0x00;
        private byte pinDigitMinLength = 0x00;
        private byte nullPIN = 0x00;
        private byte clearPIN = 0x00;
        private byte hitPIN = 0x00;

        private int timeout = 0x00;
        private int firstKeyEntryTimeout = 0x00;
        private int nonOperationTimeout = 0x00;

        protected int pinDigitLength = 0x00;
        protected boolean isResponseKey = false;

        protected abstract byte[] generatedispatch_CipherData_v1(final byte encdec,
                                                                 final byte method, final byte[] ICV);

        protected abstract byte[] generateBinderBuffer_CipherData(final byte method, final byte[] icv);

        protected abstract byte[] parseDispatchOut_CipherData_v1(final byte[] data);

        protected abstract byte[] parseDispatchOut_CipherData_v2(final byte[] data);

        protected abstract byte[] parseDispatchOut_PINCrypto_v1(final byte[] data);

        protected abstract byte[] parseDispatchOut_PINCrypto_v2(final byte[] data);

        protected abstract byte[] parseBinderBufferOut(final byte[] binderBuffer,
                                                       final int[] kms2Buffer);

        protected abstract byte[] generatedispatch_PINCrypto_v1(
                final byte method, final byte format,
                final byte digitMaxLength,
                final byte digitMinLength, final byte bypass, final int timeOut,
                final int entryTimeOut, final byte[] PINPADBody, final int[][] PINPADLocation);

        protected abstract byte[] generateBinderBuffer_PINCrypto(
                final byte method, final byte format,
                final byte digitMaxLength,
                final byte digitMinLength, final byte bypass, final int timeOut,
                final int entryTimeOut, final byte[] PINPADBody, final int[][] PINPADLocation);

        protected abstract byte[] getAdditionalData_Crypto();

        private byte[] generateCipherDataBuffer(int id) throws CtKMS2Exception {

            // The layout is a USHORT command, keySet, keyIndex, USHORT length, the data, the
            // method byte, USHORT ICV length and the ICV. For 16 data bytes and an 8-byte ICV that
            // is 2+2+2+2+16+1+2+8 = 35 bytes. array() returns the whole backing array, so the
            // allocated size must equal the bytes written.
            ByteBuffer buff = ByteBuffer.allocate(2 + 2 + 2 + 2 + inputData.length + 1 + 2
                    + icv.length);

            // The leading USHORT depends on the key class. A classID outside
            // ID_FIEXEDKEY..ID_AESDUKPT throws 10675, and that includes the default 0.
            switch (id) {
                case Inner.ID_FIEXEDKEY:
                    buff.put(toByteArray_USHORT(24));
                    break;

                case Inner.ID_MKSK:
                    buff.put(toByteArray_USHORT(25));
                    break;

                case Inner.ID_DUKPT:
                    buff.put(toByteArray_USHORT(26));
                    break;

                case Inner.ID_AESDUKPT:
                    buff.put(toByteArray_USHORT(27));
                    break;

                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }

            buff.put(toByteArray_USHORT(keySet));
            buff.put(toByteArray_USHORT(keyIndex));
            buff.put(toByteArray_USHORT(inputData.length));
            buff.put(inputData);
            buff.put(cipherMethod);
            buff.put(toByteArray_USHORT(icv.length));
            buff.put(icv);

            return buff.array();

        }

        private byte[] generateGetVirtualPINBuffer(
                int id, byte[] PINPADBody, int[][] PINPADLocation) throws CtKMS2Exception {

            // The size assumes a 16-key pad with 4 coordinates per key, because the loop below
            // writes exactly 16 body bytes and 16x4 USHORTs. With a 16-byte PAN that is 13 + (16 +
            // 2*16*4) + 7 + 16 = 180 bytes. An empty location array fails on PINPADLocation[0].
            ByteBuffer buff = ByteBuffer.allocate(
                    2 + 1 + 1 + 4 + 4 + 1 + (PINPADBody.length + 2 * PINPADLocation.length * PINPADLocation[0].length)
                            + 2 + 2 + 1 + 2 + inputData.length);

            switch (id) {
                case Inner.ID_FIEXEDKEY:
                    buff.put(toByteArray_USHORT(65283));
                    break;

                case Inner.ID_MKSK:
                    buff.put(toByteArray_USHORT(65284));
                    break;

                case Inner.ID_DUKPT:
                    buff.put(toByteArray_USHORT(65285));
                    break;

                case Inner.ID_AESDUKPT:
                    buff.put(toByteArray_USHORT(65286));
                    break;

                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }

            buff.put(pinDigitMaxLength);
            buff.put(pinDigitMinLength);

            buff.put(toByteArray_UINT(timeout));
            buff.put(toByteArray_UINT(firstKeyEntryTimeout));
            buff.put(nullPIN);

            // Each key is written as its body byte followed by its four USHORT coordinates. The
            // fields are interleaved per key, not written as the whole body array and then all
            // locations.
            for (int i = 0; i < 16; i++) {
                buff.put(PINPADBody[i]);
                for (int j = 0; j < 4; j++)
                    buff.put(toByteArray_USHORT(PINPADLocation[i][j]));
            }

            buff.put(toByteArray_USHORT(keySet));
            buff.put(toByteArray_USHORT(keyIndex));
            buff.put(blockType);
            buff.put(toByteArray_USHORT(inputData.length));
            buff.put(inputData);

            return buff.array();

        }

        private byte[] generateGetPINFromKBDBuffer(int id) throws CtKMS2Exception {

            // The fixed part is 20 bytes, so a 16-byte PAN gives 36. This layout matches the
            // virtual PIN one without the pad body and locations.
            ByteBuffer buff = ByteBuffer.allocate(
                    2 + 1 + 1 + 4 + 4 + 1 + 2 + 2 + 1 + 2 + inputData.length);

            switch (id) {
                case Inner.ID_FIEXEDKEY:
                    buff.put(toByteArray_USHORT(65287));
                    break;

                case Inner.ID_MKSK:
                    buff.put(toByteArray_USHORT(65288));
                    break;

                case Inner.ID_DUKPT:
                    buff.put(toByteArray_USHORT(65289));
                    break;

                case Inner.ID_AESDUKPT:
                    buff.put(toByteArray_USHORT(65290));
                    break;
                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }

            buff.put(pinDigitMaxLength);
            buff.put(pinDigitMinLength);

            buff.put(toByteArray_UINT(timeout));
            buff.put(toByteArray_UINT(firstKeyEntryTimeout));
            buff.put(nullPIN);

            buff.put(toByteArray_USHORT(keySet));
            buff.put(toByteArray_USHORT(keyIndex));
            buff.put(blockType);
            buff.put(toByteArray_USHORT(inputData.length));
            buff.put(inputData);

            return buff.array();

        }

        private byte[] generateGetSwipePINBuffer(
                int id, int ctMode, int ctCenterX, int ctCenterY, int ctLayoutWidth, int ctLayoutHeight, int ctKeyGap, int ctKeyWidth, int ctKeyHeight, int ctClickWait, int ctClickDelay, int ctDoubleClickTime) throws CtKMS2Exception {

            // The fixed part is 13 + 11 swipe USHORTs + 7 = 42 bytes, plus the PAN. The swipe
            // fields must stay in this order.
            ByteBuffer buff = ByteBuffer.allocate(
                    2 + 1 + 1 + 4 + 4 + 1 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 1 + 2 + inputData.length);

            switch (id) {
                case Inner.ID_FIEXEDKEY:
                    buff.put(toByteArray_USHORT(65292));
                    break;

                case Inner.ID_MKSK:
                    buff.put(toByteArray_USHORT(65293));
                    break;

                case Inner.ID_DUKPT:
                    buff.put(toByteArray_USHORT(65294));
                    break;

                case Inner.ID_AESDUKPT:
                    buff.put(toByteArray_USHORT(65295));
                    break;
                default:
                    throw new CtKMS2Exception(CtKMS2Exception.JAR_ERROR);
            }

            buff.put(pinDigitMaxLength);
            buff.put(pinDigitMinLength);

            buff.put(toByteArray_UINT(timeout));
            buff.put(toByteArray_UINT(firstKeyEntryTimeout));
            buff.put(nullPIN);

            buff.put(toByteArray_USHORT(ctMode));
            buff.put(toByteArray_USHORT(ctCenterX));
            buff.put(toByteArray_USHORT(ctCenterY));
            buff.put(toByteArray_USHORT(ctLayoutWidth));
            buff.put(toByteArray_USHORT(ctLayoutHeight));
            buff.put(toByteArray_USHORT(ctKeyGap));
            buff.put(toByteArray_USHORT(ctKeyWidth));
            buff.put(toByteArray_USHORT(ctKeyHeight));
            buff.put(toByteArray_USHORT(ctClickWait));
            buff.put(toByteArray_USHORT(ctClickDelay));
            buff.put(toByteArray_USHORT(ctDoubleClickTime));

            buff.put(toByteArray_USHORT(keySet));
            buff.put(toByteArray_USHORT(keyIndex));
            buff.put(blockType);
            buff.put(toByteArray_USHORT(inputData.length));
            buff.put(inputData);

            return buff.array();

        }

        /**
         * <p>set the cipher algorithm </p>
         *
         * @param method see method defined by this class.<br>
         *               <code>{@link CtKMS2SymmetryKey#DATA_ENCRYPT_METHOD_CBC}</code><br>
         *               <code>{@link CtKMS2SymmetryKey#DATA_ENCRYPT_METHOD_ECB}</code>
         *               <code>{@link CtKMS2SymmetryKey#DATA_CIPHER_METHOD_CBC}</code><br>
         *               <code>{@link CtKMS2SymmetryKey#DATA_CIPHER_METHOD_ECB}</code>
         */
        public final void setCipherMethod(final byte method) {
            cipherMethod = method;
        }

        /**
         * <p>Setup the ICV in CBC mode.</p>
         *
         * @param init_ICV the ICV source array.
         * @param offset   the offset of init_ICV
         * @param size     the size of init_ICV
         * @see #setICV
         **/
        @Deprecated
        public final void setICV(final byte[] init_ICV, int offset, int size) {
            // copyOfRange pads with zeros when offset + size runs past the source. It throws when
            // offset is beyond the array or size is negative.
            this.icv = Arrays.copyOfRange(init_ICV, offset, size + offset);
        }

        /**
         * <p>Setup the ICV in CBC mode.</p>
         *
         * @param init_ICV the init_ICV byte array.
         * @see #setICV
         **/

        public final void setICV(final byte[] init_ICV) {
            // The array is stored without a copy, so later changes by the caller reach the next
            // dispatch. A null ICV fails when a buffer reads its length.
            this.icv = init_ICV;
        }

        /**
         * <p>Setup the callback interface which is called when dispatch failed.</p>
         *
         * @param callback the callback of error code and the message of suggest.
         * @see #setCallback
         */
        @Deprecated
        public final void setCallback(IKMS2Callback.Stub callback) {
            // Errors from registering the callback are printed and swallowed here. The
            // non-deprecated overload lets them propagate.
            try {
                super.setCallbacktoS(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * <p>Setup the callback interface which is called when dispatch failed.</p>
         *
         * @param callback the callback of error code and the message of suggest.
         * @see #setCallback
         */
        public final void setCallback(CtKMS2Callback callback) {
            super.setCallbacktoS(callback);
        }

        /**
         * <p>Set the input data: the PAN for PINPAD operations, or the data to encrypt, decrypt or MAC.</p>
         *
         * @param pan the PAN number or input data.
         * @see #setPAN
         */
        public final void setPAN(final byte[] pan) {
            // The array is stored as given. Every buffer size and expected output length is
            // derived from its length, so it must be set before any operation.
            this.inputData = pan;
        }

        /**
         * 　<p>Setup the cipher algorithm .</p>
         * <p>
         * This function is for PINPAD operation only.
         * </p>
         *
         * @param blocktype        the cipher method.<br>
         *                         <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_0}</code><br>
         *                         <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_1}</code><br>
         *                         <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_3}</code><br>
         *                         <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_4}</code>
         * @param digitMaxLength   the maximum digit length
         * @param digitMinLength   the minimum digit length
         * @param mode             no longer supported
         * @see #setPinInfo
         */
        @Deprecated
        public final void setPinInfo(byte blocktype, byte digitMaxLength, byte digitMinLength,
                                     byte mode) {
            // The mode argument is ignored.
            this.blockType = blocktype;
            this.pinDigitMaxLength = digitMaxLength;
            this.pinDigitMinLength = digitMinLength;
        }

        /**
         * 　<p>Setup the cipher algorithm .</p>
         * <p>
         * This function is for PINPAD operation only.
         * </p>
         *
         * @param blocktype      the cipher method.<br>
         *                       <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_0}</code><br>
         *                       <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_1}</code><br>
         *                       <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_3}</code><br>
         *                       <code>{@link CtKMS2SymmetryKey#PIN_BLOCKTYPE_ANSI_X9_8_ISO_4}</code>
         * @param digitMaxLength the maximum digit length
         * @param digitMinLength the minimum digit length
         * @see #setPinInfo
         */
        public final void setPinInfo(byte blocktype, byte digitMaxLength, byte digitMinLength) {
            this.blockType = blocktype;
            this.pinDigitMaxLength = digitMaxLength;
            this.pinDigitMinLength = digitMinLength;
        }

        /**
         * 　<p>Setup the PIN parameters of behavior .</p>
         * <p>
         * This function is for PINPAD operation only.
         * </p>
         *
         * @param isNullPIN          the null PIN supported
         *                           <ul>
         *                           <li>0: No</li>
         *                           <li>1: Yes</li>
         *                           </ul>
         * @param timeout            the timeout between each input and next input
         * @param firstKeyOverTimout the timeout between dispatch() and first key input
         * @see #setPinControl
         */
        public final void setPinControl(byte isNullPIN, int timeout, int firstKeyOverTimout) {
            // This overload leaves nonOperationTimeout and clearPIN at their previous values.
            this.nullPIN = isNullPIN;
            this.timeout = timeout;
            this.firstKeyEntryTimeout = firstKeyOverTimout;
        }

        /**
         * 　<p>Setup the PIN parameters of behavior .</p>
         * <p>
         * This function is for PINPAD operation only.
         * </p>
         *
         * @param isNullPIN          the null PIN supported
         *                           <ul>
         *                           <li>0: No</li>
         *                           <li>1: Yes</li>
         *                           </ul>
         * @param timeout            the timeout between each input and next input
         * @param firstKeyOverTimout the timeout between dispatch() and first key input
         * @param result             the total timeout between dispatch() and finish input but
         *                           without pressing [CLEAR] or [ENT]
         * @see #setPinControl
         */
        public final void setPinControl(byte isNullPIN, int timeout, int firstKeyOverTimout, int result) {
            // clearPIN keeps its previous value.
            this.nullPIN = isNullPIN;
            this.timeout = timeout;
            this.firstKeyEntryTimeout = firstKeyOverTimout;
            this.nonOperationTimeout = result;
        }

        /**
         * 　<p>Setup the PIN parameters of behavior .</p>
         * <p>
         * This function is for PINPAD operation only.
         * </p>
         *
         * @param isNullPIN          the null PIN supported
         *                           <ul>
         *                           <li>0: No</li>
         *                           <li>1: Yes</li>
         *                           </ul>
         * @param clearIN            the clear PIN mode<br>
         *                           <code>{@link CtKMS2SymmetryKey#PIN_CLEAR_METHOD_ONE_PIN}</code><br>
         *                           <code>{@link CtKMS2SymmetryKey#PIN_CLEAR_METHOD_ALL_PIN}</code>
         * @param timeout            the timeout between each input and next input
         * @param firstKeyOverTimout the timeout between dispatch() and first key input
         * @param result             the total timeout between dispatch() and finish input but
         *                           without pressing [CLEAR] or [ENT]
         * @see #setPinControl
         */
        public final void setPinControl(byte isNullPIN, byte clearIN, int timeout, int firstKeyOverTimout, int result) {
            this.nullPIN = isNullPIN;
            this.clearPIN = clearIN;
            this.timeout = timeout;
            this.firstKeyEntryTimeout = firstKeyOverTimout;
            this.nonOperationTimeout = result;
        }

        /**
         * 　<p>Setup the tap behavior for PINPAD.</p>
         * <p>
         * This function is for PINPAD operation only.
         * </p>
         *
         * @param behavior the behavior
         *                 <ul>
         *                 <li>0x00: Touch will be regarded as key pressed,regardless of finger
         *                 contact to be failed,or not</li>
         *                 <li>0x01: Release will be regarded as key pressed.</li>
         *                 </ul>
         * @see #setTapbehavior
         */
        public final void setTapbehavior(byte behavior) {
            this.hitPIN = behavior;
        }

        /**
         * These 6 bytes are always appended last in the v2 PIN buffers: UINT nonOperationTimeout,
         * clearPIN, then hitPIN.
         */
        private byte[] getExtraData() {
            ByteBuffer buff = ByteBuffer.allocate(4 + 1 + 1);
            buff.put(toByteArray_UINT(nonOperationTimeout));
            buff.put(clearPIN);
            buff.put(hitPIN);
            return buff.array();
        }

        private final byte[] cipherDate(final byte encdec) throws CtKMS2Exception {

            // Both the v1 and v2 buffers are built and parsed by dispatch, not by the binder API.
            // AES DUKPT always takes the v2 layout, whatever the dispatch version.
            if (dispatchVersion >= 10 || classID == Inner.ID_AESDUKPT) {

                byte[] sendBuff = generateCipherDataBuffer(this.classID);
                byte[] additionalData = getAdditionalData_Crypto();
                ByteBuffer buff;

                // DUKPT appends isResponseKey as a UINT after the operation byte
                if (this.classID != Inner.ID_DUKPT) {
                    buff = ByteBuffer.allocate(sendBuff.length + additionalData.length + 1);
                    buff.put(sendBuff);
                    buff.put(additionalData);
                    buff.put(encdec);
                } else {
                    // The 4 extra bytes hold the UINT response-key flag, 1 or 0.
                    buff = ByteBuffer.allocate(sendBuff.length + additionalData.length + 4 + 1);
                    buff.put(sendBuff);
                    buff.put(additionalData);
                    buff.put(encdec);
                    //insert isResponseKey
                    buff.put((this.isResponseKey) ? toByteArray_UINT(1) : toByteArray_UINT(0));
                }

                // The expected output length is never below 32. For example, an 8-byte input
                // expects 32 bytes and a 40-byte input expects 40 + 16 = 56.
                if (inputData.length > 16) {
                    this.outputData = parseDispatchOut_CipherData_v2(super.dispatch(buff.array(),
                            inputData.length + 16));
                } else {
                    this.outputData = parseDispatchOut_CipherData_v2(super.dispatch(buff.array(),
                            32));
                }

                return this.outputData;

            } else {

                // The v1 path always expects input length + 16 bytes, with no 32-byte minimum.
                this.outputData = parseDispatchOut_CipherData_v1(super.dispatch(
                        generatedispatch_CipherData_v1(encdec, cipherMethod, icv),
                        inputData.length + 16));

                return this.outputData;
            }

        }

        /**
         * 　<p>Data Encrypt.</p>
         *
         * @throws CtKMS2Exception
         */
        public final byte[] dataEncrypt() throws CtKMS2Exception {

            // There are three tiers. Versions below 2 use the direct binder call, versions 2 to 9
            // use the v1 dispatch and 10 or above use v2. AES DUKPT skips the binder path at every
            // version.
            if (dispatchVersion < 2 && classID != Inner.ID_AESDUKPT) {

                int[] returnCode = new int[2];
                final byte[] sendBuff = this.generateBinderBuffer_CipherData(this.cipherMethod,
                        this.icv);

                // The receive buffer is input length + 20, so a 16-byte input reserves 36 bytes
                // for the result plus the status data read by parseBinderBufferOut.
                byte[] receiveBuff = new byte[this.inputData.length + 20];

                int r = -1;
                try {
                    // Any exception from the binder call becomes 10673, and a non-zero return code
                    // is thrown as is.
                    r = super.getIKMS2API().dataEncrypt(sendBuff, receiveBuff, returnCode);
                } catch (Exception e) {
                    CtKMS2Log.e(TAG, e.toString());
                    throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL,
                            "KMS2API is incorrect");
                }
                if (r != 0) {
                    throw new CtKMS2Exception(r);
                }

                this.outputData = parseBinderBufferOut(receiveBuff, returnCode);
                return this.outputData;
            }

            return this.cipherDate(SYMMETRYKEY_ENC);

        }

        /**
         * 　<p>Data Decrypt.</p>
         *
         * @throws CtKMS2Exception
         */
        public final byte[] dataDecrypt() throws CtKMS2Exception {

            if (dispatchVersion < 2 && classID != Inner.ID_AESDUKPT) {

                int[] returnCode = new int[2];
                final byte[] sendBuff = this.generateBinderBuffer_CipherData(this.cipherMethod,
                        this.icv);

                byte[] receiveBuff = new byte[this.inputData.length + 20];

                int r = -1;
                try {
                    r = super.getIKMS2API().dataDecrypt(sendBuff, receiveBuff, returnCode);

                } catch (Exception e) {
                    CtKMS2Log.e(TAG, e.toString());
                    throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL,
                            "KMS2API is incorrect");
                }

                if (r != 0) {
                    throw new CtKMS2Exception(r);
                }

                this.outputData = parseBinderBufferOut(receiveBuff, returnCode);
                return this.outputData;
            }

            return this.cipherDate(SYMMETRYKEY_DEC);

        }

        /**
         * 　<p>Data MAC.</p>
         *
         * @throws CtKMS2Exception
         */
        public final byte[] generateMAC() throws CtKMS2Exception {

            if (dispatchVersion < 2 && classID != Inner.ID_AESDUKPT) {

                int[] returnCode = new int[2];
                final byte[] sendBuff = this.generateBinderBuffer_CipherData(this.cipherMethod,
                        this.icv);

                // A MAC result uses a fixed 36-byte buffer, whatever the input length.
                byte[] receiveBuff = new byte[32 + 4];

                int r = -1;
                try {
                    r = super.getIKMS2API().mac(sendBuff, receiveBuff, returnCode);
                } catch (Exception e) {
                    CtKMS2Log.e(TAG, e.toString());
                    throw new CtKMS2Exception(CtKMS2Exception.GETIKMS2API_FAIL,
                            "KMS2API is incorrect");
                }

                if (r != 0) {
                    throw new CtKMS2Exception(r);
                }

                this.outputData = parseBinderBufferOut(receiveBuff, returnCode);
                return this.outputData;
            }
            return this.cipherDate(SYMMETRYKEY_MAC);
        }

        /**
         * <p>Get the PIN from the keyboard.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] getPinFromKbd() throws CtKMS2Exception {

            // The lock flag is cleared before refusing, as in the other PIN entry points.
            if (!keyBoard) {
                pinpadLock(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                        "This device cannot use KeyBoard");
            }

            // This method takes the lock itself. startVirtualPin(CtKMS2VirtualPINPad) instead
            // relies on its caller to take it.
            pinpadLocker();
            pinpadLock(true);

            byte[] receiveBuff = new byte[0];
            int result = 0;
            String result_msg = "";

            byte[] sendBuff = this.generateGetPINFromKBDBuffer(this.classID);
            byte[] additionalData = getAdditionalData_Crypto();

            byte[] extraData = getExtraData();

            ByteBuffer buff = ByteBuffer.allocate(sendBuff.length + additionalData.length + 2 + extraData.length);

            buff.put(sendBuff);
            buff.put(additionalData);

            // PINPAD type field
            buff.put(toByteArray_USHORT(0x00));

            buff.put(extraData);

            try {
                // 32 + 4 bytes are expected for the PIN block result.
                receiveBuff = super.dispatch(buff.array(), 32 + 4);
            } catch (CtKMS2Exception e) {
                result = e.getErrorCode();
                result_msg = e.getMessage();
            }

            // The lock is released before a dispatch error is rethrown, which is why the exception
            // is caught and held above. Throwing straight from dispatch would leave the PINPAD
            // locked.
            pinpadUnlocker();

            if (result != 0)
                throw new CtKMS2Exception(result, result_msg);

            this.outputData = parseDispatchOut_PINCrypto_v2(receiveBuff);
            return this.outputData;
        }

        /**
         * <p>Show the given virtual PINPAD, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startVirtualPin(CtKMS2VirtualPINPad vkbdpad) throws CtKMS2Exception {

            // Keyboard devices are refused here. The flag is cleared first, so an earlier
            // pinpadLock(true) from a wrapper overload does not stay set.
            if (keyBoard) {
                pinpadLock(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                        "This device cannot use Virtual PINPad");
            }

            String result_msg = "";
            int result = 0;

            // This device sends four extra USHORTs between the additional data and the extra data:
            // moving, scrambling and two offsets. The order must match the field order the buffer
            // is written in.
            if (CtKMS2Object.deviceName.equals("1000TR")) {

                byte[] sendBuff = this.generateGetVirtualPINBuffer(this.classID, vkbdpad.getPINPadBody(),
                        vkbdpad.getPINPadLocation());

                byte[] additionalData = getAdditionalData_Crypto();
                byte VKBDMouvingType = 0;
                byte VKBDScrambleType = 0;

                // move the PINPAD
                if (!CtKMS2System.getPINPADMoving().equals("false"))
                    VKBDMouvingType = 0x01;

                // scramble the PINPAD keys
                if (!CtKMS2System.getPINScrambling().equals("false"))
                    VKBDScrambleType = 0x01;

                int PscanOffset = 0;
                int PscanYOffset = 160;

                byte[] extraData = getExtraData();

                //insert VKBDMouvingType, VKBDScrambleType, PscanOffset and PscanYOffset
                ByteBuffer buff = ByteBuffer.allocate(sendBuff.length + additionalData.length + (2 + 2 + 2 + 2) + extraData.length);

                byte[] receiveBuff = new byte[0];

                buff.put(sendBuff);
                buff.put(additionalData);

                buff.put(toByteArray_USHORT(VKBDMouvingType));
                buff.put(toByteArray_USHORT(VKBDScrambleType));
                buff.put(toByteArray_USHORT(PscanOffset));
                buff.put(toByteArray_USHORT(PscanYOffset));

                buff.put(extraData);

                try {
                    receiveBuff = super.dispatch(buff.array(), 32 + 4);

                } catch (CtKMS2Exception e) {
                    result = e.getErrorCode();
                    result_msg = e.getMessage();
                }

                pinpadUnlocker();

                if (result != 0)
                    throw new CtKMS2Exception(result, result_msg);

                this.outputData = this.parseDispatchOut_PINCrypto_v2(receiveBuff);
                return this.outputData;

            } else {
                // The screen orientation is locked before input starts. Both branches below remove
                // the pad views after unlocking, whether or not dispatch failed.
                vkbdpad.lockScreenOrientation();

                // Virtual PIN uses the binder call for every version below 10, a higher threshold
                // than the data cipher calls, which use it only below 2.
                if (CtKMS2Object.dispatchVersion < 10 && classID != Inner.ID_AESDUKPT) {

                    int[] returnCode = new int[3];
                    final byte[] sendBuff = this.generateBinderBuffer_PINCrypto(this.cipherMethod,
                            this.blockType, this.pinDigitMaxLength,
                            this.pinDigitMinLength,
                            this.nullPIN, this.timeout, this.firstKeyEntryTimeout,
                            vkbdpad.getPINPadBody(), vkbdpad.getPINPadLocation());

                    byte[] receiveBuff = new byte[32 + 4];

                    try {
                        result = super.getIKMS2API().getVirtualPin(sendBuff, receiveBuff, returnCode);
                    } catch (Exception e) {
                        result = 10673;
                        result_msg = "KMS2API is incorrect";
                        CtKMS2Log.e(TAG, e.toString());
                    }

                    // The unlock and view removal run before the error check, so a failed binder
                    // call still frees the PINPAD.
                    pinpadUnlocker();

                    vkbdpad.removeAllView();

                    if (result != 0) {
                        throw new CtKMS2Exception(result, result_msg);
                    }

                    this.outputData = parseBinderBufferOut(receiveBuff, returnCode);
                    return this.outputData;
                } else {

                    byte[] sendBuff = this.generateGetVirtualPINBuffer(this.classID, vkbdpad.getPINPadBody(),
                            vkbdpad.getPINPadLocation());

                    byte[] additionalData = getAdditionalData_Crypto();

                    byte[] extraData = getExtraData();

                    ByteBuffer buff = ByteBuffer.allocate(sendBuff.length + additionalData.length + extraData.length);

                    byte[] receiveBuff = new byte[0];

                    buff.put(sendBuff);
                    buff.put(additionalData);
                    buff.put(extraData);

                    try {
                        receiveBuff = super.dispatch(buff.array(), 32 + 4);
                    } catch (CtKMS2Exception e) {
                        result = e.getErrorCode();
                        result_msg = e.getMessage();
                    }
                    pinpadUnlocker();

                    vkbdpad.removeAllView();

                    if (result != 0)
                        throw new CtKMS2Exception(result, result_msg);

                    this.outputData = parseDispatchOut_PINCrypto_v2(receiveBuff);
                    return this.outputData;
                }

            }
        }

        /**
         * <p>Show the PINPAD on <code>layout</code>, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startVirtualPin(Activity activity, RelativeLayout layout) throws CtKMS2Exception {
            // The lock is taken here and released by startVirtualPin(CtKMS2VirtualPINPad) after
            // dispatch, so every wrapper must lock before delegating.
            pinpadLocker();
            pinpadLock(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(activity, layout));
        }

        /**
         * <p>Show the PINPAD on <code>layoutId</code>, and wait for inputting PIN.</p>
         *
         * @param layoutId the ID of the layout
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        @Deprecated
        public final byte[] startVirtualPin(Activity activity, int layoutId) throws CtKMS2Exception {
            pinpadLocker();
            pinpadLock(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(activity, (RelativeLayout) activity.findViewById(layoutId)));
        }

        /**
         * <p>Show the PINPAD on specified <code>layout</code>, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startVirtualPin(RelativeLayout layout) throws CtKMS2Exception {
            pinpadLocker();
            pinpadLock(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(CtKMS2Key.getActivity(), layout));
        }

        /**
         * <p>Show the PINPAD on the default layout, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startVirtualPin() throws CtKMS2Exception {

            final Activity host = CtKMS2Key.getActivity();
            final ViewGroup root = (ViewGroup) host.findViewById(android.R.id.content);
            final RelativeLayout myLayout = new RelativeLayout(host);
            final boolean[] attached = { false };

            // Blocks until the UI thread has attached myLayout, so the pad is built on a layout
            // that is already in the view tree. The attached flag lets the wait return even when
            // the UI thread ran the action first.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (syncToken) {
                        root.addView(myLayout);
                        attached[0] = true;
                        try {
                            syncToken.notifyAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

            synchronized (syncToken) {
                try {
                    while (!attached[0]) {
                        syncToken.wait();
                    }
                } catch (Exception e) {
                    CtKMS2Log.e(TAG, e.toString());
                }
            }

            return startVirtualPin(host, myLayout);
        }


        /**
         * <p>Show the PINPAD by the image of <code>CtKMS2CustomPINPadbyImage</code>, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startVirtualPin(Activity activity, CtKMS2CustomPINPadbyImage VKbdImage) throws CtKMS2Exception {

            // Every digit, ENTER, CLEAR and CANCEL image needs a positive width and height.
            // Because && binds tighter than ||, each function-key clause is checked on its own.
            // That key's size is checked only when its value is neither 0x53 nor -1. On failure
            // the lock flag is cleared and 10519 is thrown before any lock is taken.
            if (VKbdImage.VKBD_0.width <= 0 || VKbdImage.VKBD_0.height <= 0
                    || VKbdImage.VKBD_1.width <= 0 || VKbdImage.VKBD_1.height <= 0
                    || VKbdImage.VKBD_2.width <= 0 || VKbdImage.VKBD_2.height <= 0
                    || VKbdImage.VKBD_3.width <= 0 || VKbdImage.VKBD_3.height <= 0
                    || VKbdImage.VKBD_4.width <= 0 || VKbdImage.VKBD_4.height <= 0
                    || VKbdImage.VKBD_5.width <= 0 || VKbdImage.VKBD_5.height <= 0
                    || VKbdImage.VKBD_6.width <= 0 || VKbdImage.VKBD_6.height <= 0
                    || VKbdImage.VKBD_7.width <= 0 || VKbdImage.VKBD_7.height <= 0
                    || VKbdImage.VKBD_8.width <= 0 || VKbdImage.VKBD_8.height <= 0
                    || VKbdImage.VKBD_9.width <= 0 || VKbdImage.VKBD_9.height <= 0
                    || VKbdImage.VKBD_ENTER.width <= 0 || VKbdImage.VKBD_ENTER.height <= 0
                    || VKbdImage.VKBD_CLEAR.width <= 0 || VKbdImage.VKBD_CLEAR.height <= 0
                    || VKbdImage.VKBD_CANCEL.width <= 0 || VKbdImage.VKBD_CANCEL.height <= 0
                    || (VKbdImage.VKBD_EX_FUNCTIONKEY1.value != 0x53 && VKbdImage.VKBD_EX_FUNCTIONKEY1.value != -1) && (VKbdImage.VKBD_EX_FUNCTIONKEY1.width <= 0 || VKbdImage.VKBD_EX_FUNCTIONKEY1.height <= 0)
                    || (VKbdImage.VKBD_EX_FUNCTIONKEY2.value != 0x53 && VKbdImage.VKBD_EX_FUNCTIONKEY2.value != -1) && (VKbdImage.VKBD_EX_FUNCTIONKEY2.width <= 0 || VKbdImage.VKBD_EX_FUNCTIONKEY2.height <= 0)
                    || (VKbdImage.VKBD_EX_FUNCTIONKEY3.value != 0x53 && VKbdImage.VKBD_EX_FUNCTIONKEY3.value != -1) && (VKbdImage.VKBD_EX_FUNCTIONKEY3.width <= 0 || VKbdImage.VKBD_EX_FUNCTIONKEY3.height <= 0))
            {
                pinpadLock(false);
                throw new CtKMS2Exception(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL);
            }
            pinpadLocker();
            pinpadLock(true);
            return startVirtualPin(new CtKMS2VirtualPINPad(activity, VKbdImage));
        }

        /**
         * <p>Show the PINPAD by the image of <code>CtKMS2CustomPINPadbyImage</code> on the default layout, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startVirtualPin(CtKMS2CustomPINPadbyImage VKbdImage) throws CtKMS2Exception {
            return startVirtualPin(CtKMS2Key.getActivity(), VKbdImage);
        }

        /**
         * <p>Show the swipe PINPAD <code>CtKMS2SwipePINPad</code>, and wait for inputting PIN.</p>
         *
         * @return the PIN block or the null byte
         * @throws CtKMS2Exception
         */
        public final byte[] startSwipePin(CtKMS2SwipePINPad pad) throws CtKMS2Exception {

            if (keyBoard) {
                pinpadLock(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                        "This device cannot use startSwipePin");
            }

            // Swipe PIN needs dispatch version exactly 10, so versions above 10 are refused as
            // well. Both checks run before the lock is taken, so a refused call leaves nothing
            // locked.
            if (CtKMS2Object.dispatchVersion != 10) {
                pinpadLock(false);
                throw new CtKMS2Exception(CtKMS2Exception.JAVAKMS_INVALID,
                        "SP does not support startSwipePin");
            }

            pinpadLocker();
            pinpadLock(true);

            byte[] sendBuff = this.generateGetSwipePINBuffer(this.classID, pad.ctMode, pad.ctCenterX, pad.ctCenterY, pad.ctLayoutWidth, pad.ctLayoutHeight, pad.ctKeyGap, pad.ctKeyWidth, pad.ctKeyHeight, pad.ctClickWait, pad.ctClickDelay, pad.ctDoubleClickTime);

            byte[] additionalData = getAdditionalData_Crypto();

            byte[] extraData = getExtraData();

            ByteBuffer buff = ByteBuffer.allocate(sendBuff.length + additionalData.length + extraData.length);

            byte[] receiveBuff = new byte[0];

            int result = 0;
            String result_msg = "";

            buff.put(sendBuff);
            buff.put(additionalData);
            buff.put(extraData);

            // Only static mode shows the pad here, at ctShowX and ctShowY, before dispatch starts
            // waiting for input. Other modes are not shown by this method.
            if (pad.ctMode == CtKMS2SwipePINPad.SWIPE_MODE_STATIC) {
                pad.showPINPad(pad.ctShowX, pad.ctShowY);
            }

            try {
                receiveBuff = super.dispatch(buff.array(), 32 + 4);
            } catch (CtKMS2Exception e) {
                result = e.getErrorCode();
                result_msg = e.getMessage();
            }

            pinpadUnlocker();

            pad.removeAllView();

            if (result != 0)
                throw new CtKMS2Exception(result, result_msg);

            this.outputData = this.parseDispatchOut_PINCrypto_v2(receiveBuff);
            return this.outputData;
        }


        /**
         * Queued commands always use the v1 buffer layout, and a MAC expects 32 bytes of output.
         */
        public void putMultipleCMDintoBuff_MAC() {
            this.multipleCMD_Input = this.generatedispatch_CipherData_v1(SYMMETRYKEY_MAC,
                    cipherMethod, icv);
            this.multipleCMD_ExpectOutLen = 32;
        }

        public void putMultipleCMDintoBuff_dataEncrypt() {
            this.multipleCMD_Input = this.generatedispatch_CipherData_v1(SYMMETRYKEY_ENC,
                    cipherMethod,
                    icv);
            // Encrypt and decrypt expect input length + 16 bytes, so 24 input bytes expect 40.
            this.multipleCMD_ExpectOutLen = this.inputData.length + 16;
        }

        public void putMultipleCMDintoBuff_dataDecrypt() {

            this.multipleCMD_Input = this.generatedispatch_CipherData_v1(SYMMETRYKEY_DEC,
                    cipherMethod,
                    icv);
            this.multipleCMD_ExpectOutLen = this.inputData.length + 16;
        }

        @Override
        protected int parseMultipleCMDOutput(byte[] output, int cmdId) {
            // A zero status from super is returned unchanged. Only a non-zero status for ids 19,
            // 20 or 21 is parsed here, and any other id gives 10522.
            int status = super.parseMultipleCMDOutput(output, cmdId);
            if (status == 0) {
                return 0;
            }
            if (cmdId != 19 && cmdId != 20 && cmdId != 21) {
                return 10522;
            }
            this.outputData = this.parseDispatchOut_CipherData_v1(output);
            multipleCMD_Output = this.outputData;
            return 0;
        }
    }
}
