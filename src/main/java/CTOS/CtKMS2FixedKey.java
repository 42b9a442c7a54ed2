/*
 * Builds and parses command buffers for a symmetric key held at a fixed key set and index in the
 * key store, as the inner-class variant of CtKMS2SymmetryKey with classID 1. The generate methods
 * write the selected keySet, keyIndex and the shared inputData into byte layouts for binder calls
 * or dispatch versions 1 and 2. The parse methods take the reply apart into cipher data and, for
 * PIN operations, store the PIN digit count in the shared pinDigitLength field. Callers must
 * select a key and set input data first, because every generator reads keySet, keyIndex and
 * inputData.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CtKMS2FixedKey extends CtKMS2SymmetryKey.Inner{
	
	private static final String TAG = "CtKMS2FixedKey";
	
	/**
	 * This key type sends no additional data, so the result is always a zero-length array.
	 */
	@Override
	protected byte[] getAdditionalData_Crypto() {
		ByteBuffer out = ByteBuffer.allocate(0);
		return out.array();
	}
	
	@Override
	protected byte[] parseDispatchOut_CipherData_v2(byte[] dispatchBuff) {
		// Version 2 reply: a two-byte length at offset 0 and the cipher data right after it, so a
		// length of 16 returns bytes 2 to 17.
		int CipherDataLen = toShort16(dispatchBuff, 0);
		return Arrays.copyOfRange(dispatchBuff, 2, CipherDataLen + 2);
	}
	
	@Override
	protected byte[] parseDispatchOut_PINCrypto_v2(byte[] dispatchBuff) {
		// The reply is a length-prefixed cipher block, then a length-prefixed field whose first
		// two bytes give the PIN digit count.
		int CipherDataLen = toShort16(dispatchBuff, 0);
		byte[] Cipherdata = Arrays.copyOfRange(dispatchBuff, 2, 2 + CipherDataLen);
		int PINDigitLen = toShort16(dispatchBuff, 2 + CipherDataLen);
		byte[] PINDigitLen_Bytes = Arrays.copyOfRange(dispatchBuff, 2 + 2 + CipherDataLen, 2 + 2 + CipherDataLen + PINDigitLen);
		pinDigitLength = (int)toShort16(PINDigitLen_Bytes, 0);
		return Cipherdata;
	}
	
	public CtKMS2FixedKey(){
		// Qualified superclass constructor call: the inner-class superclass needs an enclosing
		// CtKMS2SymmetryKey, and a fresh one is created for it.
		new CtKMS2SymmetryKey().super();
		classID = 1;
	}
	
	public CtKMS2FixedKey(int KeySet, int KeyIndex) throws CtKMS2Exception{
		new CtKMS2SymmetryKey().super();
		classID = 1;
		// The key is selected only after classID is set; selectKey throws on a negative set or
		// index.
		super.selectKey(KeySet, KeyIndex);
	}
	
	@Override
	protected byte[] generateBinderBuffer_CipherData(byte SubCmd, byte[] buffer_CipherData) {
		// Eleven fixed bytes: reserved, KeySet, KeyIndex, mode, reserved length, the two cipher
		// length bytes and InputDataLen, counting each USHORT field as two bytes.
		ByteBuffer CipherData_out = ByteBuffer.allocate(11 + inputData.length + buffer_CipherData.length);
		CipherData_out.put((byte)0); // Reserved
		CipherData_out.put(toByteArray_USHORT(keySet)); // KeySet
		CipherData_out.put(toByteArray_USHORT(keyIndex)); // KeyIndex
		CipherData_out.put(SubCmd); // CryptoMode
		CipherData_out.put((byte)0); // ReservedLen
		CipherData_out.put((byte)0); // CipherDataLen MSB
		CipherData_out.put(new Integer(buffer_CipherData.length).byteValue()); // CipherDataLen LSB
		CipherData_out.put(buffer_CipherData); // CipherData[]
		CipherData_out.put(toByteArray_USHORT(inputData.length)); // InputDataLen
		CipherData_out.put(inputData); // InputData[]
		return CipherData_out.array();
	}
	
	@Override
	protected byte[] generateBinderBuffer_PINCrypto(byte SubCmd, byte PINLenLimit1, byte PINLenLimit2,
			byte PINInputMethod, byte DefaultPINLen, int PINScreenIndex, int PINInputTimeout, byte[] CiperData,
			int PINCoordinate[][]) {
		// Expects at least 16 CiperData bytes and 16 coordinate rows of at least four values each,
		// since the loop below reads that many.
		ByteBuffer buffer = ByteBuffer.allocate(22 + inputData.length + CiperData.length + PINCoordinate.length * PINCoordinate[0].length * 2);
		int i;
		buffer.put((byte)5); // ITEI
		buffer.put(toByteArray_USHORT(keySet)); // KeySet
		buffer.put(toByteArray_USHORT(keyIndex)); // KeyIndex
		buffer.put(SubCmd); // CryptoMode
		buffer.put((byte)0); // ReservedLen
		buffer.put((byte)0); // CipherDataLen MSB
		buffer.put(PINLenLimit1); // PINLenLimit1
		buffer.put(PINLenLimit2); // PINLenLimit2
		buffer.put(PINInputMethod); // PINInputMethod
		// Only the low eight bits of the input length fit in this byte.
		buffer.put(new Integer(inputData.length).byteValue()); // StringLen
		buffer.put(inputData); // CipherData[]
		buffer.put((byte)32); // CipherDataLen LSB
		buffer.put(DefaultPINLen); // DefaultPINLen
		buffer.put(toByteArray_UINT(PINScreenIndex));  // PINScreenIndex
		buffer.put(toByteArray_UINT(PINInputTimeout));  // PINInputTimeout
		// Each of the 16 entries is one cipher byte followed by four two-byte coordinate values.
		for(i = 0; i < 16; i++){
			buffer.put(CiperData[i]);
			buffer.put(toByteArray_USHORT(PINCoordinate[i][0]));
			buffer.put(toByteArray_USHORT(PINCoordinate[i][1]));
			buffer.put(toByteArray_USHORT(PINCoordinate[i][2]));
			buffer.put(toByteArray_USHORT(PINCoordinate[i][3]));
		}
		return buffer.array();
	}
	
	@Override
	protected byte[] parseBinderBufferOut(byte[] buffer, int[] retVal) {
		// Output data starts at byte 20 and is retVal[1] bytes long; a three-element retVal means
		// the call was a PIN operation and also carries a digit count.
		byte[] output = Arrays.copyOfRange(buffer, 20, 20 + retVal[1]);
		if(retVal.length == 3){
			pinDigitLength = (int)buffer[19 + retVal[1]];
		}
		return output;
	}
	
	@Override
	protected byte[] generatedispatch_CipherData_v1(byte SubCmd, byte OptionalDataLen ,byte[] CipherData) {
		ByteBuffer CipherData_out;
		CipherData_out = ByteBuffer.allocate(13 + inputData.length + CipherData.length);
		// The leading two bytes select the dispatch command: SubCmd 1 sends 20, SubCmd 2 sends 21,
		// and any other value sends 19.
		if(SubCmd == 1)
			CipherData_out.put(toByteArray_USHORT(20));
		else if(SubCmd == 2)
			CipherData_out.put(toByteArray_USHORT(21));
		else
			CipherData_out.put(toByteArray_USHORT(19));
		CipherData_out.put((byte)0); // Reserved
		CipherData_out.put(toByteArray_USHORT(keySet)); // KeySet
		CipherData_out.put(toByteArray_USHORT(keyIndex)); // KeyIndex
		CipherData_out.put(OptionalDataLen); // OptionalDataLen
		CipherData_out.put(new Integer(CipherData.length).byteValue()); // CipherDataLen
		CipherData_out.put(CipherData); // CipherData[]
		CipherData_out.put(toByteArray_USHORT(inputData.length)); // InputDataLen
		CipherData_out.put(inputData); // InputData
		CipherData_out.put((byte)0); // Reserved
		CipherData_out.put((byte)0); // Reserved
		return CipherData_out.array();
	}
	
	@Override
	protected byte[] generatedispatch_PINCrypto_v1(byte SubCmd, byte PINLenLimit1, byte PINLenLimit2,
			byte PINInputMethod, byte DefaultPINLen, int PINScreenIndex, int PINInputTimeout, byte[] CiperData,
			int PINCoordinate[][]){
		// The version 1 PIN command reuses the binder layout and only adds the two-byte 0xff02
		// prefix in front of it.
		byte[] buffer_Data = generateBinderBuffer_PINCrypto(SubCmd, PINLenLimit1, PINLenLimit2,
				 PINInputMethod,  DefaultPINLen,  PINScreenIndex,  PINInputTimeout,  CiperData,
				PINCoordinate);
		ByteBuffer buffer_out = ByteBuffer.allocate(2 + buffer_Data.length);
		buffer_out.put(toByteArray_USHORT(0xff02));
		buffer_out.put(buffer_Data);
		return buffer_out.array();
	}
	
	@Override
	protected byte[] parseDispatchOut_CipherData_v1(byte[] dispatchBuff) {
		// The first byte counts the bytes to skip before the length; with 3 there, the length is
		// read at offset 4 and data starts at 6.
		int CipherDataLen_offsset = dispatchBuff[0];
		int CipherDataLen = toShort16(dispatchBuff, 1 + CipherDataLen_offsset);
		int CipherData_offset = 1 + CipherDataLen_offsset + 2;
		return Arrays.copyOfRange(dispatchBuff, CipherData_offset, CipherData_offset + CipherDataLen);
	}
	
	@Override
	protected byte[] parseDispatchOut_PINCrypto_v1(byte[] dispatchBuff) {
		int CipherDataLen_offsset = dispatchBuff[0];
		int CipherDataLen = toShort16(dispatchBuff, 1 + CipherDataLen_offsset);
		int CipherData_offset = 1 + CipherDataLen_offsset + 2;
		// The PIN digit count is the single byte two positions past the end of the cipher data;
		// with a skip count of 0 and 8 data bytes, data spans 3 to 10 and the count is read at 13.
		int PINDigitLen_offset = CipherData_offset + CipherDataLen + 2;
		byte[] Cipherdata = Arrays.copyOfRange(dispatchBuff, CipherData_offset, CipherData_offset + CipherDataLen);
		pinDigitLength = (int)dispatchBuff[PINDigitLen_offset];
		return Cipherdata;
	}
	
}
